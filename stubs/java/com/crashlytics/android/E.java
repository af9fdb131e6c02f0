// Stand-in for the Crashlytics SDK, com.crashlytics.android, which no registry serves. Not the real library.
package com.crashlytics.android;

/**
 * Stand-in for part of the Crashlytics SDK (com.crashlytics.android), which no registry serves:
 * an answer to a kit event (u implements it).
 */
interface E {
    Object a(aT event);
}
