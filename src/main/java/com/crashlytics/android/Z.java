/*
 * Passes a captured date, thread and throwable to F.access$4500, but only while d.m.get() is
 * false; once it is true, run does nothing.
 */
package com.crashlytics.android;

import java.util.Date;

final class Z
	implements Runnable
{

	private F d;
	private Date a;
	private Thread b;
	private Throwable c;

	Z(F crashlyticscontroller, Date date1, Thread thread1, Throwable throwable1)
	{
		d = crashlyticscontroller;
		a = date1;
		b = thread1;
		c = throwable1;
	}

	@Override
	public final void run()
	{
		if (!d.m.get())
		{
			F.access$4500(d, a, b, c);
			return;
		} else
		{
			return;
		}
	}
}
