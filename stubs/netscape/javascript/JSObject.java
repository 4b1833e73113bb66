/*
 * Stand-in for the browser Java plug-in's bridge to the JavaScript of the page that hosts an
 * applet. Only the members that the applet calls are here. The page is reached through the
 * applet's context: the page stand-in (stubs/Page.java) is that context and this window.
 */
package netscape.javascript;

import java.applet.Applet;
import java.applet.AppletContext;

public abstract class JSObject {
	/*
	 * Calls the page's JavaScript function strName with the arguments, and returns its result.
	 */
	public abstract Object call(String strName, Object[] args) throws JSException;

	/*
	 * The JavaScript window of the page that hosts the applet, or null where no page does.
	 */
	public static JSObject getWindow(Applet applet) throws JSException {
		AppletContext cContext = (applet == null) ? null : applet.getAppletContext();
		if (cContext instanceof JSObject) {
			return (JSObject) cContext;
		}
		return null;
	}
}
