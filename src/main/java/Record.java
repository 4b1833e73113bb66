/*
 * Applet that ties a camera recorder together. init reads the page parameters and builds a
 * SetPath, a Snapshot and a Recording that share the same host, port, folder and image size. It
 * then starts two threads on this same Runnable: one runs the recording loop and the other waits
 * on the goSetPath condition. Page calls are forwarded to those objects. SelectDirectory signals
 * the condition, so a fresh thread shows the folder chooser and then passes the chosen folder to
 * the Snapshot and the Recording.
 */
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.JApplet;

import record.Recording;
import record.SetPath;
import record.Snapshot;

public class Record extends JApplet implements Runnable {
    private SetPath        objPath;
    private Snapshot       objSnapShot;
    private Recording      objRecording;
    /**
     * All three threads run this object; run dispatches on which of these fields holds the current
     * thread.
     */
    private Thread         trdRecord, trdWaitSetPath, trdSetPath;

    //Parameter
    public String strLocalPath;
    private String strHost;
    private String strPort;
    private String strClientPath;
    private String productID;        
    private int    imageHeight;
    private int    imageWidth;
    private String strPageContext;
    

    private Lock        lock;
    private Condition   goSetPath;

    /**
     * Replaced in setClientParam, which falls back to this same value for unknown formats.
     */
    private String strAudioFormat="pcm";

    public void init() {
    	System.out.println("recording start");
        setClientParam();

        // The lock and condition must exist before trdWaitSetPath starts, because mainThread
        // awaits on them at once.
        lock        = new ReentrantLock();
        goSetPath   = lock.newCondition();

        objPath = new SetPath(strLocalPath, this, productID);
        strClientPath = objPath.clientPath;
        trdWaitSetPath = new Thread(this);
        trdWaitSetPath.start();
        
        // Both receive the folder resolved by SetPath; a later folder choice reaches them through
        // their setRecordPath methods.
        objSnapShot    = new Snapshot(strHost, strPort, strClientPath, strPageContext, imageWidth, imageHeight);     
        objRecording   = new Recording(strHost, strPort, strClientPath, strPageContext, imageWidth, imageHeight, this, strAudioFormat);
        trdRecord      = new Thread(this);
        trdRecord.start();
    }

    public void start() {}

    public void run() {
        Thread thisThread = Thread.currentThread();
        if (thisThread == trdRecord) {
            objRecording.recordingThread();
        } else if (thisThread == trdWaitSetPath) {
            mainThread();
        } else if (thisThread == trdSetPath) {
            objPath.createAndSetPath(objSnapShot,objRecording);
        }
    }
    
    /**
     * Each signal wakes the await and starts a new trdSetPath, so the folder dialog runs on its
     * own thread while this loop goes back to waiting. Any exception ends the loop for good.
     */
    public void mainThread() 	{
        try {
            while(true) {
                lock.lock();
                goSetPath.await();
                trdSetPath = new Thread(this);
                trdSetPath.start();
            }
        } catch (Exception e)  {
        	System.out.println("mainThread setPath: "+e);
        }
    }

    public void destroy() {}
    
    public void sleep(int millsec) { 
    	try {
    		Thread.sleep(millsec);
    	} 
    	catch(InterruptedException e) {
    		System.err.println("nonsafeSleep: interrupted error");
    	}
    }
    
    public void stop() {
    	objRecording.stopWriteAvi();
    	objRecording.destoryThread();
    }
    public void snapshot() {
    	objSnapShot.getSnapshot();
    }
    /**
     * Puts the folder found during init back into objPath before signalling. A signal sent while
     * mainThread is not waiting wakes no thread.
     */
    public void SelectDirectory(String arg1) {
    	objPath.clientPath = strClientPath;
    	lock.lock();
    	goSetPath.signal();
    	lock.unlock();
    }
    public void StopRecordStreamIn() {
    	objRecording.stopWriteAvi();
    }
    public void RecordStreamIn() {
    	objRecording.startWriteAVI();
    }

    /**
     * The audio format stays as given only if it contains msadpcm or mulaw, otherwise it becomes
     * pcm. A missing port falls back to the code base port, or to 80 when getPort reports none
     * (-1). A missing or non-numeric imageHeight or imageWidth makes parseInt throw, which aborts
     * init.
     */
    private void setClientParam() {
        //Host  Address
        strHost     = getParameter("RemoteHost");
        strPort = getParameter("RemotePort");
        strAudioFormat = getParameter("AudioFormat");
        if (strAudioFormat == "" || strAudioFormat == null 
        		|| (strAudioFormat.indexOf("msadpcm") == -1
        		&& strAudioFormat.indexOf("mulaw") == -1)) { 
        	strAudioFormat = "pcm";
        }
        //HTTP port
        if(strPort == null || strPort.length() == 0) {
            int port = this.getCodeBase().getPort();
            if(port <= 0) {
                strPort = "80";
            }
            else {
                strPort = String.valueOf(port);
            }    
        }
        // Host
        if(strHost == null || strHost.length() == 0) {
            strHost = this.getCodeBase().getHost();
        }          
        productID = getParameter("productID");
        strPageContext = getParameter("pageContext");
        imageHeight = Integer.parseInt(getParameter("imageHeight"));
        imageWidth = Integer.parseInt(getParameter("imageWidth"));
        
    }
    /**
     * Reflects the folder last set by createAndSetPath or SelectDirectory.
     */
    public String StoringPath() {
		return objPath.clientPath;
    }
}
