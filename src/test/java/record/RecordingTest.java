package record;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Recording's AVI files through Aviapi, with stamps chosen by the test: no camera needed.
 */
public class RecordingTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final long MINUTE = 1800000000L - 1800000000L % 60;	// a whole minute, UTC
	private static final int KEEP_GOING = 2;

	private Recording newRecording(String strPath) {
		Recording recording = new Recording("127.0.0.1", "80", strPath, "0", 640, 480, null, "pcm");
		recording.initCommonParameter();
		return recording;
	}

	/* two frames and three audio blocks a second, seconds iFrom to iTo after MINUTE */
	private void write(Recording recording, int iFrom, int iTo, int iOffsetMin) {
		byte[] frame = new byte[1001];
		byte[] block = new byte[1024];
		for (int t = iFrom; t <= iTo; t++) {
			for (int i = 0; i < 3; i++) {
				if (i < 2) {
					assertEquals(KEEP_GOING, recording.writeToAVIFile(frame, MINUTE + t, i * 500000, 'V', frame.length, iOffsetMin));
				}
				assertEquals(KEEP_GOING, recording.writeToAVIFile(block, MINUTE + t, i * 333000, 'A', block.length, iOffsetMin));
			}
		}
	}

	@Test
	public void aMinuteBoundaryStartsANewCompleteFile() throws Exception {
		File folder = tmp.newFolder("avi");
		Recording recording = newRecording(folder.getPath());
		// an hour east of UTC: the files are named by the camera's local time
		write(recording, -2, 1, -60);
		recording.closeAllAviFile();

		String[] names = folder.list();
		Arrays.sort(names);
		assertArrayEquals(new String[] {"20270115_085958.avi", "20270115_090000.avi"}, names);
		for (String name : names) {
			AviReader avi = new AviReader(new File(folder, name));
			assertEquals(4, avi.count("00dc"));
			assertEquals(6, avi.count("01wb"));
			assertEquals(10, avi.indexEntries);
			assertTrue(avi.indexMatches);
			assertEquals(4, avi.totalFrames);
			assertEquals(4, avi.videoLength);
			assertEquals(6 * 1024 / 2, avi.audioLength);
			assertEquals(1, avi.audioFormat);
			assertEquals(640, avi.width);
			// 4 frames over the 2 seconds from the first stamp to the end of the last second
			assertEquals(500000, avi.microSecPerFrame);
		}
	}

	@Test
	public void aFolderThatCannotBeMadeDropsDataAndRecordingGoesOn() throws Exception {
		File blocker = tmp.newFile("blocker");
		File folder = new File(blocker, "avi");
		Recording recording = newRecording(folder.getPath());
		write(recording, 0, 1, 0);
		assertTrue(!folder.exists());

		// the next minute opens a file once the folder can be made
		assertTrue(blocker.delete());
		write(recording, 60, 60, 0);
		recording.closeAllAviFile();
		assertArrayEquals(new String[] {"20270115_080100.avi"}, folder.list());
		assertEquals(2, new AviReader(new File(folder, "20270115_080100.avi")).count("00dc"));
	}
}
