/*
 * Menu row with a switch and no detail text, starting checked and enabled.
 */
package com.elromex.live255.model;

public class SimpleSwitchMenuItem extends SimpleMenuItem {
	private boolean mIsChecked = true;
	private boolean mIsEnable = true;

	public SimpleSwitchMenuItem(CharSequence title) {
		super(title, null);
	}

	public void setChecked(boolean value) {
		mIsChecked = value;
	}

	public boolean isChecked() {
		return mIsChecked;
	}

	public void setEnable(boolean value) {
		mIsEnable = value;
	}

	/**
	 * Reports the enabled flag; it does not change it.
	 */
	public boolean enable() {
		return mIsEnable;
	}

}
