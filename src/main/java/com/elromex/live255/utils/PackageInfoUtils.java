/*
 * Reads the running app's own package info through the global AppContext: its version name and
 * whether the debuggable flag is set.
 */
package com.elromex.live255.utils;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.elromex.live255.service.AppContext;

public class PackageInfoUtils {

    public static String appVersionName() {
        String vers = "";
        try {
            PackageManager pm = AppContext.getContext().getPackageManager();
            PackageInfo pi = pm.getPackageInfo(AppContext.getContext().getPackageName(), 0);
            // If the package lookup fails, the initial "" is returned.
            vers = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return vers;
    }
    
    public static boolean debuggable(){
        boolean ret = false;
        try {
            PackageManager pm = AppContext.getContext().getPackageManager();
            PackageInfo pi = pm.getPackageInfo(AppContext.getContext().getPackageName(), 0);
            ApplicationInfo appi = pi.applicationInfo;
            // Tests the FLAG_DEBUGGABLE bit of the application flags, and stays false if the
            // lookup fails.
            ret = (appi.flags&ApplicationInfo.FLAG_DEBUGGABLE)>0;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return ret;
    }
}
