/*
 * Stand-in for the browser Java plug-in's error of a JavaScript call: thrown where the page
 * has no such function.
 */
package netscape.javascript;

public class JSException extends RuntimeException {
	public JSException(String strMessage) {
		super(strMessage);
	}
}
