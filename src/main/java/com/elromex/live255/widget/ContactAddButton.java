/*
 * Defines a Button that is made non-focusable at construction and carries a public contact id and
 * position.
 */
package com.elromex.live255.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class ContactAddButton extends Button {
	public String mContactId;
	public int mPosition;

	public ContactAddButton(Context context) {
		this(context, null);
	}

	public ContactAddButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFocusable(false);
	}
}
