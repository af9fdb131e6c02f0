// Stand-in for the Crashlytics SDK, com.crashlytics.android, which no registry serves. Not the real library.
package com.crashlytics.android;

/**
 * Stand-in for part of the Crashlytics SDK (com.crashlytics.android), which no registry serves:
 * a kit event; c is what it carries (read by u).
 */
final class aT {
    Object c;
}
