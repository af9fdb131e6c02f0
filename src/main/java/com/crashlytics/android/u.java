/*
 * Answers a kit event with a Boolean: when the context is an Activity and b.m() is true, the
 * result of access$4300 on that Activity and the event's c; otherwise true.
 */
package com.crashlytics.android;

import android.app.Activity;
import android.content.Context;

final class u
	implements E
{

	private Crashlytics b;
	private Context a;

	u(Crashlytics crashlytics1, Context context1)
	{
		b = crashlytics1;
		a = context1;
	}

	@Override
	public final Object a(aT kitevent)
	{
		return Boolean.valueOf(a instanceof Activity && b.m() ? Crashlytics.access$4300(b, (Activity)a, kitevent.c) : true);
	}
}
