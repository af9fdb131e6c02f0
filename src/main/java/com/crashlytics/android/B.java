/*
 * Runs one start-up step for a Crashlytics instance: it passes the captured context and float to
 * Crashlytics.access$4200, then calls e() on the instance's h field, and counts down the supplied
 * latch when it finishes.
 */
package com.crashlytics.android;

import android.content.Context;

import java.util.concurrent.CountDownLatch;

final class B extends i
{

	private Crashlytics d;
	private Context a;
	private float b;
	private CountDownLatch c;

	B(Crashlytics crashlytics, Context context, float f, CountDownLatch countdownlatch)
	{
		d = crashlytics;
		a = context;
		b = f;
		c = countdownlatch;
	}

	@Override
	public final void a()
	{
		try
		{
			Crashlytics.access$4200(d, a, b);
			// Reached only if access$4200 returned normally; an exception from either call is
			// logged and swallowed, not rethrown.
			d.h.e();
		}
		catch (Exception exception)
		{
			ba.b("Problem encountered during Crashlytics initialization.", exception);
			return;
		}
		finally
		{
			// Always release waiters, whether initialization succeeded or not
			c.countDown();
		}
	}
}
