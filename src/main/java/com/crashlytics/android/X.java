/*
 * Holds a date, a thread and a throwable, and when called passes them with its F to F.access$4100,
 * returning null.
 */
package com.crashlytics.android;

import java.util.Date;
import java.util.concurrent.Callable;

final class X
	implements Callable
{

	private F d;
	private Date a;
	private Thread b;
	private Throwable c;

	X(F crashlyticscontroller, Date date1, Thread thread1, Throwable throwable1)
	{
		d = crashlyticscontroller;
		a = date1;
		b = thread1;
		c = throwable1;
	}

	@Override
	public final Object call()
		throws Exception
	{
		F.access$4100(d, a, b, c);
		return null;
	}
}
