/*
 * Checks a server at most once a week for a newer app version and offers the update in a dialog.
 * The last-check time in seconds is stored in GlobalPreference. The current versionName is sent to
 * UniversalAPIClient, and a reply whose "version" compares higher than the installed one hands
 * title, description and download URL to UpdateManagerUtils.
 */
package com.elromex.live255.utils;

import android.app.Activity;
import android.text.TextUtils;

import com.elromex.live255.R;
import com.elromex.live255.api.ResponseHandler;
import com.elromex.live255.api.UniversalAPIClient;
import com.elromex.live255.preference.GlobalPreference;

import org.json.JSONObject;

public class NewVersionUtils {
    
    public static void checkNewVersion(final Activity activity){
        long timeStamp = System.currentTimeMillis()/1000;
        long lastTimeCheckNewVersionTS = GlobalPreference.getLastTimeCheckNewVersionTimeStamp(activity);
        // 7*24*3600 = 604800 seconds, which is one week.
        if(timeStamp - lastTimeCheckNewVersionTS > 7*24*3600){
            // The timestamp is saved before the request, so a failed or unanswered request still
            // suppresses the next check for a week.
            GlobalPreference.saveLastTimeCheckNewVersionTimeStamp(activity, timeStamp);
            final String cVersionNum = PackageInfoUtils.appVersionName();
            UniversalAPIClient.instance().checkNewVersion(cVersionNum,
                    new ResponseHandler() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            if (response != null) {
                                String desc = Json.getString(response, "desc");
                                String version = Json.getString(response, "version");
                                String downloadUrl = Json.getString(response, "download");
                                // Compares the version strings numerically, part by part. For
                                // example, "1.10" sorts above "1.9" and triggers an update.
                                if (!TextUtils.isEmpty(version) && compareVersions(version, cVersionNum) > 0) {
                                    String title = activity.getString(R.string.update_version_title)+" "+version;
                                    UpdateManagerUtils update = new UpdateManagerUtils(activity);
                                    update.checkUpdateInfo(title, desc, downloadUrl);
                                }
                            }
                        }

                        @Override
                        public void onFailure(JSONObject response) {

                        }
                    });
        }
    }

    /**
     * Returns a positive value when a is newer, a negative one when b is newer, and 0 when they
     * are equal. Each dot-separated part is reduced to its leading digits without leading zeros,
     * and a missing part counts as empty. For "1.2.0" against "1.2", the third parts are "" and ""
     * after zero-stripping, so the result is 0. A longer digit string wins outright; equal lengths
     * compare character by character, which matches numeric order without parsing, so huge numbers
     * cannot overflow.
     */
    static int compareVersions(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            String da = i < pa.length ? leadingDigits(pa[i]) : "";
            String db = i < pb.length ? leadingDigits(pb[i]) : "";
            if (da.length() != db.length()) return da.length() - db.length();
            int c = da.compareTo(db);
            if (c != 0) return c;
        }
        return 0;
    }

    private static String leadingDigits(String s) {
        int end = 0;
        while (end < s.length() && s.charAt(end) >= '0' && s.charAt(end) <= '9') end++;
        // For "05rc" this returns "5", and for "0" or "beta" it returns "".
        return s.substring(0, end).replaceFirst("^0+", "");
    }

}
