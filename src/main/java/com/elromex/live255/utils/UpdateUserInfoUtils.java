/*
 * Decides whether stored user data needs migrating by comparing the app version saved in user
 * preferences with the running app's version name. update picks a migration step from that
 * comparison, saves the current version unless the result is failure, and then reports the result
 * to an optional delegate.
 */
package com.elromex.live255.utils;

import android.text.TextUtils;
import android.util.Log;

import com.elromex.live255.preference.UserPreference;
import com.elromex.live255.service.AppContext;

public class UpdateUserInfoUtils {
    static final String TAG = UpdateUserInfoUtils.class.getSimpleName();
    
    public enum UpdateUserUnfoResult {
        kUpdateUserUnfoResult_failure,
        kUpdateUserUnfoResult_success,
        kUpdateUserUnfoResult_noUpdate
    }
    
    public interface UpdateUserInfoDelegate {
        void updateUpdateUserInfoResult(UpdateUserUnfoResult result);
    }
    
    /**
     * Compares the strings exactly, so any difference, older or newer, or a missing stored version
     * counts as old; unlike update, this check does not order versions.
     */
    public static boolean isOldVersion() {
        String oldversion = UserPreference.getYuncaiVersion(AppContext.getContext());
        String currentVersion = PackageInfoUtils.appVersionName();
        
        if (TextUtils.isEmpty(oldversion) || oldversion.compareTo(currentVersion) != 0) {
            return true;
        }
        
        return false;
    }
    
    public static void update(UpdateUserInfoDelegate delegate) {
        String oldversion = UserPreference.getYuncaiVersion(AppContext.getContext());
        String currentVersion = PackageInfoUtils.appVersionName();
        
        Log.v(TAG, "update from version " + ((oldversion != null) ? oldversion:"1_x_x_or_2_x_x") + " to version " + currentVersion);
        
        UpdateUserUnfoResult result = UpdateUserUnfoResult.kUpdateUserUnfoResult_noUpdate;
        
        // A null or empty stored version takes the branch for installs that never saved a version,
        // and that branch always counts as success.
        if (!TextUtils.isEmpty(oldversion)) {
            // Versions are compared numerically, part by part. Only a stored version that
            // sorts before the current one triggers the migration.
            if (NewVersionUtils.compareVersions(oldversion, currentVersion) < 0) {
                updateFromVersion_3_x_x_To_Version_3_x_x(oldversion, currentVersion);
                
                result = UpdateUserUnfoResult.kUpdateUserUnfoResult_success;
            } else {
                // A stored version equal to or newer than the current one yields failure, so the
                // saved version is left as it was.
                result = UpdateUserUnfoResult.kUpdateUserUnfoResult_failure;
            }
        } else {
            updateFromVersion_2_x_x_or_1_x_x_To_Version_3_x_x(oldversion, currentVersion);
            
            result = UpdateUserUnfoResult.kUpdateUserUnfoResult_success;
        }
        
        // After saving, the next check finds both strings equal and isOldVersion returns false.
        if (result != UpdateUserUnfoResult.kUpdateUserUnfoResult_failure) {
            UserPreference.saveYuncaiVersion(AppContext.getContext(), currentVersion);
        }
        
        // The delegate is called synchronously on the caller's thread before update returns.
        if (delegate != null) {
            delegate.updateUpdateUserInfoResult(result);
        }
    }
    
    public static void updateFromVersion_2_x_x_or_1_x_x_To_Version_3_x_x(String version_2_x_x_or_1_x_x, String version_3_x_X) {
        
    }
    
    public static void updateFromVersion_3_x_x_To_Version_3_x_x(String version_3_x_x, String version_3_x_X) {
        
    }
}
