// Stand-in for the Crashlytics SDK, com.crashlytics.android, which no registry serves. Not the real library.
package com.crashlytics.android;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for part of the Crashlytics SDK (com.crashlytics.android), which no registry serves:
 * no crash is reported and nothing leaves the device. start(Context) only keeps the one instance.
 * The package-level members exist so that B, O, X, Z and u in src/main compile as they are.
 */
public final class Crashlytics {
    private static Crashlytics sInstance;

    final F h = new F();

    public static synchronized void start(Context context) {
        if (sInstance == null) {
            sInstance = new Crashlytics();
        }
    }

    /** Whether a crash report waits for the user's consent; never here. */
    boolean m() {
        return false;
    }

    static void access$4200(Crashlytics crashlytics, Context context, float delay) {
    }

    static boolean access$4300(Crashlytics crashlytics, Activity activity, Object settings) {
        return true;
    }
}
