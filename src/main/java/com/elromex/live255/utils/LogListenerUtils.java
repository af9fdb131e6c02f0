/*
 * In debuggable builds, copies logcat entries at warning level and above into a text file in the
 * external Download folder, prefixing each non-empty line with a timestamp. launchLogListener runs
 * the shared instance's run method on a new thread, and stopLogListener sets a flag that is
 * checked before each read. When run ends it closes the file and clears the instance, so the next
 * launch starts a new, emptied file.
 */
package com.elromex.live255.utils;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class LogListenerUtils implements Runnable {
	
	static final String TAG = "LogListenerUtils";
	
	private boolean mInterrupt = false;
	
	private static final String logFilePath = Environment.getExternalStorageDirectory().getPath() + "/Download/yuncai.log.txt";
	
	RandomAccessFile mRandomAF;
	
    public static void launchLogListener() {
    	if (PackageInfoUtils.debuggable()) {
    		new Thread(LogListenerUtils.instance()).start();   
    	}
    }
    
    public static void stopLogListener() {
    	if (PackageInfoUtils.debuggable() && mInstance != null) {
    		mInstance.setInterruptFlag(true);
    	}
    }
    
    private void setInterruptFlag(boolean value) {
		mInterrupt = value;
	}
    
    private static LogListenerUtils mInstance = null;
    
    private synchronized static LogListenerUtils instance() {
    	if (mInstance == null) {
    		mInstance = new LogListenerUtils();
    		// An existing file is deleted and then recreated by the "rw" open, so each new
    		// instance starts from an empty file. A single zero byte is written to it first.
    		try {
	    		File file = new File(logFilePath);
	    		if (!file.exists()) {
	    			file.createNewFile();
	    		} else {
	    			file.delete();
	    		}
	    		mInstance.mRandomAF = new RandomAccessFile(file, "rw");
	    		mInstance.mRandomAF.write(0);
    		} catch (Exception e) {
    			Log.v(TAG, "create log file failure");
    		}
    	}
    	return mInstance;
    }

	@Override
	public void run() {
		try {
        	ArrayList<String> cmdLine = new ArrayList<String>();
            cmdLine.add("logcat");
            // Each option and each option value is passed as a separate argv element.
            cmdLine.add("-v");
            cmdLine.add("long");
            // -d dumps the current buffer and exits, so readLine reaches null and the loop ends
            // even without stopLogListener. -s with *:W keeps only warning level and above for all
            // tags, and -v long selects the multi-line format.
            cmdLine.add("-d");
            cmdLine.add("-s");
            cmdLine.add("*:W");
            
            Process mLogcatProc = Runtime.getRuntime().exec(cmdLine.toArray(new String[cmdLine.size()]));
            
            BufferedReader reader = new BufferedReader(new InputStreamReader(mLogcatProc.getInputStream()));
            
            String line = null;
            // readLine returns null at end of output, which ends the loop; empty lines are skipped.
            while (!mInterrupt) {
            	line = reader.readLine();
            	if (line == null) {
            		break;
            	}
            	if (!TextUtils.isEmpty(line)) {
        		    SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());    
        		    String date = sDateFormat.format(new java.util.Date());
        		    // The timestamp is joined to the line with no separator, and getBytes uses the
        		    // platform default charset.
        		    line = date + line + '\n';
        		    mRandomAF.write(line.getBytes());
            	}
            }
            mRandomAF.close();
            mInstance = null;
        } catch (Exception e) {
			e.printStackTrace();
		}
	}
}
