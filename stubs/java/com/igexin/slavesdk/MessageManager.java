// Stand-in for the Gexin (Getui) push SDK, com.igexin.slavesdk, which no registry serves. Not the real library.
package com.igexin.slavesdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.UUID;

/**
 * Stand-in for the Gexin (Getui) push SDK's com.igexin.slavesdk.MessageManager, which no registry
 * serves. No push service runs and nothing leaves the device. initialize(Context) does what the
 * service does first: it hands the app its push client id, a broadcast to the app's own package
 * with action "com.igexin.sdk.action." + the manifest meta-data PUSH_APPID and extras
 * action=10002, clientid=<id>. The id is fixed per package (32 hex digits). Without PUSH_APPID
 * nothing is sent.
 */
public class MessageManager {
    private static final int ACTION_GET_CLIENTID = 10002;

    private static MessageManager sInstance;

    public static synchronized MessageManager getInstance() {
        if (sInstance == null) {
            sInstance = new MessageManager();
        }
        return sInstance;
    }

    public void initialize(Context context) {
        String packageName = context.getPackageName();
        Bundle metaData;
        try {
            metaData = context.getPackageManager()
                    .getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        Object appId = metaData == null ? null : metaData.get("PUSH_APPID");
        if (appId == null) {
            return;
        }
        // The id here depends only on the package name, so it is the same on every run and device;
        // the real push service assigns it.
        String clientId = UUID.nameUUIDFromBytes(packageName.getBytes()).toString().replace("-", "");
        Intent intent = new Intent("com.igexin.sdk.action." + appId);
        intent.setPackage(packageName);
        intent.putExtra("action", ACTION_GET_CLIENTID);
        intent.putExtra("clientid", clientId);
        context.sendBroadcast(intent);
    }
}
