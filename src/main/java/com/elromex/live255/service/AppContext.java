package com.elromex.live255.service;

import android.content.Context;

/**
 * Process-wide holder of the application context, for code that has no Context of its own.
 * PlatoApplication sets it first thing in onCreate and clears it in onTerminate; until it is set,
 * getContext() returns null.
 */
public final class AppContext {
	/**
	 * A plain static field: it is null before setContext and after it is cleared, so callers check
	 * for null.
	 */
	private static Context sContext = null;

	private AppContext() {
	}

	public static Context getContext() {
		return sContext;
	}

	public static void setContext(Context context) {
		sContext = context;
	}
}
