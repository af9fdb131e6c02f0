/*
 * Picks the app's storage root once and caches it for the rest of the process.
 */
package com.elromex.live255.utils;

import android.content.Context;
import android.os.Environment;

public class StorageUtils {
	
	private static String sRootDirectory = null;
	
	public synchronized static String getRootDirectory(Context context) {
		
		// Once set, the cached path is returned for any context, even if storage is later mounted
		// or unmounted.
		if (sRootDirectory != null) {
			
			return sRootDirectory;
			
		} else {
		
			String dir;
			
			// Mounted external storage gives <external>/Android/data/<package>; otherwise the
			// internal files directory is used.
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				dir = Environment.getExternalStorageDirectory().toString() + "/Android/data/" + context.getPackageName();
			} else {
				dir = context.getFilesDir().toString();
			}
			sRootDirectory = dir;
			return sRootDirectory;
		}
	}
}
