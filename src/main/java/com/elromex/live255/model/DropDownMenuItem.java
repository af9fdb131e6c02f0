/*
 * Plain holder for a drop-down entry's image resource id and title.
 */
package com.elromex.live255.model;

public class DropDownMenuItem {

	public int mMenuImageResId;

	public String mMenuTitle;

}
