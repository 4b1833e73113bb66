/*
 * Stand-in for the camera's web page in a browser with the Java plug-in. It loads the applet
 * Record with the page's <param> values and code base, calls init() and start(), answers the
 * applet's JavaScript calls (it is the window that JSObject.getWindow hands back), keeps its
 * cookies in one file in the user's home, and turns typed commands into the page's button calls.
 * Start: java Page CAMERA_URL [NAME=VALUE ...]
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.swing.JFrame;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

public class Page extends JSObject implements AppletStub, AppletContext {
	public Record applet = new Record();
	public volatile String discWritingError;	// the file that the page's warning names, null when hidden
	private Map<String, String> params = new HashMap<String, String>();
	private URL codeBase;
	private File cookieFile = new File(System.getProperty("user.home"), ".record-cookies");
	private Properties cookies = new Properties();

	public Page(String[] args) throws IOException {
		codeBase = new URL(args[0]);
		for (int i = 1; i < args.length; i++) {
			int iEqual = args[i].indexOf('=');
			params.put(args[i].substring(0, iEqual), args[i].substring(iEqual + 1));
		}
		if (cookieFile.exists()) {
			try (FileInputStream in = new FileInputStream(cookieFile)) {
				cookies.load(in);
			}
		}
		applet.setStub(this);
		JFrame frame = new JFrame("Record " + codeBase);
		frame.add(applet);
		frame.setSize(320, 80);
		frame.setVisible(true);
		applet.init();
		applet.start();
	}

	public static void main(String[] args) throws IOException {
		Page page = new Page(args);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		do {
			line = in.readLine();
		} while (page.command(line == null ? "quit" : line.trim()));
		System.exit(0);
	}

	/*
	 * One of the page's buttons; false after quit.
	 */
	public boolean command(String strCommand) {
		switch (strCommand) {
		case "snapshot": applet.snapshot(); break;
		case "record": applet.RecordStreamIn(); break;
		case "stoprecord": applet.StopRecordStreamIn(); break;
		case "folder": applet.SelectDirectory(""); break;
		case "path": System.out.println(applet.StoringPath()); break;
		case "quit":
			applet.stop();
			applet.destroy();
			return false;
		default: System.out.println("commands: snapshot, record, stoprecord, folder, path, quit");
		}
		return true;
	}

	/* the page's JavaScript */
	public Object call(String strName, Object[] args) throws JSException {
		switch (strName) {
		case "readCookie":
			return cookies.getProperty((String) args[0]);
		case "savePath_java":
			cookies.setProperty("savePath", (String) args[0]);
			try (FileOutputStream out = new FileOutputStream(cookieFile)) {
				cookies.store(out, null);
			}
			catch (IOException e) {
				System.out.println("Page: cookie not saved: " + e);
			}
			return null;
		case "showDiscWritingError":
			discWritingError = (String) args[0];
			System.out.println("Page: disc writing error: " + discWritingError);
			return null;
		case "hideDiscWritingError":
			discWritingError = null;
			System.out.println("Page: disc writing error cleared");
			return null;
		default:
			throw new JSException("no such function: " + strName);
		}
	}

	/* AppletStub */
	public boolean isActive() { return true; }
	public URL getDocumentBase() { return codeBase; }
	public URL getCodeBase() { return codeBase; }
	public String getParameter(String strName) { return params.get(strName); }
	public AppletContext getAppletContext() { return this; }
	public void appletResize(int iWidth, int iHeight) {}

	/* AppletContext: nothing else of it is used */
	public AudioClip getAudioClip(URL url) { return null; }
	public Image getImage(URL url) { return null; }
	public Applet getApplet(String strName) { return null; }
	public Enumeration<Applet> getApplets() { return Collections.enumeration(Collections.<Applet>singleton(applet)); }
	public void showDocument(URL url) {}
	public void showDocument(URL url, String strTarget) {}
	public void showStatus(String strStatus) { System.out.println(strStatus); }
	public void setStream(String strKey, InputStream stream) {}
	public InputStream getStream(String strKey) { return null; }
	public Iterator<String> getStreamKeys() { return Collections.<String>emptyIterator(); }
}
