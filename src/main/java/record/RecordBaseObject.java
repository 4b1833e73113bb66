/*
 * Shared helpers for classes that talk to a camera over HTTP and save files locally. Subclasses
 * fill the public connection and image fields. sendHTTPGetRequestByChannel reads those fields,
 * opens a channel through createSocketChannel and writes a GET request. The caller then reads the
 * reply and uses byteArrayIndex, getHeaderValue and getBufferSuggestSize to find the header end,
 * pick values and size buffers. getDefalutSavePath, callJavaScriptAPI and checkPath together
 * choose a save folder, preferring a path stored in a browser cookie and creating folders as
 * needed.
 */
package record;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import javax.swing.JApplet;
import javax.swing.JOptionPane;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

public class RecordBaseObject {
	/*
	 * Public Variables
	 */
	public String   clienthost;
	/**
	 * Kept as text and parsed by createSocketChannel; together with clienthost it also fills the
	 * Host header of each request.
	 */
	public String   clientPort;
	public String	clientPath;
	/**
	 * Sent as the Authorization header value by sendHTTPGetRequestByChannel when not null.
	 */
	public String  	clientHTTPAuthorization;
	public int      imageWidth;
	public int      imageHeight;
	
	/**
	 * Public method - sendHTTPGetRequest (Socket Channel method)
	 * Send Format
	 *    GET /path HTTP/1.1
	 *    header...
	 *    To Server
	 * @param	strPath [IN] Get String
	 * @param	httpAuthorization [IN] Authentatication
	 * @param   isBlock [IN] socket channel with blocking
	 * @return  cChannel Socket channel
	 */
	public SocketChannel sendHTTPGetRequestByChannel(String strPath, String httpAuthorization, boolean isBlock) {
		try {
			// SocketChannel.open with an address connects before returning, and
			// createSocketChannel retries until it does, so this wait loop normally does not spin.
			SocketChannel cChannel =  createSocketChannel(clienthost, clientPort, isBlock);
			while(cChannel.isConnected()==false) {
				System.out.println("setHTTPGetRequest: "+cChannel.isConnected());
				System.out.println("SocketChannel not ready");
				sleep(500);
			}
			// Each header line ends in CRLF; the extra CRLF appended below marks the end of the
			// header block.
			String strRequest = "GET "+strPath+" HTTP/1.1\r\n"+
								"Accept: */*\r\n"+
								"Host: "+clienthost+":"+clientPort+"\r\n"+
								"User-Agent: IP Camera Viewer\r\n"+
								"Connection: keep-alive\r\n";
			// http authorization
			if(httpAuthorization != null && httpAuthorization != "0") {
		    	strRequest = strRequest+"Authorization: "+httpAuthorization+"\r\n";
		    }
		    else {
		    	System.out.println("GetHTTPRequestMsg: HTTP Authorization is disabled.");
		    }
			strRequest = strRequest+"\r\n";
			// An unsupported charset name would raise an IOException subclass, handled by the
			// first catch below.
			byte[] strBuf = strRequest.getBytes("ASCII");
			
			// write out the HTTP GET request and its parameter to the buffer.
			ByteBuffer httpBuffer = ByteBuffer.allocate(strBuf.length);
			httpBuffer.put(strBuf);
			// flip sets the limit to the bytes just put and the position to zero, so write sends
			// the request from its start.
			httpBuffer.flip();
			
			// flush the buffer.
			cChannel.write(httpBuffer);
			// A channel write may send only part of the buffer, above all in non-blocking mode, so
			// the rest is retried every 500 ms until nothing remains.
			while(httpBuffer.hasRemaining() && cChannel.write(httpBuffer)!= -1) {
				System.out.println("httpBuffer not flush wait 500ms");
				Thread.sleep(500);
			}
			// On any failure the method returns null instead, and callers such as Snapshot retry.
			return cChannel;
		}
		catch(IOException ioe) { 
			System.out.println("sendHTTPGetRequestByChannel:"+ioe);
		}
		catch(Exception e) {
			e.printStackTrace();
			System.out.println("sendHTTPGetRequestByChannel: "+e);
		}
		return null;
    }
	/**
	 * Returns the first position in cArray where all of cIndex matches, or -1. Example: cArray
	 * {1,2,3,4} and cIndex {3,4} match at i=2, pos ends at 4, and 4-2 gives 2. Null input or a
	 * pattern longer than the array gives -1. An empty pattern matches at 0 unless cArray is
	 * empty.
	 */
	public int byteArrayIndex(byte[] cArray, byte[] cIndex) {
        int index=0, i, j, pos;
        boolean res;

        try {
            // illegal parameter result -1
            if((cArray == null) || (cIndex == null)) {
                return -1;
            }

            // check str size
            if(cIndex.length > cArray.length) {
                return -1;
            }

            // search string
            for(i = 0; i < cArray.length; i++) {
                pos = i;
                res = true;
                for(j = 0; j < cIndex.length; j++) {
                    // A match that would run past the end of cArray counts as a miss.
                    if( pos == cArray.length ){
                        res = false;
                        break;
                    }
                    if(cArray [pos] != cIndex[j]) {
                        res = false;
                        break;
                    }
                    if( pos < cArray.length) {
                        pos++;
                   } 
                }
                if(res == true) {
                    index = pos-cIndex.length;
                    return index;
                }
            }
            return -1;
        }
        catch(Exception e) {
        	e.printStackTrace();
            System.out.println("byteArrayIndex: "+e);
            return -1;
        }
    }
	/**
	 * Same search as byteArrayIndex, but it starts at iArrayStart, compares each byte with a char
	 * of strIndex, and gives the position relative to iArrayStart. Example: bytes "xxAB", strIndex
	 * "AB" and start 1 match at i=2, pos ends at 4, and 4-2-1 gives 1. The length check compares
	 * against the whole array, not the part after the start.
	 */
	public int getByteArrayIndex(byte[] cArray, String strIndex, int iArrayStart) {
        int index=0, i, j, pos;
        boolean res;

        try {
            // illegal parameter result -1
            if((cArray == null) || (strIndex == null)) {
                return -1;
            }

            // check str size
            if(strIndex.length() > cArray.length) {
                return -1;
            }

            // search string
            for(i = iArrayStart; i < cArray.length; i++) {
                pos = i;
                res = true;
                for(j = 0; j < strIndex.length(); j++) {
                    if( pos == cArray.length ){
                        res = false;
                        break;
                    }
                    if(cArray [pos] != strIndex.charAt(j)) {
                        res = false;
                        break;
                    }
                    if( pos < cArray.length) {
                        pos++;
                   } 
                }
                if(res == true) {
                    index = pos - strIndex.length() - iArrayStart;
                    return index;
                }
            }
            return -1;
        }
        catch(Exception e) {
        	e.printStackTrace();
            System.out.println("byteArrayIndex: "+e);
            return -1;
        }
    }
	/**
	 * Takes the text after the first occurrence of item up to the next CRLF and trims it. Example:
	 * "Content-Length: 1234\r\n" with item "Content-Length:" gives "1234". If no CRLF follows,
	 * substring(0,-1) throws a StringIndexOutOfBoundsException, which callers catch.
	 */
	public String getHeaderValue(String header, String item) {
		String value = header;
		int i = value.indexOf(item);
		value = value.substring(i+item.length());
		i = value.indexOf("\r\n");
		value = value.substring(0,i);
		return value.trim();
	}
	/*
	 * Method: createSocketChannel 
	 * Use: Create a new system socket
	 */
	public SocketChannel createSocketChannel(String strClientHost, String strClientPort, boolean bBlock )
						 throws IOException {
		// A non-numeric port throws NumberFormatException here; it is not an IOException, so it
		// leaves the method instead of being retried.
		int clientPort = Integer.parseInt(strClientPort);
		// SocketChannel
		SocketChannel sChannel = null;
		boolean bConnected = false ;
		// Only failed connects are retried, every 10 seconds with no limit, so the caller stays
		// blocked while the host is unreachable.
		while(!bConnected) {
			try {
				sChannel = SocketChannel.open(new InetSocketAddress(strClientHost, clientPort));
				bConnected = true;
				// The channel is switched to non-blocking only after the connection is made, so
				// connecting itself always blocks.
				if (!bBlock) {
					sChannel.configureBlocking(false);
				}
				return sChannel;
			}
			catch(IOException ie) {
				System.out.println("connect fail sleep 10 sec");
			}			
			sleep(10000);
		}
		return null;
	}
	/**
	 * Looks up the exact "WxH" text in the table and returns the size at the same row and column;
	 * the first match wins where rows repeat. Example: 640x480 gives 122880. Sizes not in the
	 * table fall back to width bands, so 800x600 lands in the 704 to 1024 band and gets 307200.
	 */
	public int getBufferSuggestSize(int nWidth, int nHeight) {
		String strsize = nWidth+"x"+nHeight;
		int bufferSize[][] =    {{122880, 40960, 16384, 16384},
								 {512000, 128000, 46080, 46080},
								 {133120, 46080, 20480, 20480},
								 {158720, 53248, 20480, 20480},
								 {158720, 53248, 20480, 20480},
								 {307200, 107520, 40960, 40960}};
		String Size[][] = {{"640x480","320x240","160x120","80x60"},
						   {"1280x1024","640x512","320x256","160x128"},
						   {"704x480","352x240","176x120","88x60"},
						   {"704x576","352x288","176x144","88x72"},
						   {"704x576","352x288","176x144","88x72"},
						   {"1024x768","512x384","256x192","128x96"}};
		for(int i=0 ; i < Size.length; i++ ) {
			for(int j=0; j < Size[i].length; j++) {
				if(strsize.compareTo(Size[i][j])==0) return bufferSize[i][j];
			}
		}
		if (nWidth > 1280) {
			return 1024000;
		}
		else if (nWidth > 1024 && nWidth <= 1280) {
			return 512000;
		}
		else if (nWidth > 704 && nWidth <= 1024) {
			return 307200;
		}
		else if (nWidth > 640 && nWidth <= 704) {
			return 158720;
		}
		else if (nWidth > 352 && nWidth <= 640) {
			return 128000;
		}
		else return 122880;
	}
	public String getDefalutSavePath(String strDefaultDir, Object cParent) {
		String strLocalPath;
		String strCallJS;
		String strUserHome = System.getProperty("user.home");
		String strPathsep = System.getProperty("file.separator");
		// The default folder is user.home/My Documents/strDefaultDir, built with the platform
		// separator.
		strLocalPath = strUserHome + strPathsep +"My Documents"+ strPathsep +strDefaultDir;
		
		// read the saved path from the browser cookie
		String []strParamList  = new String[1];
		strParamList[0] = "savePath";
		strCallJS = callJavaScriptAPI("readCookie",strParamList,cParent);
		// Null, empty and the literal text "null" all count as no saved path.
		if (strCallJS != null && strCallJS.length() != 0 && !strCallJS.equals("null")) {
			strLocalPath = strCallJS;
		}
		// checkPath creates the folder if missing. If neither the cookie path nor the default can
		// be used, the home directory itself is returned without a further check.
		if (!checkPath(strLocalPath)) {
			strLocalPath = strUserHome + strPathsep +"My Documents"+ strPathsep +strDefaultDir;
			if (!checkPath(strLocalPath)) {
				strLocalPath = strUserHome;
			}
		}
		return strLocalPath;
	}
	// call a JavaScript function of the page hosting the applet
	public String callJavaScriptAPI(String sFunctionName, String[] sParameter, Object cParent)  
										throws java.lang.OutOfMemoryError
	{
		JSObject cJSobj ;
		Object cObj;
		String strResult="";
		
		if(sFunctionName == null) {
			System.out.println("Record.java: callJavaScriptAPI: sFunctionName can't be null.");
			return null;
		}
		
		try {
			// The cast requires cParent to be a JApplet; a ClassCastException is a
			// RuntimeException and ends in the null return below.
			cJSobj = JSObject.getWindow( (JApplet)cParent );
			if( cJSobj == null) {
				System.out.println("Record.java: callJavaScriptAPI: cJSobj = null");
				return null;
			}
			// The result is turned into text with toString; a null result gives null.
			cObj = cJSobj.call(sFunctionName, sParameter);
			if(cObj == null) {
				return null;
			}
			strResult = cObj.toString();
			return strResult;
		}
		catch (netscape.javascript.JSException e) {
			System.out.println("Record.java: callJavaScriptAPI: "+e);
			return null;
		}
		catch (java.lang.RuntimeException e) {
			System.out.println("Record.java: callJavaScriptAPI: "+e);
			return null;
		}
	}
	
	/**
	 * Public method - Build a dialog to display a alert message 
	 * @input  strMessage [IN] the message to be displayed in the dialog
	 */
	public void showDialog(String strMessage)
	{
		// The dialog is modal with no parent frame, so the calling thread waits until it is
		// closed.
		JOptionPane.showMessageDialog(null, strMessage, "Warning", JOptionPane.WARNING_MESSAGE);
	}
	
	/*
	 * Method: intToByteArray  
	 * Use: Convert a integer value to byte array
	 */
	public static byte[] intToByteArray(int value, boolean litten_Endian) {
	    // Splits the int into four bytes. Example: 0x12345678 gives {0x78,0x56,0x34,0x12} when
	    // little-endian and {0x12,0x34,0x56,0x78} otherwise; >>> 24 takes the top byte without
	    // sign fill.
	    if (litten_Endian == true) {
	        return new byte[] {
	            (byte)(value & 0xff),
	            (byte)((value >> 8) & 0xff),
	            (byte)((value >> 16) & 0xff),
	            (byte)(value >>> 24)};
	    } else {
	        return new byte[] {
	            (byte)(value >>> 24),
	            (byte)((value >> 16) & 0xff),
	            (byte)((value >> 8) & 0xff),
	            (byte)(value & 0xff)};
        }
	}
	
	/**
	 * Public Method - sleep for wait response only 
	 * @param msec (Sleep time)
	 */
	public void sleep( int msec ) { 
		try {
			// An interruption ends the sleep early and is only logged; the thread's interrupted
			// status is not set again.
			Thread.sleep( msec );
		} 
		catch( InterruptedException e ) {
			System.err.println("nonsafeSleep: interrupted error");
		}
	}
	/**
	 * Public method - Creat folder 
	 * @param String path name (folder name)
	 * @return boolean, success if true, otherwise if fail
	 */
	public boolean checkPath(String strPath) {
		// Returns true for an existing directory or one that mkdirs creates with its parents. If
		// the path exists as a plain file or cannot be created, it returns false.
		File cFile = new File(strPath);
        if(cFile.exists() && cFile.isDirectory()) {
            return true;
        }
        else if(cFile.mkdirs()){
            return true;
        }
       	else {
       		System.out.println("CheckPath: "+"folder create fail.");
       	}
        return false;
	}
}
