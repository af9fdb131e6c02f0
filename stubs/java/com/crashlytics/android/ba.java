// Stand-in for the Crashlytics SDK, com.crashlytics.android, which no registry serves. Not the real library.
package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for part of the Crashlytics SDK (com.crashlytics.android), which no registry serves:
 * its log (B calls b).
 */
final class ba {
    static void b(String message, Throwable throwable) {
        Log.e("Crashlytics", message, throwable);
    }
}
