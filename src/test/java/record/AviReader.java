/*
 * Reads a whole AVI file into memory and walks its chunks for the tests. The constructor throws
 * unless the RIFF size field equals the file length minus 8, which Aviapi sets only at close. walk
 * then descends into LIST chunks recursively, takes fields of avih, strh and the audio strf, and
 * records every other chunk met after the 'movi' list as an id and size. On idx1, those chunks are
 * compared in order with the index entries.
 */
package record;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads back what the tests need of an AVI file: header counts, the 'movi' chunks and whether
 * each 'idx1' entry points at the chunk that it names.
 */
public class AviReader {
	public int totalFrames, width, height, microSecPerFrame, videoLength, audioLength, audioFormat;
	public List<String> chunkIds = new ArrayList<String>();
	public List<Integer> chunkSizes = new ArrayList<Integer>();
	public int indexEntries = -1;	// -1: no index
	public boolean indexMatches = true;
	public byte[] firstAudio;
	private ByteBuffer bb;
	private int iMovi;
	private String strStreamType;

	public AviReader(File file) throws IOException {
		bb = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		if (!fourCC(0).equals("RIFF") || bb.getInt(4) != bb.capacity() - 8 || !fourCC(8).equals("AVI ")) {
			throw new IOException("not a complete AVI file: " + file);
		}
		walk(12, bb.capacity());
	}

	private void walk(int iPos, int iEnd) {
		while (iPos + 8 <= iEnd) {
			String strId = fourCC(iPos);
			int iSize = bb.getInt(iPos + 4), iData = iPos + 8;
			if (strId.equals("LIST")) {
				if (fourCC(iData).equals("movi")) {
					iMovi = iData;
				}
				walk(iData + 4, iData + iSize);
			} else if (strId.equals("avih")) {
				microSecPerFrame = bb.getInt(iData);
				totalFrames = bb.getInt(iData + 16);
				width = bb.getInt(iData + 32);
				height = bb.getInt(iData + 36);
			} else if (strId.equals("strh")) {
				strStreamType = fourCC(iData);
				if (strStreamType.equals("vids")) {
					videoLength = bb.getInt(iData + 32);
				} else {
					audioLength = bb.getInt(iData + 32);
				}
			} else if (strId.equals("strf") && strStreamType.equals("auds")) {
				audioFormat = bb.getShort(iData);
			} else if (strId.equals("idx1")) {
				indexEntries = iSize / 16;
				indexMatches = indexEntries == chunkIds.size();
				for (int i = 0; i < indexEntries && indexMatches; i++) {
					// Offsets count from the 'movi' fourcc, where Aviapi's entries point too; if
					// the counts differ, indexMatches is already false and the loop is skipped.
					int iEntry = iData + 16 * i, iChunk = iMovi + bb.getInt(iEntry + 8);
					indexMatches &= fourCC(iEntry).equals(chunkIds.get(i)) && fourCC(iChunk).equals(chunkIds.get(i))
							&& bb.getInt(iEntry + 12) == chunkSizes.get(i) && bb.getInt(iChunk + 4) == chunkSizes.get(i);
				}
			} else if (iMovi > 0) {
				chunkIds.add(strId);
				chunkSizes.add(iSize);
				if (firstAudio == null && strId.equals("01wb")) {
					firstAudio = new byte[iSize];
					bb.get(iData, firstAudio);
				}
			}
			// An odd-sized chunk carries a pad byte: a 1001-byte frame takes 1010 bytes with its
			// header.
			iPos = iData + iSize + (iSize & 1);
		}
	}

	public int count(String strId) {
		int n = 0;
		for (String s : chunkIds) {
			n += s.equals(strId) ? 1 : 0;
		}
		return n;
	}

	private String fourCC(int iPos) {
		byte[] b = new byte[4];
		bb.get(iPos, b);
		return new String(b);
	}
}
