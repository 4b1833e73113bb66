/*
 * Records a multipart MJPEG video stream and a separate audio stream from one host into a ring of
 * AVI files, one file per wall-clock minute. recordingThread parks on a condition until
 * startWriteAVI signals it, then opens both HTTP channels and multiplexes them on a Selector.
 * Audio bytes are cut into fixed frames at a sign pattern, and video bytes into parts by boundary
 * and Content-Length. Each frame passes through writeToAVIFile, which keeps separate ring
 * positions for audio and video and closes a slot once both streams have moved past it. Returned
 * status codes decide whether one stream reconnects, recording stops, or everything restarts after
 * a pause.
 */
package record;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class Recording extends RecordBaseObject {
	/**
	 * Written by other threads; when it becomes false the select loop tears down the channels and
	 * files, and the thread then waits on goRecord.
	 */
	private volatile boolean recordFlag;
	public volatile boolean isDestoryFlag;
	/**
	 * Held only while checking recordFlag and awaiting goRecord, never during network or file
	 * work.
	 */
	private Lock lock;
	private Condition goRecord;
	private SocketChannel audioChannel;
	private SocketChannel videoChannel;
	private Selector selector;
	/**
	 * When true, the next pass closes and reopens that stream's channel; the flag is flipped back
	 * right after opening.
	 */
	private boolean isReconnectAudio;
	private boolean isReconnectVideo;
	private String channelSeletor;
	/**
	 * Four-byte pattern that the audio parser searches for to find the start of each audio frame.
	 */
	private byte[] audioSign;
	/**
	 * One audio frame on the wire: a 40-byte header followed by audioSize payload bytes, e.g. 1064
	 * for pcm, 552 for mulaw and 302 for msadpcm.
	 */
	private int AUDIO_SIZE;
	/**
	 * Seconds per AVI file; aviOpen uses it to put each closingTime at the last second of the
	 * current minute.
	 */
	private static final int AVIFILETIME = 60;
	/**
	 * Byte count from the most recent channel read, shared by the audio and video branches.
	 */
	private int readed;
	private byte[] audioDataBuf;
	private byte[] videoDataBuf;
	private boolean isAudioHttpHeaderOK;
	private boolean isVideoHttpHeaderOK;
	private Aviapi[] AVIWriter;
	private long currentDataSec;
	private long currentDataUsec;
	/**
	 * Video parse state: videoReadedInBuffer counts the valid bytes at the front of
	 * videoFrameBuffer, and videoCurrentIndex marks where the next boundary search starts.
	 */
	int videoCurrentIndex;
	int videoReadedInBuffer;
	boolean startVideoStreaming;
	byte[] videoFrameBuffer;
	VideoInfo imageInfo;
	boolean getDataOK;
	/**
	 * True from the moment a part's headers are parsed until its payload has been written.
	 */
	boolean isVideoHeaderOK;
	/**
	 * Audio parse state: while isWriteAudio is true, audioCurrentIndex is the number of bytes
	 * already placed in audioFrame; otherwise it is where the sign was found in audioFrameBuffer.
	 */
	int audioCurrentIndex;
	boolean startAudioStreaming;
	byte[] audioFrameBuffer;
	byte[] audioFrame;
	boolean isWriteAudio;
	int audioReadedInBuffer;
	AudioInfo audioInfo;
	/**
	 * "--" plus the boundary parameter from the video response header; it separates the parts in
	 * the byte stream.
	 */
	String boundary;
	/**
	 * Matched by substring in three places, with msadpcm tested before pcm because "msadpcm" also
	 * contains "pcm".
	 */
	String audioFormat = "pcm";
	private int aviapiCount;
	/**
	 * Start at aviapiCount, which is outside the valid range 0 to aviapiCount-1; on each rotation
	 * they keep the slot that was just left.
	 */
	private int vLastIndex;
	private int aLastIndex;
	/**
	 * Slot that each stream is currently writing; audio and video advance independently.
	 */
	private int vNowIndex;
	private int aNowIndex;
	private static final int KEEP_GOING = 2;
	private static final int DISCONNECT = 3;
	private static final int RECONNECT_AUDIO = 4;
	private static final int RECONNECT_VIDEO = 5;
	private static final int RECONNECT_ALL = 6;
	private static final int RECONNECT_ALL_AND_SLEEP = 7;
	private static final int DROP_DATA = 8;
	/**
	 * Last status returned by the write path; it is also read after the select loop to choose
	 * between a plain stop and a restart.
	 */
	private int RecordStatus;
	/**
	 * Arrival time of the last data on each stream; checkTimeOutReconnect compares them against a
	 * 10-second limit.
	 */
	private long videoCurrentTime;
	private long audioCurrentTime;
	/**
	 * Replaced in initVideoParameters with getBufferSuggestSize for the current image size; the
	 * video buffer is twice this value.
	 */
	private int suggestBufferSize;
	private int audioSize = 1024;
	/**
	 * Ring of aviapiCount slots, rebuilt by initCommonParameter at the start of every pass.
	 */
	public AVIClass[] AVIFile;

	public Object cParent;
	
	/**
	 * Per-stream values from the video response header (size, timezone) and from each part's
	 * headers (timestamp, length).
	 */
	private class VideoInfo {
		long sec;
		long usec;
		int contentLength;
		int width;
		int height;
		int timeOffsetMin;
	}

	/**
	 * Filled from the 40-byte audio frame header by parsingAudioParameter, apart from
	 * timeOffsetMin, which comes from the HTTP header.
	 */
	private class AudioInfo {
		long sec;
		long usec;
		short usChannels;
		short usSampleBits;
		int usSampleRate;
		short usFormat;
		int timeOffsetMin;
	}

	/**
	 * One ring slot: an AVI writer plus bookkeeping. aviOpenTime 0 means the slot is free,
	 * videoFull and audioFull record that a stream has moved on, and isIgoreData drops data after
	 * an open or write failure.
	 */
	public class AVIClass {
		public Aviapi AVIWriter = new Aviapi();
		public boolean videoFull = false;
		public boolean audioFull = false;
		public long aviOpenTime = 0;
		public long closingTime;
		public long thelastDataSec = 0;
		public long thelastDataUSsec = 0;
		public boolean isIgoreData;

		public AVIClass() {
			closingTime = 0;
			isIgoreData = false;
		}
	}

	/**
	 * Reused output of muLawDecode, two bytes per input byte, so 1024 bytes for the 512-byte mulaw
	 * payload.
	 */
	private byte[] decodedData = null;
	/**
	 * Indexed by a signed byte plus 128, which gives positions 0 to 255.
	 */
	private short[] muLawToPcmMap;

	/**
	 * Stores the connection settings in inherited fields and prepares the audio decoder and the
	 * wait lock; it opens no connection, since recordingThread does that.
	 */
	public Recording(String clienthost, String clientPort, String clientPath, String clientHTTPAuthorization,
			int imageWidth, int imageHeight, Object cParent, String audioFormat) {
		this.cParent = cParent;
		
		this.imageHeight = imageHeight;
		this.imageWidth = imageWidth;
		this.clienthost = clienthost;
		this.clientPort = clientPort;
		this.clientPath = clientPath;
		this.audioFormat = audioFormat;
		// initAudioDecorderParameter reads the audioFormat field, not its argument, so the
		// assignment above has to come first.
		this.initAudioDecorderParameter(audioFormat);
		System.out.println("init Record.jar AudioFormat: " + audioFormat);
		System.out.println("clientPath :"+this.clientPath);
		this.clientHTTPAuthorization = clientHTTPAuthorization;
		recordFlag = false;
		isDestoryFlag = false;
		lock = new ReentrantLock();
		goRecord = lock.newCondition();
		audioSign = this.intToByteArray(0xF6010000, true);
		aviapiCount = 3;
		suggestBufferSize = 120 * 1024;
	}

	/**
	 * Chooses the audio payload size from the format; a format matching none of the three keeps
	 * the current audioSize, 1024 by default.
	 */
	public void initAudioDecorderParameter(String format){
		if(audioFormat.indexOf("msadpcm") != -1){
			audioSize = 262;
		}else if(audioFormat.indexOf("mulaw") != -1){
			   muLawToPcmMap = new short[256];
			   decodedData = new byte[1024];
			   this.audioSize = 512;
		       for (int i = Byte.MIN_VALUE; i < Byte.MAX_VALUE; i++) {
		         muLawToPcmMap[i + 128] = createMuLawTableEntry(i);
		       }
		}else if(audioFormat.indexOf("pcm") != -1){
			audioSize = 1024;
		}
	    // Adds the 40-byte header that precedes every audio payload on the wire.
	    AUDIO_SIZE = audioSize + 40;

	}
	
	/**
	 * Gives every pass a fresh set of empty slots; slots from the previous pass must be closed
	 * beforehand, which the teardown does through closeAllAviFile.
	 */
	public void initCommonParameter() {
		AVIFile = new AVIClass[aviapiCount];

		for (int i = 0; i < aviapiCount; i++) {
			AVIFile[i] = new AVIClass();
		}
		vLastIndex = aviapiCount;
		aLastIndex = aviapiCount;

		vNowIndex = 0;
		aNowIndex = 0;
		currentDataSec = 0;
		currentDataUsec = 0;
		isAudioHttpHeaderOK = false;
		isVideoHttpHeaderOK = false;
		isReconnectAudio = true;
		isReconnectVideo = true;
		readed = 0;
	}

	/**
	 * Runs forever on its own thread. Each pass of the outer loop waits while not recording,
	 * resets all parse and file state, opens both channels, and runs the select loop until a stop,
	 * restart or destroy; any exception ends the pass and is followed by a 10-second sleep.
	 */
	public void recordingThread() {
		while (true) {
			try {
				lock.lock();
				if (recordFlag == false) {
					System.out.println("stop record");
					goRecord.await();
					// Each wake-up from a start clears any status left from the previous run.
					RecordStatus = KEEP_GOING;
					System.out.println("start record");
				}
				lock.unlock();
				if (isDestoryFlag)
					return;
				// The video and audio inits allocate the parse buffers; the common init then
				// rebuilds the file ring and forces both reconnects below.
				initVideoParameters();
				initAudioParameters();
				initCommonParameter();

				if (isReconnectAudio) {
					closeChannelSocket(audioChannel);
					audioChannel = sendHTTPGetRequestByChannel(getAudioSrc(), clientHTTPAuthorization, false);
					isReconnectAudio = !isReconnectAudio;
				}
				if (isReconnectVideo) {
					closeChannelSocket(videoChannel);
					videoChannel = sendHTTPGetRequestByChannel("/video/mjpg.cgi?profileid=3",
							clientHTTPAuthorization, false);
					isReconnectVideo = !isReconnectVideo;
				}
				// A new selector is opened each pass; the attachment string tells the two streams
				// apart when keys become ready.
				selector = Selector.open();
				videoChannel.register(selector, SelectionKey.OP_READ, "MJPG");
				audioChannel.register(selector, SelectionKey.OP_READ, "ACAS");
				// Timeouts are measured from the moment the connection is made.
				videoCurrentTime = audioCurrentTime = System.currentTimeMillis();
				while (true) {
					// Returns after at most 2 seconds, so the stall check below still runs when
					// neither stream sends anything.
					selector.select(2000);
					Set<SelectionKey> readyKeys = selector.selectedKeys();
					Iterator<SelectionKey> it = readyKeys.iterator();
					// nothing ready and a stalled stream was reconnected: wait again
					if (!it.hasNext()
							&& checkTimeOutReconnect(selector, videoCurrentTime, audioCurrentTime, "") == -1)
						continue;
					// Stops handling keys as soon as recordFlag drops, so the teardown below runs
					// promptly.
					while (it.hasNext() && recordFlag == true) {
						SelectionKey key = it.next();
						// Removed from the selected set so the same key is not handled again on
						// the next select.
						it.remove();
						if (key.isReadable()) {
							channelSeletor = (String) (key.attachment());
							SocketChannel channel = (SocketChannel) key.channel();
							// Checks both streams on every ready key; if either one was
							// reconnected for a stall, this key is skipped because its channel may
							// have been replaced.
							if (checkTimeOutReconnect(selector, videoCurrentTime, audioCurrentTime,
									"") == -1)
								continue;
							if (channelSeletor == "ACAS") {
								try {
									// Each read takes at most audioSize bytes.
									ByteBuffer buffer = ByteBuffer.allocate(audioSize);
									buffer.clear();
									audioDataBuf = new byte[audioSize];
									if (!channel.isConnected()) // if the channel is not connected
										continue;
									try {
										readed = channel.read(buffer);
									} catch (Exception e) {
										reconnectSocket(selector, "audio");
										continue;
									}
									if (readed == -1) // end of stream
										continue;
									audioCurrentTime = System.currentTimeMillis();
									buffer.rewind();
									buffer.get(audioDataBuf);
									// Before streaming starts, waits for "200 OK" and the blank
									// line that ends the HTTP header, then takes the timezone
									// offset from x-tz-minuteswest.
									if (startAudioStreaming == false) {
										if (!isAudioHttpHeaderOK) {
											isAudioHttpHeaderOK = checkHttpOK(audioDataBuf, "200 OK");

										}
										if (isAudioHttpHeaderOK) {
											audioCurrentIndex = byteArrayIndex(audioDataBuf, "\r\n\r\n".getBytes());
											if (audioCurrentIndex == -1)
												continue;
											startAudioStreaming = true;
											audioInfo.timeOffsetMin = Integer.parseInt(
													getHeaderValue(new String(audioDataBuf), "x-tz-minuteswest:"));
										}
									}

									// A frame is partly in audioFrame. If the read does not
									// complete it, the bytes are appended. Otherwise the frame is
									// completed and the leftover is carried over: with pcm,
									// AUDIO_SIZE 1064, audioCurrentIndex 600 and readed 1024, 464
									// bytes finish the frame and 560 start audioFrameBuffer.
									if (isWriteAudio) {
										if (readed < (AUDIO_SIZE - audioCurrentIndex)) {
											System.arraycopy(audioDataBuf, 0, audioFrame, audioCurrentIndex,
													readed);
											audioCurrentIndex += readed;
											continue;
										} else {
											System.arraycopy(audioDataBuf, 0, audioFrame, audioCurrentIndex,
													AUDIO_SIZE - audioCurrentIndex);
											parsingAudioParameter(audioInfo, audioFrame);
											RecordStatus = writeAudioBlock(audioFrame, audioInfo,
													audioInfo.timeOffsetMin);

											if (RecordStatus == RECONNECT_AUDIO) {
												reconnectSocket(selector, "audio");
												continue;
											}
											// With recordFlag false the inner loop ends, and the
											// teardown closes everything; the thread then waits
											// for a new start.
											if (RecordStatus == DISCONNECT) {
												recordFlag = false;
												continue;
											}
											
											if (RecordStatus != RECONNECT_ALL_AND_SLEEP) {
												Arrays.fill(audioFrameBuffer, (byte) 0x30);
												Arrays.fill(audioFrame, (byte) 0x30);
												// The bytes after the completed frame become the
												// start of the search buffer for the next sign.
												System.arraycopy(audioDataBuf, (AUDIO_SIZE - audioCurrentIndex),
														audioFrameBuffer, 0, readed - (AUDIO_SIZE - audioCurrentIndex));
												audioReadedInBuffer = readed - (AUDIO_SIZE - audioCurrentIndex);
												isWriteAudio = false;
												continue;
											}else{
												// A failed file open stops the inner loop; after the
												// teardown the thread sleeps 10 seconds and restarts
												// recording.
												recordFlag = false;
												break;
											}
											
										}
									} else {
										// Appends the read and searches for the sign; bytes before
										// the sign are skipped. With 900 bytes buffered and the
										// sign at 100, the 800 bytes from the sign are fewer than
										// 1064, so they move into audioFrame and audioCurrentIndex
										// becomes 800.
										System.arraycopy(audioDataBuf, 0, audioFrameBuffer, audioReadedInBuffer, readed);
										audioReadedInBuffer += readed;
										audioCurrentIndex = byteArrayIndex(audioFrameBuffer, audioSign);
										if (audioCurrentIndex == -1)
											continue;
										if ((audioReadedInBuffer - audioCurrentIndex) < (AUDIO_SIZE)) {
											
											System.arraycopy(audioFrameBuffer, audioCurrentIndex, audioFrame, 0,
													audioReadedInBuffer - audioCurrentIndex);
											audioCurrentIndex = audioReadedInBuffer - audioCurrentIndex;
											isWriteAudio = true;
											
											continue;
										} else {
											//Write block
											System.arraycopy(audioFrameBuffer, audioCurrentIndex, audioFrame, 0,
													AUDIO_SIZE);
											parsingAudioParameter(audioInfo, audioFrame);
											RecordStatus = writeAudioBlock(audioFrame, audioInfo,
													audioInfo.timeOffsetMin);

											if (RecordStatus == RECONNECT_AUDIO) {
												reconnectSocket(selector, "audio");
												continue;
											}
											if (RecordStatus == DISCONNECT) {
												recordFlag = false;
												continue;
											}
											
											if (RecordStatus != RECONNECT_ALL_AND_SLEEP) {
												audioCurrentIndex += AUDIO_SIZE;
												byte[] remainder = new byte[audioFrameBuffer.length];
												System.arraycopy(audioFrameBuffer, audioCurrentIndex, remainder, 0,
														audioReadedInBuffer - audioCurrentIndex);
												Arrays.fill(audioFrameBuffer, (byte) 0x30);
												Arrays.fill(audioFrame, (byte) 0x30);
												System.arraycopy(remainder, 0, audioFrameBuffer, 0,
														audioReadedInBuffer - audioCurrentIndex);
												audioReadedInBuffer -= audioCurrentIndex;
												isWriteAudio = false;
												continue;
											} else {
												recordFlag = false;
												break;
											}
										}
									}
								} catch (Exception e) {
									// Audio parse errors are only logged; the stream keeps its
									// state and the loop goes on.
									e.printStackTrace();
									System.out.println("audio exception: " + e + " videoCurrentIndex:"
											+ videoCurrentIndex);
								}
							} else if (channelSeletor == "MJPG") {
								try {
									// Video is read in chunks of at most 2048 bytes.
									ByteBuffer buffer = ByteBuffer.allocate(2048);
									videoDataBuf = new byte[2048];
									try {
										readed = channel.read(buffer);
									} catch (Exception e) {
										reconnectSocket(selector, "video");
										continue;
									}
									if (readed == -1)
										continue;
									videoCurrentTime = System.currentTimeMillis();
									buffer.rewind();
									buffer.get(videoDataBuf);
									// Before the first part, waits for "200 OK", the boundary
									// parameter and the end of the response header, then reads the
									// image size and timezone offset.
									if (startVideoStreaming == false) {
										if (isVideoHttpHeaderOK == false) {
											isVideoHttpHeaderOK = checkHttpOK(videoDataBuf, "200 OK");
										}
										if (isVideoHttpHeaderOK) {
											int boundaryIndex = byteArrayIndex(videoDataBuf,
													"boundary=".getBytes());
											if (boundaryIndex == -1)
												continue;
											int boundaryEndIndex = byteArrayIndex(videoDataBuf,
													"\r\n\r\n".getBytes());
											if (boundaryEndIndex == -1)
												continue;
											boundary = "--" + getHeaderValue(new String(videoDataBuf), "boundary=");
											
											String mjpgHTTPMsg = new String(videoDataBuf);
											imageInfo.height = Integer.parseInt(getHeaderValue(mjpgHTTPMsg, "x-height:"));
											imageInfo.width = Integer.parseInt(getHeaderValue(mjpgHTTPMsg, "x-width:"));

											// A size different from the configured one ends this
											// pass with RECONNECT_ALL; the next pass sizes its
											// buffers from the new dimensions stored here.
											if (imageInfo.height != imageHeight || imageInfo.width != imageWidth){
												imageHeight = imageInfo.height;
												imageWidth = imageInfo.width;
												recordFlag = false;
												RecordStatus = RECONNECT_ALL;
												break;
											}
											
											imageInfo.timeOffsetMin = Integer.parseInt(getHeaderValue(
													new String(videoDataBuf), "x-tz-minuteswest:"));
											startVideoStreaming = true;
										}
									}

									// Gathers bytes until a boundary and the blank line after it
									// appear. The part headers are parsed and the payload bytes
									// already received move to offset 0. Content-Length outside
									// the buffer capacity reconnects video.
									if (!isVideoHeaderOK) {
										if (readed > videoFrameBuffer.length - videoReadedInBuffer) {
											reconnectSocket(selector, "video");
											continue;
										}
										System.arraycopy(videoDataBuf, 0, videoFrameBuffer, videoReadedInBuffer,
												readed);
										videoReadedInBuffer += readed;
										videoCurrentIndex = getByteArrayIndex(videoFrameBuffer, boundary, 0);
										if (videoCurrentIndex == -1)
											continue;
										int boundaryEndIndex = getByteArrayIndex(videoFrameBuffer, "\r\n\r\n",
												videoCurrentIndex);
										if (boundaryEndIndex == -1)
											continue;
										videoCurrentIndex += boundaryEndIndex;
										videoCurrentIndex += "\r\n\r\n".length();
										parsingVideoInfo(imageInfo, videoFrameBuffer);
										if (imageInfo.contentLength < 0
												|| imageInfo.contentLength > videoFrameBuffer.length) {
											reconnectSocket(selector, "video");
											continue;
										}
										isVideoHeaderOK = true;
										System.arraycopy(videoFrameBuffer, videoCurrentIndex, videoFrameBuffer, 0,
												videoReadedInBuffer - videoCurrentIndex);
										videoReadedInBuffer -= videoCurrentIndex;
										videoCurrentIndex = videoReadedInBuffer;
									} else if (getDataOK) {
										getDataOK = false;
										isVideoHeaderOK = false;
										videoCurrentIndex = 0;
									} else {
										if (readed > videoFrameBuffer.length - videoReadedInBuffer) {
											reconnectSocket(selector, "video");
											continue;
										}
										System.arraycopy(videoDataBuf, 0, videoFrameBuffer, videoReadedInBuffer,
												readed);
										videoReadedInBuffer += readed;
										if (videoReadedInBuffer < imageInfo.contentLength)
											continue;
										int nextBoundaryIndex = getByteArrayIndex(videoFrameBuffer, boundary, videoCurrentIndex);
										if (nextBoundaryIndex == -1)
											continue;
										byte[] remainder = new byte[videoFrameBuffer.length];
										System.arraycopy(videoFrameBuffer, nextBoundaryIndex + videoCurrentIndex, remainder, 0,
												(videoReadedInBuffer - (nextBoundaryIndex + videoCurrentIndex)));
										RecordStatus = writeVideoFrame(videoFrameBuffer, imageInfo.contentLength,
												imageInfo, imageInfo.timeOffsetMin);
										if(RecordStatus == RECONNECT_VIDEO){
											reconnectSocket(selector, "video");
											continue;
										}
										if(RecordStatus == DISCONNECT){
											recordFlag = false;
											continue;
										}
										// Only recordFlag is cleared here; the inner loop then
										// ends and the teardown below runs.
										if (RecordStatus == RECONNECT_ALL_AND_SLEEP)
											recordFlag = false;
										else{
											// Puts the saved next-part bytes back at offset 0 and
											// returns to header parsing.
											Arrays.fill(videoFrameBuffer, (byte) 0x30);
											System.arraycopy(remainder, 0, videoFrameBuffer, 0,
													videoReadedInBuffer - (nextBoundaryIndex + videoCurrentIndex));
											videoReadedInBuffer -= (nextBoundaryIndex + videoCurrentIndex);
											getDataOK = false;
											isVideoHeaderOK = false;
											videoCurrentIndex = 0;
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
									System.out.println("video exception: " + e + " videoCurrentIndex:"
											+ videoCurrentIndex + "  videoReadedInBuffer:" + videoReadedInBuffer
											+ " boundary:" + boundary);
								}
							}
						}
					}
					// Teardown for every kind of stop: channels, selector and all open AVI files
					// are closed, then the loop waits while both channels still report connected.
					if(recordFlag == false){
						closeChannelSocket(videoChannel);
						closeChannelSocket(audioChannel);
						selector.close();
						closeAllAviFile();
						// wait for the channels to close before starting over
						while (true) {
							if (videoChannel.isConnected() && audioChannel.isConnected()) {
								sleep(500);
								System.out.println("closing....");
							} else {
								break;
							} 
						}
						isReconnectAudio = true;
						isReconnectVideo = true;
					}else if (isDestoryFlag == false && recordFlag)
						continue;
					
					// Gives the disk or network time to recover before a full restart.
					if (RecordStatus == RECONNECT_ALL_AND_SLEEP){
						System.out.println("will re-try connect, sleep 10 sec");
						sleep(10000);
					}
					// Restart statuses set recordFlag again so that the next outer pass skips the
					// wait; after stopWriteAvi or DISCONNECT the flag stays false and the thread
					// waits on goRecord.
					if(RecordStatus == RECONNECT_ALL || RecordStatus == RECONNECT_ALL_AND_SLEEP){
						recordFlag = true;
						RecordStatus = KEEP_GOING;
					}
					if (isDestoryFlag) {
						closeChannelSocket(videoChannel);
						closeChannelSocket(audioChannel);
						selector.close();
						closeAllAviFile();
						return;
					}
					// Returns to the outer loop, which reinitializes every buffer and the file
					// ring.
					break;
				}
			} catch (Exception e) {
				// only this pass ends; the next one reconnects after a pause
				System.out.println("recordingThread:" + e + ", will re-try, sleep 10 sec");
				sleep(10000);
			}
		}
	}

	/**
	 * Picks the audio request path from the format, testing the formats in the same order as
	 * initAudioDecorderParameter.
	 */
	public String getAudioSrc(){
		String audioSrc = "";
		if(audioFormat.indexOf("msadpcm") != -1)
			audioSrc = "/audio/ACAS-MSADPCM.cgi";
		else if(audioFormat.indexOf("mulaw") != -1)
			audioSrc = "/audio/ACAS-ULAW.cgi";
		else 
			audioSrc = "/audio/ACAS.cgi";
		
		return audioSrc;
	}
	/**
	 * A null channel is skipped; the socket and then the channel are closed, and an IOException is
	 * only logged.
	 */
	private void closeChannelSocket(SocketChannel channel) {
		try {
			if (channel != null) {
				if (!channel.socket().isClosed()) {
					channel.socket().close();
				}
				if (channel.isOpen()) {
					channel.close();
				}
			}
		} catch (IOException e) {
			System.out.println("closeChannelSocket fail ");
		}
	}

	/**
	 * Returns -1 when a stream was reconnected after more than 10 seconds without data, otherwise
	 * 1. IO "MJPG" checks only video, "ACAS" only audio, and "" both. Example: video last seen at
	 * 0 ms and now 10500 ms, so video is reconnected, videoCurrentTime becomes 10500 and -1 is
	 * returned; the reset stops an immediate repeat.
	 */
	private int checkTimeOutReconnect(Selector selector, long preVideoTime, long preAudioTime, String IO) {
		long temp_time = System.currentTimeMillis();
		boolean needReconnect = false;
		if (((temp_time - preVideoTime) > 10000) && (IO == "MJPG" || IO == "")) {
			System.out.println("video Reconnect, cause checkTimeOutReconnect");
			reconnectSocket(selector, "video");
			videoCurrentTime = temp_time;
			needReconnect = true;
			if (IO == "MJPG")
				return -1;
			else if (IO == "")
				needReconnect = true;
		}
		if (((temp_time - preAudioTime) > 10000) && (IO == "ACAS" || IO == "")) {
			System.out.println("audio Reconnect, cause checkTimeOutReconnect");
			reconnectSocket(selector, "audio");
			audioCurrentTime = temp_time;
			if (IO == "ACAS")
				return -1;
			else if (IO == "")
				needReconnect = true;
		}
		if (needReconnect)
			return -1;
		else
			return 1;
	}

	/**
	 * Also called on every video reconnect, so a part in progress is dropped and parsing restarts
	 * at the response header.
	 */
	public void initVideoParameters() {
		videoCurrentIndex = 0;
		videoReadedInBuffer = 0;
		startVideoStreaming = false;
		suggestBufferSize = getBufferSuggestSize(imageWidth, imageHeight);
		videoFrameBuffer = new byte[suggestBufferSize * 2];
		imageInfo = new VideoInfo();
		getDataOK = false;
		isVideoHeaderOK = false;
	}

	/**
	 * Also called on every audio reconnect; the frame buffers are reallocated, so any partly
	 * gathered frame is lost.
	 */
	public void initAudioParameters() {
		audioCurrentIndex = 0;
		startAudioStreaming = false;
		
		audioFrameBuffer = new byte[audioSize * 3];
		audioFrame = new byte[AUDIO_SIZE];
		isWriteAudio = false;
		audioReadedInBuffer = 0;
		audioInfo = new AudioInfo();
		boundary = "";
	}

	/**
	 * Sets the writer's audio and video parameters, then opens a file for this slot. A writer
	 * failure (-1) still returns KEEP_GOING but marks the slot to ignore data and leaves
	 * aviOpenTime at 0; only an IOException asks for a full restart with RECONNECT_ALL_AND_SLEEP.
	 */
	private int aviOpen(int index, long sec, long usec, int timeOffsetMin) {
		try {
			if(audioFormat.indexOf("msadpcm") != -1){
				// one msadpcm block is one audio frame's payload
				AVIFile[index].AVIWriter.ai.audio.nBlockAlign = audioSize;
				AVIFile[index].AVIWriter.ai.audio.wFormatTag = 2;
				AVIFile[index].AVIWriter.ai.audio.nSamplePerBlock = 512;
				AVIFile[index].AVIWriter.ai.audio.nAvgBytesPerSec = 4000;
				AVIFile[index].AVIWriter.ai.audio.wBitsPerSample = 4;
			}
			else{
				AVIFile[index].AVIWriter.ai.audio.nBlockAlign = 2;
				AVIFile[index].AVIWriter.ai.audio.wFormatTag = 1;
				AVIFile[index].AVIWriter.ai.audio.nAvgBytesPerSec = 16000;
				AVIFile[index].AVIWriter.ai.audio.wBitsPerSample = 16;
			}
			AVIFile[index].AVIWriter.ai.fps = 30;
			AVIFile[index].AVIWriter.ai.sec = sec;
			AVIFile[index].AVIWriter.ai.usec = usec;
			AVIFile[index].AVIWriter.ai.mp4.m_mp4para.width = imageWidth;
			AVIFile[index].AVIWriter.ai.mp4.m_mp4para.height = imageHeight;
			AVIFile[index].AVIWriter.ai.audio.nSamplesPerSec = 8000;
			AVIFile[index].AVIWriter.ai.audio.nChannels = 1;
			AVIFile[index].AVIWriter.ai.audio.cbSize = 32;
			// Timestamp in milliseconds, e.g. sec 100 and usec 250000 give 100250.
			AVIFile[index].AVIWriter.ai.vts = (AVIFile[index].AVIWriter.ai.sec * 1000 + (usec / 1000));
			AVIFile[index].AVIWriter.ai.first_video_frame_time_stamp = AVIFile[index].AVIWriter.ai.vts;
			AVIFile[index].aviOpenTime = sec;

			// close the file at the end of the current minute
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(AVIFile[index].AVIWriter.ai.sec * 1000);
			Date date2 = cal.getTime();
			SimpleDateFormat formatter = new SimpleDateFormat("ss");
			String stringTime = formatter.format(date2);
			// When the seconds field reads 25, closingTime = sec + (60 - 25 - 1) = sec + 34, the
			// last second of that minute.
			AVIFile[index].closingTime = sec + (AVIFILETIME - Integer.parseInt(stringTime) - 1);
			
			if(AVIFile[index].AVIWriter.aviOpen(AVIFile[index].AVIWriter.ai, clientPath, timeOffsetMin, audioFormat) == -1){
				AVIFile[index].aviOpenTime = 0;
				System.out.println("create folder or file fail, will stop record at this file");
				showRecordFailMsg(AVIFile[index].AVIWriter.ai.fileName);			
				AVIFile[index].isIgoreData = true;
				return KEEP_GOING;
			}
			AVIFile[index].isIgoreData = false;
			hindRecordFailMsg();

		} catch (IOException e) {
			e.printStackTrace();
			System.out.println("cause by Recoroding, aviOpen Exception, maybe disc writing error, restart record and reconnect: " + e);
			return RECONNECT_ALL_AND_SLEEP;

		}
		return KEEP_GOING;
	}

	/**
	 * Copies the frame into an 80 KiB scratch buffer; a length that fits neither buffer reconnects
	 * video. An exception while writing is logged and KEEP_GOING is returned.
	 */
	private int writeVideoFrame(byte[] buffer, int len, VideoInfo videoInfo, int timeOffsetMin) {
		int rc = KEEP_GOING;
		byte[] tempBuffer = new byte[1024 * 80];
		if (len < 0 || len > buffer.length || len > tempBuffer.length) {
			System.out.println("writeVideoFrame invalid frame length: " + len);
			return RECONNECT_VIDEO;
		}
		System.arraycopy(buffer, 0, tempBuffer, 0, len);
		currentDataSec = videoInfo.sec;
		currentDataUsec = videoInfo.usec;
		try {
			rc = writeToAVIFile(tempBuffer, currentDataSec, currentDataUsec, 'V', len, timeOffsetMin);
		}catch(Exception e) {
			System.out.println("writeVideoFrame fail, will keep going,  Exception:" + e);
			
		}
		return rc;
	}

	/**
	 * Skips the 40-byte frame header and writes only the payload; mulaw is first expanded to
	 * 16-bit samples.
	 */
	private int writeAudioBlock(byte[] buffer, AudioInfo audioInfo, int timeOffsetMin) {
		int rc = KEEP_GOING;
		byte[] tempBuffer = new byte[audioSize];
		System.arraycopy(buffer, 40, tempBuffer, 0, audioSize);
		currentDataSec = audioInfo.sec;
		currentDataUsec = audioInfo.usec;
		
		try {
			if(audioFormat.indexOf("mulaw") != -1){	
				// Decoded mulaw output fills decodedData, two bytes per input byte.
				rc = writeToAVIFile(muLawDecode(tempBuffer), currentDataSec, currentDataUsec, 'A', decodedData.length, timeOffsetMin);
			}
			else{
				rc = writeToAVIFile(tempBuffer, currentDataSec, currentDataUsec, 'A', audioSize, timeOffsetMin);
			}

		} catch(Exception e) {
			e.printStackTrace();
			System.out.println("writeAudioBlock fail,will keep going Exception:" + e);
		}
		return rc;

	}

	/**
	 * Routes a frame to its stream's slot. Data older than the slot's open time makes that stream
	 * reconnect. Past closingTime, the stream marks the slot done and moves on; the next slot is
	 * opened if free, or closed and reopened if this stream had already left it. At start slot 0
	 * has closingTime 0, so the first frame moves both streams to slot 1, which the first stream
	 * opens and the second shares.
	 */
	public int writeToAVIFile(byte[] buffer, long sec, long usec, char datatype, int length, int timeOffsetMin) {
		int index;
		if (datatype == 'A') {
			index = aNowIndex;
		} else {
			index = vNowIndex;
		}

		if (isOldData(sec, index)) {
			System.out.println("reconnect cause old data,type: " + datatype);
			if(datatype == 'A')
				return RECONNECT_AUDIO; // old data
			else
				return RECONNECT_VIDEO;
		}
		if (isCrossWriteAvi(sec, AVIFile[index].closingTime)) {
		
			checkAndClose(index, sec, usec,datatype);
			// Only logs when the slot two positions ahead holds a file opened before this frame;
			// nothing is changed.
			if (AVIFile[nextIndex(nextIndex(index))].aviOpenTime < sec
				&& AVIFile[nextIndex(nextIndex(index))].aviOpenTime != 0) {
				System.out.println("cross two block");
			}
			if (datatype == 'A') {
				aLastIndex = index;
				aNowIndex = nextIndex(index);
				index = aNowIndex;
			} else {
				vLastIndex = index;
				vNowIndex = nextIndex(index);
				index = vNowIndex;
			}
			if (isAVIFileEmpty(index)) {
				if(aviOpen(index, sec, usec, timeOffsetMin)==RECONNECT_ALL_AND_SLEEP){
					System.out.println("open fail! close by isAVIFileEmpty function, will restart and sleep");
					return RECONNECT_ALL_AND_SLEEP;
				}
				
			} else if (isOldBuffer(datatype, index)) {
				aviClose(index);
				if(aviOpen(index, sec, usec, timeOffsetMin)==RECONNECT_ALL_AND_SLEEP){
					System.out.println("open fail! close by isOldBuffer function,will restart and sleep");
					return RECONNECT_ALL_AND_SLEEP;
				}
			}
			
		}
		// The slot failed to open or write, so the data is dropped without reconnecting.
		if (AVIFile[index].isIgoreData) {
			return KEEP_GOING;
		}
		// Sets the writer's timestamp to this frame before appending; a write IOException marks
		// the slot ignored for the rest of its minute and still returns KEEP_GOING.
		try {
			AVIFile[index].AVIWriter.ai.usec = usec;
			AVIFile[index].AVIWriter.ai.sec = sec;
			AVIFile[index].AVIWriter.ai.vts = sec * 1000 + (usec / 1000);
			if (datatype == 'A') {
				AVIFile[index].AVIWriter.aviAudioWrite(AVIFile[index].AVIWriter.ai, buffer, length);
			} else {
				AVIFile[index].AVIWriter.aviVideoWrite(AVIFile[index].AVIWriter.ai, buffer, length);
			}
			AVIFile[index].thelastDataSec = sec;
			AVIFile[index].thelastDataUSsec = usec;
		} catch (IOException e) {
			AVIFile[index].isIgoreData = true;
			showRecordFailMsg(AVIFile[index].AVIWriter.ai.fileName);
			e.printStackTrace();
			System.out.println("Exception cause by writing File, will keep trying,data my be drop, data type="
					+ datatype + "  writeToAVIFile  Exception: " + e + " index:" + index);

		} 
		return KEEP_GOING;
	}

	/**
	 * True when this stream already left the slot, meaning it still holds a file from an earlier
	 * minute.
	 */
	private boolean isOldBuffer(char datatype, int index) {
		if (datatype == 'A') {
			if (AVIFile[index].audioFull == true)
				return true;
		} else {
			if (AVIFile[index].videoFull == true)
				return true;
		}

		return false;
	}

	/**
	 * Data whose second is before the slot's open time is old; a free slot (open time 0) never
	 * counts.
	 */
	private boolean isOldData(long sec, int index) {
		if (AVIFile[index].aviOpenTime > sec)
			return true;
		else
			return false;
	}

	private boolean isAVIFileEmpty(int index) {
		if (AVIFile[index].aviOpenTime == 0)
			return true;
		else
			return false;
	}

	/**
	 * A free slot is not marked; the file is closed only after both streams have left it.
	 */
	private void checkAndClose(int index, long sec, long usec,char datatype) {
		
		if (AVIFile[index].aviOpenTime != 0) {
			if (datatype == 'A') {
				AVIFile[index].audioFull = true;
			} else {
				AVIFile[index].videoFull = true;
			}
		}

		if (AVIFile[index].audioFull && AVIFile[index].videoFull) {
			aviClose(index);
		}
	}

	/**
	 * Strictly greater, so a frame stamped exactly at closingTime still goes to the current file.
	 */
	private boolean isCrossWriteAvi(long sec, long closingTime) {
		boolean crossWriteAvi = false;
		if (sec > closingTime)
			crossWriteAvi = true;
		return crossWriteAvi;
	}

	/**
	 * Wraps around the ring: with 3 slots, 0 goes to 1, 1 to 2 and 2 to 0.
	 */
	private int nextIndex(int index) {
		if (index == (aviapiCount - 1)) {
			index = 0;
		} else {
			index++;
		}
		return index;
	}

	private int frontIndex(int index) {
		if (index == 0) {
			index = (aviapiCount - 1);
		} else {
			index--;
		}
		return index;
	}

	/**
	 * Reopens one stream under the same selector and tag and resets that stream's parse state. Any
	 * exception is only logged, and the old channel has already been closed by then.
	 */
	public void reconnectSocket(Selector selector, String IO) {
		try {
			if (IO == "video") {
				closeChannelSocket(videoChannel);
				videoChannel = sendHTTPGetRequestByChannel("/video/mjpg.cgi?profileid=3",
						clientHTTPAuthorization, false);
				videoChannel.register(selector, SelectionKey.OP_READ, "MJPG");
				initVideoParameters();
				System.out.println("video Reconnect OK");
			} else {
				closeChannelSocket(audioChannel);
				audioChannel = sendHTTPGetRequestByChannel(getAudioSrc(), clientHTTPAuthorization, false);

				audioChannel.register(selector, SelectionKey.OP_READ, "ACAS");
				initAudioParameters();
				System.out.println("audio reconnect OK");
			}
		} catch (Exception e) {
			System.out.println("reconnectSocket Exception:" + e);
		}
	}

	/**
	 * Reads the audio frame header: a 4-byte seconds value at 16, a 4-byte microseconds value at
	 * 20, and 2-byte format, channels and sample bits at 28, 30 and 32, all little-endian.
	 */
	public static void parsingAudioParameter(AudioInfo audioInfo, byte[] buffer) {
		byte[] tempBuffer = new byte[4];
		byte[] tempBuffer2 = new byte[2];
		System.arraycopy(buffer, 16, tempBuffer, 0, 4);
		audioInfo.sec = byte2long(tempBuffer);
		System.arraycopy(buffer, 20, tempBuffer, 0, 4);
		audioInfo.usec = byte2long(tempBuffer);
		System.arraycopy(buffer, 28, tempBuffer2, 0, 2);
		audioInfo.usFormat = byte2short(tempBuffer2);
		System.arraycopy(buffer, 30, tempBuffer2, 0, 2);
		audioInfo.usChannels = byte2short(tempBuffer2);
		System.arraycopy(buffer, 32, tempBuffer2, 0, 2);
		audioInfo.usSampleBits = byte2short(tempBuffer2);
	}

	/**
	 * Stamps the writer with the last written time and sets the end stamp to the next whole second
	 * in milliseconds. The slot is marked free before the writer closes, so it reads as empty even
	 * if the close throws.
	 */
	private void aviClose(int index) {
		long tempSEC = AVIFile[index].thelastDataSec;
		long tempUSEC = AVIFile[index].thelastDataUSsec;
		try {
			AVIFile[index].AVIWriter.ai.sec = tempSEC;
			AVIFile[index].AVIWriter.ai.usec = tempUSEC;
			AVIFile[index].AVIWriter.ai.vts = tempSEC * 1000 + (tempUSEC / 1000);
			AVIFile[index].AVIWriter.ai.end_video_frame_time_stamp = (AVIFile[index].AVIWriter.ai.sec + 1) * 1000;

			AVIFile[index].audioFull = false;
			AVIFile[index].videoFull = false;
			AVIFile[index].aviOpenTime = 0;
			AVIFile[index].closingTime = 0;
			AVIFile[index].thelastDataSec = 0;
			AVIFile[index].thelastDataUSsec = 0;
			AVIFile[index].AVIWriter.aviClose(AVIFile[index].AVIWriter.ai);
		} catch (IOException e) {
			System.out.println("aviClose Exception: " + e);
		}
	}

	/**
	 * Needs AVIFile to exist, so it relies on initCommonParameter having run in this pass.
	 */
	public void closeAllAviFile() {
		for (int i = 0; i < aviapiCount; i++) {
			if (AVIFile[i].aviOpenTime != 0) {
				aviClose(i);
			}
		}
	}
	
	/**
	 * Little-endian; only the top byte keeps its sign, e.g. {0x01, 0x02, 0x00, 0x00} gives 0x0201
	 * = 513.
	 */
	public static int byte2int(byte[] res) {
        int targets = (res[0] & 0xff) | ((res[1] << 8) & 0xff00)| ((res[2] << 16) & 0xff0000) | (res[3] << 24);
        return targets;
	} 
	
	public static short byte2short(byte[] res) {
		  int targets=0;
		  targets = (res[0] & 0xff) | ((res[1] << 8) & 0xff00);
		  
		  return (short) targets;
	}
	
	/**
	 * Sums four unsigned bytes with weights 1, 256, 65536 and 16777216, e.g. {0x10, 0x27, 0, 0}
	 * gives 10000; the result stays in 0 to 4294967295.
	 */
	public static long byte2long(byte[] result) {
		  long sum = 1;
		  long targets = 0;
		  // little-endian, unsigned
		  for (int i = 0; i < 4; i++) 
		  {
		   targets += (result[i] & 0xFF) * sum;
		   sum *= 0x100;
		  }
		  return targets;
	 }

	/**
	 * Decodes the whole buffer as text and parses the first matching headers. A parse failure is
	 * logged and leaves the older values, and the caller then checks contentLength.
	 */
	private void parsingVideoInfo(VideoInfo videoInfo, byte[] buffer) {
		try{
			String header = new String(buffer);
			videoInfo.sec = Long.parseLong(getHeaderValue(header, "x-ts-sec:"));
			videoInfo.usec = Long.parseLong(getHeaderValue(header, "x-ts-usec:"));
			videoInfo.contentLength = Integer.parseInt(getHeaderValue(header, "Content-Length:"));
		}catch(Exception e){
			System.out.println("parsingVideoInfo Error!!!!!!    data: " + new String(buffer));
		}
				
	}

	/**
	 * Matches the text anywhere in the buffer, not only in the status line.
	 */
	private boolean checkHttpOK(byte[] buffer, String HTTP_OK) {
		boolean isHTTP_OK = false;
		String string = new String(buffer);
		int index = string.indexOf(HTTP_OK);
		if (index != -1)
			isHTTP_OK = true;
		return isHTTP_OK;
	}

	/**
	 * Setting the flag under the lock before signalling ensures the waiting thread sees it true
	 * when it wakes.
	 */
	public void startWriteAVI() {
		lock.lock();
		recordFlag = true;
		goRecord.signal();
		lock.unlock();
	}

	/**
	 * Sends no signal; a running loop notices the flag, tears down and then waits on goRecord.
	 */
	public void stopWriteAvi() {
		recordFlag = false;
		System.out.println("set recordFlag= " + recordFlag);

	}

	/**
	 * A thread waiting for a start wakes up and ends; a recording one ends when the select loop
	 * next reaches its exit check.
	 */
	public void destoryThread() {
		lock.lock();
		isDestoryFlag = true;
		goRecord.signal();
		lock.unlock();
	}

	/**
	 * Used the next time aviOpen creates a file; files already open keep their path.
	 */
	public void setRecordPath(String recodePath) {
		clientPath = recodePath;
		System.out.println("recording setPath=" + clientPath);
	}

	public void testReconnect() {}
	
	/**
	 * Forwards the file name and cParent to callJavaScriptAPI; aviOpen calls the hide variant
	 * after each successful open.
	 */
	public void showRecordFailMsg(String msg){
		String[] para={msg};
		callJavaScriptAPI("showDiscWritingError",para, cParent);	
	}
	
	public void hindRecordFailMsg(){
		String[] para={"filename"};
		callJavaScriptAPI("hideDiscWritingError",para, cParent);	
	}
	
	 /**
	  * Writes each sample low byte first; the output is decodedData itself, so 2 × in.length must
	  * fit it, e.g. 512 input bytes fill 1024.
	  */
	 private byte[] muLawDecode(byte[] in) {
		    for (int i = 0; i < in.length; i++) {
		      int x = in[i] + 128;
		      decodedData[2 * i] = (byte) (muLawToPcmMap[x] & 0xFF);
		      decodedData[(2 * i + 1)] = (byte)(muLawToPcmMap[x] >> 8);
		    }
		    return decodedData;
	 }
	  
	  /**
	   * Complements the code, adds 16 to the low 4 bits, shifts by the next 3 bits plus 3,
	   * subtracts 132, and takes the sign from bit 7. For code 0, ~0 = -1 gives (15 + 16) << 10 =
	   * 31744, minus 132 is 31612, and bit 7 is set, so the result is +31612.
	   */
	  private short createMuLawTableEntry(int code) {
		    code = ~code;
		    int magnitude = code & 0xF;
		    magnitude += 16;
		    int shift = code >> 4 & 0x7;
		    shift += 3;
		    magnitude <<= shift;
		    int sign = code & 0x80;
		    magnitude -= 132;
		    return (short)(sign != 0 ? magnitude : -magnitude);
	  }
}
