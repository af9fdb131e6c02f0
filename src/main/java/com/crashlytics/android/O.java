/*
 * When run, passes F.access$4300(a, n.a) to a.a on the same held F.
 */
package com.crashlytics.android;

final class O
	implements Runnable
{

	private F a;

	O(F crashlyticscontroller)
	{
		a = crashlyticscontroller;
	}

	@Override
	public final void run()
	{
		a.a(F.access$4300(a, n.a));
	}
}
