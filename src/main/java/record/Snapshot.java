/*
 * Takes one JPEG from the camera: it sends a GET for /image/jpeg.cgi?profileid=3 over a blocking
 * channel and reads into a buffer sized by getBufferSuggestSize. Once the blank line ending the
 * header is seen, it reads Content-Length, the optional x-width and x-height, and Date with
 * x-tz-minuteswest. These grow the buffer, update the stored image size and build a timestamp file
 * name. Reading continues until the whole body is present. The body is then shown in a JFrame
 * through Snapobject and written to clientPath as <timestamp>.jpg. setRecordPath changes the
 * target folder for later snapshots.
 */
package record;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JFrame;

public class Snapshot extends RecordBaseObject {
	/** component that paints the snapshot image **/
	public class Snapobject extends JComponent {
	      /**
	       * Drawn unscaled at the top left corner; setJFrameSize sizes the window around it.
	       */
	      Image snapimage;
	      public Snapobject(Image inimage)  {
	            this.snapimage = inimage;
	      }
	      public void paint(Graphics graphics) {
	            graphics.drawImage(this.snapimage, 0, 0, this);
	      }
	}

	private   int             port;
	private   SocketChannel   jpegChannel;
	private   JFrame 		  frame;   //JFrame
	private   Image 		  image;
	private   String 		  date = "";
	/**
	 * Zero until the header is parsed; the read loop keeps reading while it is zero.
	 */
	private   int             ContentLength;
	private   File			  cFile;
	private   FileOutputStream out;
	private   Container 	  content;
	private   int 			  minuteswest;
	/**
	 * -1 means the last reply gave no usable x-width or x-height header.
	 */
	private   int			  xWidth;
    private   int			  xHeight;
	public Snapshot(String strHost, String strPort, String strPath, String strHTTP,
					int iWidth, int iHeight ) {
		clienthost = strHost;
		clientPort = strPort;
		clientPath = strPath;
		clientHTTPAuthorization = strHTTP;
		imageHeight = iHeight;
		imageWidth  = iWidth;
		minuteswest = 0; 
		xWidth = xHeight = -1; 
	}
	/**
	 * Called by SetPath after a folder is chosen; the next snapshot is saved there.
	 */
	public void setRecordPath(String strPath) {
		clientPath = strPath;
		System.out.println("snapshot setPath="+clientPath);
	}
		
	/* ======================== Public Method ======================== */
	/*
	 * Public method - getSnapshop
	 */
	public void getSnapshot() {
		// Runs the network and file work with this code's own permissions, even when the call
		// comes from page script.
		AccessController.doPrivileged( new PrivilegedAction() { 
		public Object run() { 
			try  {
				ContentLength = 0;
				port     = Integer.parseInt(clientPort);
				// GET Jpeg CGI
				jpegChannel = sendHTTPGetRequestByChannel("/image/jpeg.cgi?profileid=3",clientHTTPAuthorization, true);
				// createSocketChannel retries connecting by itself, so null here comes from a
				// failure while writing the request; the request is resent every 500 ms.
				while (jpegChannel == null) {
					System.out.println("Wait for streaming jpeg, wait 500ms");
					Thread.sleep(500);
					jpegChannel = sendHTTPGetRequestByChannel("/image/jpeg.cgi?profileid=3",clientHTTPAuthorization, true);
				}

				byte	rchunk[]; // streaming buffer
		        byte    cchunk[] = new byte[10240];						//Read Buffer
		        int     iEnd=-1,index=0, iServerResponse = 0;
		        String  hmsg="",now="";
		        
			    // Example: a 640x480 image gives a 122880-byte buffer for header plus body.
			    rchunk = new byte[getBufferSuggestSize(imageWidth,imageHeight)];
				boolean bStartRead = true;
				ByteBuffer bb = ByteBuffer.allocate(cchunk.length);
				while(true) {   
					// Until the header end is found, the latest read chunk is searched for CRLF
					// CRLF. On the first pass cchunk is still all zeros, so the result is -1 and a
					// read happens first.
					if (bStartRead == true){
						//first time read header
						iEnd = byteArrayIndex(cchunk, "\r\n\r\n".getBytes());   
					}
					if (iEnd!=-1 && bStartRead == true ){  //End of header
						iServerResponse = iEnd;
						bStartRead = false;
						// The whole buffer is decoded as text so that the header lookups below can
						// search it.
						hmsg = new String(rchunk);  
						
						//Get Content Length
						String strContentLength = getHeaderValue(hmsg, "Content-Length:");		        	
		            	// A missing or non-numeric length throws to the outer catch, and that
		            	// snapshot is dropped.
		            	ContentLength = Integer.parseInt(strContentLength);
		            	
		            	try {
			        		//Get size Parameter
			            	String strXWidth = getHeaderValue(hmsg, "x-width:");		        	
					    	String strXHeight = getHeaderValue(hmsg, "x-height:");		        	
		            		xWidth = Integer.parseInt(strXWidth); xHeight = Integer.parseInt(strXHeight);
				    	}
				    	catch(Exception e)  {
				         	System.out.println("Query size parameter fail, using default date value. Exception:"+e);
				         	xWidth = -1; xHeight = -1;
				        }
		        		if (xHeight != -1) {
		        			// When the camera's frame is larger than the configured one, the
		        			// buffer grows and keeps the bytes already read. Example: configured
		        			// 640x480 and header 1280x1024 give a new size of 512000.
		        			if (xWidth*xHeight > imageHeight*imageWidth) {
		        				int buffsize = getBufferSuggestSize(xWidth,xHeight);
						    	rchunk = Arrays.copyOf(rchunk, buffsize);
					        	System.out.println("bufferSize:"+buffsize+"  xHeight:"+xHeight);
						    }
		        			if (xWidth != imageWidth) {
		        				imageWidth = xWidth;
		        			}
		        			if (xHeight != imageHeight) {
		        				imageHeight = xHeight;
		        			}
		        		}     
		        		try {
			        		//Get Date Parameter
			            	date = getHeaderValue(hmsg, "Date:");		        	
			            	String strMinuteswest = getHeaderValue(hmsg, "x-tz-minuteswest:");
			            	minuteswest = Integer.parseInt(strMinuteswest);
	
							// Convert the camera's date to local time for the file name
					        Locale locale = new Locale("en");
							SimpleDateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", locale);
							Date utlDate = df.parse(date);
							Calendar newDt = Calendar.getInstance();
							// The parsed date is shifted by -minuteswest minutes and minus the
							// local raw offset; formatting in the local zone then adds that offset
							// back. Outside daylight saving, 12:00:00 GMT with minuteswest 60 thus
							// gives a name with 110000.
							int tzoffset = ( 0- minuteswest) * 60 * 1000 + (0 - newDt.getTimeZone().getRawOffset());
							newDt.setTime(utlDate);
							newDt.add(Calendar.MILLISECOND, tzoffset);
							utlDate = newDt.getTime();
							
							SimpleDateFormat sdfOutput = new SimpleDateFormat("yyyyMMdd_HHmmss");
							now = sdfOutput.format(utlDate);
			        	}
				    	catch(Exception e)  {
				         	System.out.println("Query date parameter fail, using default date value. Exception:"+e);
							Date inTime = new Date();
							// The local clock with milliseconds is used when the camera's date
							// cannot be read.
							SimpleDateFormat sdfOutput = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS");
							now = sdfOutput.format(inTime);
				        }
					}
					
					int iRead = jpegChannel.read(bb);
					// -1 means the server closed the connection before the full body arrived.
					if (iRead == -1) {
						jpegChannel.close();
						throw new IOException("Snapshot connection closed after "+index+" bytes");
					}
					if(iRead>0) {
						// The buffer's backing store has the length of cchunk, so get fills it
						// completely; only the first iRead bytes are copied on.
						bb.rewind();
						bb.get(cchunk);
						// Prevents arraycopy from writing past the end of rchunk.
						if (iRead > rchunk.length - index) {
							throw new IOException("Snapshot data exceeds buffer size: "+(index+iRead)+" > "+rchunk.length);
						}
						System.arraycopy(cchunk,0,rchunk,index,iRead); 
						index+=iRead;
					}
					bb.clear();
					
					// Body bytes are what follows the header and its four-byte terminator.
					// Example: iEnd 200 and ContentLength 50000 keep the loop going until index
					// reaches 50204.
					if (index - iEnd - 4 < ContentLength || ContentLength == 0 ){
						continue;
					}
					// move the image data behind the header to the buffer start
					System.arraycopy(rchunk,iEnd+4,rchunk,0,index-iEnd-4);
					break;
				}
				
				jpegChannel.close();

				int bufferSize = index-iEnd-4;
				image = Toolkit.getDefaultToolkit().createImage(rchunk, 0, bufferSize);
				String filePath = clientPath+System.getProperty("file.separator")+now+".jpg";
				
				//Load size of Frame
				frame = new JFrame(filePath);
				content = frame.getContentPane();
				content.setLayout(new BorderLayout());
				content.add(new Snapobject(image), BorderLayout.CENTER);
								
				setJFrameSize(frame);
				frame.setVisible(true);

				// FileOutputStream replaces any file with the same name.
				cFile    = new File(filePath);
		            out      = new FileOutputStream(cFile);
		            out.write(rchunk, 0, bufferSize);
		            out.close();
			} 
			catch (Exception e)  {
				System.out.println("Snapshot Exception: "+ e.getMessage());
				e.printStackTrace();
			} 
			return null; 
		}});
	}
	
	/**
	 * Adds a border allowance per operating system to the image size. Example: on Linux a 640x480
	 * image gives a 651x509 window. Only the exact names "Windows Vista" and "Windows" get their
	 * own values; other Windows names use +16 and +36.
	 */
	public void setJFrameSize(JFrame frame) {
		  String strOSName = System.getProperty("os.name");
		  if (strOSName.indexOf("Linux") != -1 ) {	//linux
				frame.setSize(imageWidth+11, imageHeight+29);
		  }
		  else if (strOSName.indexOf("Windows") != -1 ){	//windows
			  	if (strOSName.compareTo("Windows Vista") == 0) {
					frame.setSize(imageWidth+16, imageHeight+36);
			  	}		
			  	else if (strOSName.compareTo("Windows") == 0){
					frame.setSize(imageWidth+8, imageHeight+34);
			  	}
			  	else {
					frame.setSize(imageWidth+16, imageHeight+36);
			  	}
		  }
		  else if (strOSName.indexOf("Mac OS") != -1) {  //Mac
			  	frame.setSize(imageWidth+2, imageHeight+24); 
		  }
		  else {
			  	frame.setSize(imageWidth+9, imageHeight+29); 
		  }
	}

}
