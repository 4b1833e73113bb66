package record;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Writes one AVI file: the RIFF 'AVI ' headers, an MJPEG video stream ('00dc' chunks) and an
 * audio stream ('01wb' chunks) in the 'movi' list, and the 'idx1' index at close.
 */
public class Aviapi {
	public class Mp4Para {
		public int width;
		public int height;
	}

	public class Mp4 {
		public Mp4Para m_mp4para = new Mp4Para();
	}

	/** the audio stream's WAVEFORMATEX **/
	public class AudioFormat {
		public int wFormatTag;
		public int nChannels;
		public int nSamplesPerSec;
		public int nAvgBytesPerSec;
		public int nBlockAlign;
		public int wBitsPerSample;
		public int cbSize;
		public int nSamplePerBlock;
	}

	public class AviInfo {
		public int fps;
		public long sec;
		public long usec;
		public long vts;
		public long first_video_frame_time_stamp;	// milliseconds
		public long end_video_frame_time_stamp;		// milliseconds
		public Mp4 mp4 = new Mp4();
		public AudioFormat audio = new AudioFormat();
		public String fileName;
	}

	public AviInfo ai = new AviInfo();

	private RandomAccessFile cFile;
	private ByteArrayOutputStream cIndex;
	private int iAvih, iVideoStrh, iAudioStrh, iMovi;	// file offsets of the parts patched at close
	private int iVideoFrames;
	private long lAudioBytes;

	/*
	 * MS ADPCM's standard coefficient pairs
	 */
	private static final short[] ADPCM_COEF = {256, 0, 512, -256, 0, 0, 192, 64, 240, 0, 460, -208, 392, -232};

	/*
	 * Public method - aviOpen
	 * Creates clientPath/yyyyMMdd_HHmmss.avi, named by ai.sec in the camera's local time
	 * (timeOffsetMin minutes west of UTC), and writes the headers up to the 'movi' list.
	 * @return -1 when the folder or the file can't be created, else 0
	 */
	public int aviOpen(AviInfo ai, String clientPath, int timeOffsetMin, String audioFormat) throws IOException {
		SimpleDateFormat sdfName = new SimpleDateFormat("yyyyMMdd_HHmmss");
		sdfName.setTimeZone(TimeZone.getTimeZone("GMT"));
		ai.fileName = clientPath + File.separator + sdfName.format(new Date((ai.sec - timeOffsetMin * 60L) * 1000)) + ".avi";
		File cFolder = new File(clientPath);
		if (!cFolder.isDirectory() && !cFolder.mkdirs()) {
			System.out.println("aviOpen: folder create fail: " + clientPath);
			return -1;
		}
		try {
			cFile = new RandomAccessFile(ai.fileName, "rw");
			cFile.setLength(0);
		}
		catch (IOException e) {
			System.out.println("aviOpen: file create fail: " + e);
			return -1;
		}
		cIndex = new ByteArrayOutputStream();
		iVideoFrames = 0;
		lAudioBytes = 0;
		int iWidth = ai.mp4.m_mp4para.width;
		int iHeight = ai.mp4.m_mp4para.height;
		int cbSize = (ai.audio.wFormatTag == 2) ? ai.audio.cbSize : 0;

		ByteBuffer bb = ByteBuffer.allocate(512 + cbSize).order(ByteOrder.LITTLE_ENDIAN);
		putFourCC(bb, "RIFF");
		bb.putInt(0);
		putFourCC(bb, "AVI ");
		int iHdrl = beginList(bb, "hdrl");
		putFourCC(bb, "avih");
		bb.putInt(56);
		iAvih = bb.position();
		bb.putInt(1000000 / ai.fps);	// dwMicroSecPerFrame
		bb.putInt(0);		// dwMaxBytesPerSec
		bb.putInt(0);		// dwPaddingGranularity
		bb.putInt(0x10);	// dwFlags: AVIF_HASINDEX
		bb.putInt(0);		// dwTotalFrames
		bb.putInt(0);		// dwInitialFrames
		bb.putInt(2);		// dwStreams
		bb.putInt(0);		// dwSuggestedBufferSize
		bb.putInt(iWidth);
		bb.putInt(iHeight);
		bb.position(bb.position() + 16);	// dwReserved

		// video stream: BITMAPINFOHEADER
		int iStrl = beginList(bb, "strl");
		iVideoStrh = putStreamHeader(bb, "vids", "MJPG", 1, ai.fps, 0);
		putFourCC(bb, "strf");
		bb.putInt(40);
		bb.putInt(40);
		bb.putInt(iWidth);
		bb.putInt(iHeight);
		bb.putShort((short) 1);		// biPlanes
		bb.putShort((short) 24);	// biBitCount
		putFourCC(bb, "MJPG");
		bb.putInt(iWidth * iHeight * 3);
		bb.position(bb.position() + 16);
		endList(bb, iStrl);

		// audio stream: WAVEFORMATEX
		iStrl = beginList(bb, "strl");
		iAudioStrh = putStreamHeader(bb, "auds", "\0\0\0\0", ai.audio.nBlockAlign, ai.audio.nAvgBytesPerSec, ai.audio.nBlockAlign);
		putFourCC(bb, "strf");
		bb.putInt(18 + cbSize);
		bb.putShort((short) ai.audio.wFormatTag);
		bb.putShort((short) ai.audio.nChannels);
		bb.putInt(ai.audio.nSamplesPerSec);
		bb.putInt(ai.audio.nAvgBytesPerSec);
		bb.putShort((short) ai.audio.nBlockAlign);
		bb.putShort((short) ai.audio.wBitsPerSample);
		bb.putShort((short) cbSize);
		if (cbSize > 0) {
			int iExtraEnd = bb.position() + cbSize;
			bb.putShort((short) ai.audio.nSamplePerBlock);
			bb.putShort((short) (ADPCM_COEF.length / 2));
			for (int i = 0; i < ADPCM_COEF.length; i++) {
				bb.putShort(ADPCM_COEF[i]);
			}
			bb.position(iExtraEnd);
		}
		endList(bb, iStrl);
		endList(bb, iHdrl);

		iMovi = beginList(bb, "movi");
		cFile.write(bb.array(), 0, bb.position());
		return 0;
	}

	/*
	 * Public method - aviVideoWrite: one JPEG frame as a '00dc' chunk
	 */
	public void aviVideoWrite(AviInfo ai, byte[] buf, int len) throws IOException {
		writeChunk("00dc", buf, len);
		iVideoFrames++;
	}

	/*
	 * Public method - aviAudioWrite: one audio block as a '01wb' chunk
	 */
	public void aviAudioWrite(AviInfo ai, byte[] buf, int len) throws IOException {
		writeChunk("01wb", buf, len);
		lAudioBytes += len;
	}

	/*
	 * Public method - aviClose
	 * Writes the index, sets the sizes, counts and the video rate, and closes the file.
	 */
	public void aviClose(AviInfo ai) throws IOException {
		if (cFile == null) {
			return;
		}
		try {
			long lMoviEnd = cFile.getFilePointer();
			byte[] index = cIndex.toByteArray();
			ByteBuffer bb = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
			putFourCC(bb, "idx1");
			bb.putInt(index.length);
			cFile.write(bb.array());
			cFile.write(index);

			// frame rate from the frames written over the recorded span
			int iScale = 1, iRate = ai.fps;
			long lSpan = ai.end_video_frame_time_stamp - ai.first_video_frame_time_stamp;
			if (iVideoFrames > 0 && lSpan > 0) {
				iScale = (int) lSpan;
				iRate = iVideoFrames * 1000;
			}
			putIntAt(4, (int) (cFile.length() - 8));
			putIntAt(iAvih, (int) ((long) iScale * 1000000 / iRate));
			putIntAt(iAvih + 16, iVideoFrames);
			putIntAt(iVideoStrh + 20, iScale);
			putIntAt(iVideoStrh + 24, iRate);
			putIntAt(iVideoStrh + 32, iVideoFrames);
			putIntAt(iAudioStrh + 32, (int) (lAudioBytes / Math.max(ai.audio.nBlockAlign, 1)));
			putIntAt(iMovi, (int) (lMoviEnd - iMovi - 4));
		}
		finally {
			cFile.close();
			cFile = null;
		}
	}

	private void writeChunk(String strId, byte[] buf, int len) throws IOException {
		ByteBuffer bb = ByteBuffer.allocate(8 + len + (len & 1)).order(ByteOrder.LITTLE_ENDIAN);
		putFourCC(bb, strId);
		bb.putInt(len);
		bb.put(buf, 0, len);
		long lOffset = cFile.getFilePointer();
		cFile.write(bb.array());

		// index entry: id, AVIIF_KEYFRAME, offset from the 'movi' fourcc, size
		ByteBuffer entry = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
		putFourCC(entry, strId);
		entry.putInt(0x10);
		entry.putInt((int) (lOffset - iMovi - 4));
		entry.putInt(len);
		cIndex.write(entry.array());
	}

	private int putStreamHeader(ByteBuffer bb, String strType, String strHandler, int iScale, int iRate, int iSampleSize) {
		putFourCC(bb, "strh");
		bb.putInt(56);
		int iStart = bb.position();
		putFourCC(bb, strType);
		putFourCC(bb, strHandler);
		bb.putInt(0);		// dwFlags
		bb.putInt(0);		// wPriority, wLanguage
		bb.putInt(0);		// dwInitialFrames
		bb.putInt(iScale);
		bb.putInt(iRate);
		bb.putInt(0);		// dwStart
		bb.putInt(0);		// dwLength, set at close
		bb.putInt(0);		// dwSuggestedBufferSize
		bb.putInt(-1);		// dwQuality
		bb.putInt(iSampleSize);
		bb.position(bb.position() + 8);	// rcFrame
		return iStart;
	}

	/*
	 * Writes 'LIST', room for its size and the list type; returns the offset of the size.
	 */
	private int beginList(ByteBuffer bb, String strType) {
		putFourCC(bb, "LIST");
		int iSize = bb.position();
		bb.putInt(0);
		putFourCC(bb, strType);
		return iSize;
	}

	private void endList(ByteBuffer bb, int iSize) {
		bb.putInt(iSize, bb.position() - iSize - 4);
	}

	private void putFourCC(ByteBuffer bb, String strFourCC) {
		for (int i = 0; i < 4; i++) {
			bb.put((byte) strFourCC.charAt(i));
		}
	}

	private void putIntAt(long lPos, int value) throws IOException {
		cFile.seek(lPos);
		cFile.write(RecordBaseObject.intToByteArray(value, true));
	}
}
