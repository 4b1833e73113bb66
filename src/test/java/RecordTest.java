/*
 * Drives the Record applet end to end through Page commands (record, stoprecord, snapshot, folder,
 * path, quit) against a Camera HTTP server on a loopback port, then checks the files that appear.
 * Before each test, setHome points user.home at a new temporary folder, so the default storing
 * folder, home/My Documents/IPCam, starts empty. Waits poll a condition every 100 ms for at most
 * 30 seconds. AVI files are judged only once every one of them parses with AviReader and has an
 * index. The applet's private threads are reached by reflection on Record's fields.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import record.AviReader;

/**
 * The jobs, each started from the page stand-in against the camera stand-in, as a user would.
 */
public class RecordTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File home;

	@Before
	public void setHome() throws Exception {
		// The first test checks that the default folder is built from user.home, so each test, and
		// each round of the audio-format test that calls this again, writes into its own empty
		// folder.
		home = tmp.newFolder();
		System.setProperty("user.home", home.getPath());
	}

	/* a camera on a free loopback port, 8 hours east of UTC */
	private Camera camera(String... options) throws Exception {
		// Port 0 lets the ServerSocket take any free port, which is read back through
		// cServer.getLocalPort(). An option becomes the camera's fourth argument, the exact
		// Authorization value it demands.
		List<String> args = new ArrayList<String>(Arrays.asList("0", "640x480", "-480"));
		args.addAll(Arrays.asList(options));
		Camera camera = new Camera(args.toArray(new String[0]));
		// The accept loop never ends on its own, so a daemon thread keeps it from holding the JVM
		// open.
		Thread thread = new Thread(camera);
		thread.setDaemon(true);
		thread.start();
		return camera;
	}

	private Page page(Camera camera, String... params) throws Exception {
		// The page's 320x240 differs from the camera's 640x480; tests append further name=value
		// entries after these.
		List<String> args = new ArrayList<String>(Arrays.asList("http://127.0.0.1:" + camera.cServer.getLocalPort() + "/",
				"productID=IPCam", "imageWidth=320", "imageHeight=240"));
		args.addAll(Arrays.asList(params));
		return new Page(args.toArray(new String[0]));
	}

	private File defaultFolder() {
		return new File(home, "My Documents" + File.separator + "IPCam");
	}

	private Thread appletThread(Page page, String strName) throws Exception {
		// getDeclaredField throws NoSuchFieldException unless Record has a field of exactly this
		// name, such as trdRecord or trdWaitSetPath.
		java.lang.reflect.Field field = Record.class.getDeclaredField(strName);
		field.setAccessible(true);
		return (Thread) field.get(page.applet);
	}

	private static void waitFor(String strWhat, BooleanSupplier condition) throws Exception {
		// 300 rounds of 100 ms give about 30 seconds; the assert tests the condition once more, so
		// a success after the last sleep still passes.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue("timed out waiting for " + strWhat, condition.getAsBoolean());
	}

	/* the page's button returns, within five seconds */
	private static void press(Page page, String strCommand) throws Exception {
		// On its own daemon thread, a command that blocks fails the test after 5000 ms instead of
		// hanging it.
		Thread thread = new Thread(() -> page.command(strCommand));
		thread.setDaemon(true);
		thread.start();
		thread.join(5000);
		assertFalse(strCommand + " did not return", thread.isAlive());
	}

	private static File[] files(File folder, String strEnding) {
		// listFiles gives null when the folder is missing or is a plain file, so an empty array is
		// returned instead.
		File[] files = folder.listFiles((dir, name) -> name.endsWith(strEnding));
		return files == null ? new File[0] : files;
	}

	/* the AVI files of the folder, once all of them are complete */
	private static List<AviReader> completeAvis(File folder) throws Exception {
		List<AviReader> avis = new ArrayList<AviReader>();
		// Refilled on each poll. A file still open has a RIFF size that does not match its length,
		// so AviReader throws; or it has no idx1 yet, leaving indexEntries at -1. Either way the
		// wait goes on.
		waitFor("complete AVI files", () -> {
			avis.clear();
			try {
				for (File file : files(folder, ".avi")) {
					avis.add(new AviReader(file));
				}
				return avis.size() > 0 && avis.stream().allMatch(a -> a.indexEntries > 0);
			}
			catch (Exception e) {
				return false;
			}
		});
		return avis;
	}

	private static File snapshot(Page page, File folder, Camera camera) throws Exception {
		// The folder must hold no JPEG beforehand, and the saved bytes must equal camera.lastJpeg,
		// the image of the camera's latest snapshot request.
		page.command("snapshot");
		File[] jpgs = files(folder, ".jpg");
		assertEquals(1, jpgs.length);
		assertArrayEquals(camera.lastJpeg, Files.readAllBytes(jpgs[0].toPath()));
		return jpgs[0];
	}

	@Test
	public void startTakesTheCodeBaseAndTheDefaultFolderAndWaits() throws Exception {
		Page page = page(camera());
		assertEquals(defaultFolder().getPath(), page.applet.StoringPath());
		assertTrue(defaultFolder().isDirectory());
		Thread recording = appletThread(page, "trdRecord");
		waitFor("the recording thread to wait", () -> recording.getState() == Thread.State.WAITING);
		assertEquals(0, files(defaultFolder(), ".avi").length);
	}

	@Test
	public void snapshotSavesTheCameraImageNamedByCameraTimeAndShowsIt() throws Exception {
		Camera camera = camera();
		// the camera's image is larger than the page's imageWidth x imageHeight
		File jpg = snapshot(page(camera), defaultFolder(), camera);
		LocalDateTime named = LocalDateTime.parse(jpg.getName(), DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss'.jpg'"));
		// The camera reports -480 minutes west, so its local time is UTC+8; the name must lie
		// within 10 seconds of it.
		LocalDateTime cameraTime = LocalDateTime.now(ZoneOffset.ofHours(8));
		assertTrue(jpg.getName(), Math.abs(ChronoUnit.SECONDS.between(named, cameraTime)) < 10);
		assertTrue(Arrays.stream(Frame.getFrames()).anyMatch(f -> f.isVisible() && f.getTitle().equals(jpg.getPath())));
	}

	@Test
	public void recordAndStopWriteCompleteAvisInEachAudioFormat() throws Exception {
		Camera camera = camera();
		// Each row holds the parameter, the audio strf's expected format tag and the first '01wb'
		// chunk's expected size. pcm gives tag 1 and 1024 bytes (512 samples of 2 bytes). mulaw
		// also gives tag 1 and 1024, since the camera's 512 mu-law bytes are stored as 16-bit
		// samples. msadpcm keeps tag 2 and the camera's 262-byte blocks.
		String[][] formats = {{"AudioFormat=", "1", "1024"}, {"AudioFormat=mulaw", "1", "1024"}, {"AudioFormat=msadpcm", "2", "262"}};
		for (String[] format : formats) {
			setHome();
			Page page = page(camera, format[0], "imageWidth=640");
			page.command("record");
			waitFor("recording", () -> files(defaultFolder(), ".avi").length > 0);
			Thread.sleep(2000);
			page.command("stoprecord");
			List<AviReader> avis = completeAvis(defaultFolder());
			for (AviReader avi : avis) {
				// the camera's height differs from the page's: recording restarted with it. Audio
				// read before the video's header may open a file with the page's size and no frames.
				if (avi.totalFrames > 0) {
					assertEquals(640, avi.width);
					assertEquals(480, avi.height);
				}
				assertEquals(avi.count("00dc"), avi.totalFrames);
				assertTrue(avi.indexMatches);
				assertEquals(Integer.parseInt(format[1]), avi.audioFormat);
				assertEquals(Integer.valueOf(format[2]), avi.chunkSizes.get(avi.chunkIds.indexOf("01wb")));
				if (format[0].endsWith("mulaw")) {
					// decoded to 16-bit samples of the camera's tone
					ByteBuffer samples = ByteBuffer.wrap(avi.firstAudio).order(ByteOrder.LITTLE_ENDIAN);
					int iPeak = 0;
					while (samples.hasRemaining()) {
						iPeak = Math.max(iPeak, Math.abs(samples.getShort()));
					}
					// The camera's tone peaks at 8000; mu-law quantization moves the decoded peak
					// a little, hence the window.
					assertTrue("peak " + iPeak, iPeak > 7000 && iPeak < 8200);
				}
			}
			int iFrames = avis.stream().mapToInt(a -> a.totalFrames).sum();
			// The camera sends at most about ten frames a second over a recording of over two
			// seconds, so ten frames across all files is a loose floor.
			assertTrue("frames " + iFrames, iFrames >= 10);
		}
		// recording starts again after a stop; pressing record while it runs returns
		int iFiles = files(defaultFolder(), ".avi").length;
		Page page = page(camera, "AudioFormat=msadpcm");
		page.command("record");
		// iFiles was counted before this recording, so only a new file ends the wait; press then
		// checks that record, pressed while recording runs, returns.
		waitFor("a new recording", () -> files(defaultFolder(), ".avi").length > iFiles);
		press(page, "record");
		page.command("stoprecord");
		completeAvis(defaultFolder());
	}

	@Test
	public void chosenFolderIsUsedSavedInTheCookieAndReadBack() throws Exception {
		Camera camera = camera();
		Page page = page(camera);
		Thread setPath = appletThread(page, "trdWaitSetPath");
		waitFor("the folder thread to wait", () -> setPath.getState() == Thread.State.WAITING);
		File chosen = tmp.newFolder("chosen");
		page.command("folder");
		JFileChooser[] chooser = new JFileChooser[1];
		waitFor("the folder chooser", () -> (chooser[0] = findChooser()) != null);
		assertEquals(defaultFolder(), chooser[0].getCurrentDirectory());
		SwingUtilities.invokeAndWait(() -> chooser[0].setSelectedFile(chosen));
		// approved again until it takes: one that comes while the dialog is still being shown is lost
		waitFor("the chosen folder", () -> {
			SwingUtilities.invokeLater(chooser[0]::approveSelection);
			return chosen.getPath().equals(page.applet.StoringPath());
		});
		snapshot(page, chosen, camera);
		// A second Page built afterwards on the same camera reports the chosen folder, so the
		// choice outlives the first Page.
		assertEquals(chosen.getPath(), page(camera).applet.StoringPath());
	}

	private static JFileChooser findChooser() {
		for (Window window : Window.getWindows()) {
			JFileChooser chooser = window.isVisible() ? findChooser(window) : null;
			if (chooser != null) {
				return chooser;
			}
		}
		return null;
	}

	private static JFileChooser findChooser(Container container) {
		for (Component component : container.getComponents()) {
			if (component instanceof JFileChooser) {
				return (JFileChooser) component;
			}
			JFileChooser chooser = (component instanceof Container) ? findChooser((Container) component) : null;
			if (chooser != null) {
				return chooser;
			}
		}
		return null;
	}

	@Test
	public void pathPrintsTheStoringFolder() throws Exception {
		Page page = page(camera());
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The finally block restores System.out even when the command throws.
		System.setOut(new PrintStream(out, true));
		try {
			page.command("path");
		}
		finally {
			System.setOut(stdout);
		}
		assertTrue(out.toString().contains(defaultFolder().getPath() + System.lineSeparator()));
	}

	@Test
	public void leavingThePageClosesTheRecordingAndEndsItsThread() throws Exception {
		Page page = page(camera(), "AudioFormat=mulaw");
		page.command("record");
		waitFor("recording", () -> files(defaultFolder(), ".avi").length > 0);
		Thread.sleep(2000);
		assertFalse(page.command("quit"));
		Thread recording = appletThread(page, "trdRecord");
		waitFor("the recording thread to end", () -> !recording.isAlive());
		assertTrue(completeAvis(defaultFolder()).stream().mapToInt(a -> a.totalFrames).sum() > 0);

		// and with no recording running
		Page idle = page(camera());
		Thread waiting = appletThread(idle, "trdRecord");
		waitFor("the recording thread to wait", () -> waiting.getState() == Thread.State.WAITING);
		assertFalse(idle.command("quit"));
		waitFor("the waiting recording thread to end", () -> !waiting.isAlive());
	}

	@Test
	public void aStalledVideoStreamIsReconnectedWhileTheAudioGoesOn() throws Exception {
		Camera camera = camera();
		Page page = page(camera, "imageWidth=640", "imageHeight=480");
		page.command("record");
		waitFor("recording", () -> files(defaultFolder(), ".avi").length > 0);
		// Counted before the stall, so only a new /video/mjpg.cgi request, made after the camera's
		// MJPEG loop stops sending, ends the wait.
		int iRequests = camera.iVideoRequests;
		camera.bStallVideo = true;
		waitFor("the video to be asked for again", () -> camera.iVideoRequests > iRequests);
		camera.bStallVideo = false;
		page.command("stoprecord");
		completeAvis(defaultFolder());
	}

	@Test
	public void aFolderThatCannotBeMadeShowsTheDiscWritingErrorUntilAFileOpens() throws Exception {
		Page page = page(camera());
		assertTrue(defaultFolder().delete() && defaultFolder().createNewFile());
		page.command("record");
		waitFor("the disc writing error", () -> page.discWritingError != null);
		// The error text is the path of the AVI file that could not be made: the folder, a
		// separator and a name ending in .avi.
		assertTrue(page.discWritingError, page.discWritingError.startsWith(defaultFolder().getPath() + File.separator));
		assertTrue(page.discWritingError.endsWith(".avi"));
		page.command("stoprecord");

		// With the file gone, the folder can be made, and the next recording must open a file and
		// clear the error.
		assertTrue(defaultFolder().delete());
		page.command("record");
		waitFor("a file to open", () -> files(defaultFolder(), ".avi").length > 0 && page.discWritingError == null);
		page.command("stoprecord");
		completeAvis(defaultFolder());
	}

	@Test
	public void aCameraThatWantsAuthorizationGetsThePageContext() throws Exception {
		Camera camera = camera("Basic YWRtaW46");
		// RemoteHost and RemotePort name the camera; the code base does not
		String[] args = {"http://localhost:1/", "RemoteHost=127.0.0.1", "RemotePort=" + camera.cServer.getLocalPort(),
				"pageContext=Basic d3Jvbmc6", "productID=IPCam", "imageWidth=640", "imageHeight=480"};
		// a wrong one gets no image, and the button returns
		press(new Page(args), "snapshot");
		// A pageContext that does not match gets a 401, so no JPEG is saved.
		assertEquals(0, files(defaultFolder(), ".jpg").length);
		args[3] = "pageContext=Basic YWRtaW46";
		snapshot(new Page(args), defaultFolder(), camera);
	}
}
