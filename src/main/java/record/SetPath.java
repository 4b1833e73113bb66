package record;

import javax.swing.JFileChooser;
import javax.swing.JFrame;

public class SetPath extends RecordBaseObject {
	
	public String       productID;
	public String 		localpath;
	public Object 		cParent; 	//JApplet
	private JFileChooser cFC;
	
	/* ======================== Public Method ======================== */
	
	/*
	 * Public method - SetPath
	 * Constructor 
	 * @param  strPath [IN] the default local path
	 * @param  Caller [in] window component
	 * @param  strProductID [in] product id used for the default folder name
	 */
	public SetPath(String strPath, Object Caller, String strProductID) {
		cParent = Caller;
		productID = strProductID;	
		clientPath = getLocalPath();
		localpath = clientPath;		
    }
  
	/*
	 * Public method - createAndSetPath
	 * Purpose: let the user choose a folder and pass it to snapshot and recording
	 */
	public void createAndSetPath(Snapshot anObjSnapShot, Recording anObjRecording) {
		try {
			cFC = new JFileChooser(localpath);
			// JFileChooser
			cFC.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			int iReturnValue = cFC.showOpenDialog(new JFrame()); 

			if (iReturnValue == JFileChooser.APPROVE_OPTION) { 
				clientPath = cFC.getSelectedFile().getPath();
				// Using Javascript To Save Path
				String []strParamList  = new String[1];
				strParamList[0] = clientPath;
				callJavaScriptAPI("savePath_java",strParamList,cParent);
			} 

			localpath = clientPath;

			anObjSnapShot.setRecordPath(localpath);
			anObjRecording.setRecordPath(localpath);

		}
		catch(java.lang.OutOfMemoryError e) {
		    System.out.println("SetLocalPathThread: "+e);
		    this.showDialog("No enough memory for setting local path. Please restart the browser.");
		}
		catch(Exception e) {
			System.out.println("setPath: "+e);	
		}
	}
	
	public String getLocalPath() {
		String strLocalPath;		
  		String strUserHome = System.getProperty("user.home");
  		String strPathsep = System.getProperty("file.separator");
  		strLocalPath = strUserHome + strPathsep +"My Documents"+ strPathsep +productID;
  		
  		String strCallJS = callJavaScriptAPI("readCookie",new String[]{"savePath"},cParent);
  		
		if (strCallJS != null && strCallJS.length() != 0 && !strCallJS.equals("null")) {
			strLocalPath = strCallJS;
		}
		if (!checkPath(strLocalPath)){
			strLocalPath = strUserHome + strPathsep +"My Documents"+ strPathsep +productID;
			if (!checkPath(strLocalPath)) {
				strLocalPath = strUserHome;
			}
		}
		return strLocalPath;
	}
}
