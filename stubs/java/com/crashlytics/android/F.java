// Stand-in for the Crashlytics SDK, com.crashlytics.android, which no registry serves. Not the real library.
package com.crashlytics.android;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Stand-in for part of the Crashlytics SDK (com.crashlytics.android), which no registry serves:
 * its crash controller (used by B, O, X, Z). Does nothing.
 */
final class F {
    final AtomicBoolean m = new AtomicBoolean();

    void e() {
    }

    void a(Object report) {
    }

    static Object access$4300(F controller, n kind) {
        return null;
    }

    static void access$4100(F controller, Date date, Thread thread, Throwable throwable) {
    }

    static void access$4500(F controller, Date date, Thread thread, Throwable throwable) {
    }
}
