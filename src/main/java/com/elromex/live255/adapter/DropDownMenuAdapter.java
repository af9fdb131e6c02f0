/*
 * Renders DropDownMenuItem entries as icon-and-title rows, keeping views in a Holder tag so
 * recycled rows skip findViewById. getWidestItemView runs every item through the same getView path
 * and measures it, so a caller can size the menu to its widest row.
 */
package com.elromex.live255.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elromex.live255.R;
import com.elromex.live255.model.DropDownMenuItem;

import java.util.ArrayList;

public class DropDownMenuAdapter extends BaseAdapter
{
	private ArrayList<DropDownMenuItem> mMenuItems;
	private Context mContext;

	public DropDownMenuAdapter(ArrayList<DropDownMenuItem> menuItems, Context context)
	{
		mMenuItems = menuItems;
		mContext = context;
	}

	@Override
	public int getCount()
	{
		return mMenuItems.size();
	}

	@Override
	public Object getItem(int position)
	{
		if (position >= 0 && position < mMenuItems.size())
		{
			return mMenuItems.get(position);
		}

		return null;
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	@Override
	public int getViewTypeCount()
	{
		return 1;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		Holder holder = null;
		View v = null;
		// A new row is inflated without a parent and gets a Holder cached in its tag; a reused row
		// just reads that tag back.
		if (convertView == null)
		{
			LayoutInflater inflater = LayoutInflater.from(mContext);
			v = inflater.inflate(R.layout.dropdown_menu_item, null);
			holder = new Holder();
			holder.mTextView = (TextView) v.findViewById(R.id.dropdown_menu_item_textView);
			holder.mImageView = (ImageView) v.findViewById(R.id.dropdown_menu_item_imageView);
			v.setTag(holder);
		}
		else
		{
			v = convertView;
			holder = (Holder) v.getTag();
		}
		DropDownMenuItem item = (DropDownMenuItem) getItem(position);
		bindView(holder, item);

		return v;
	}

	/**
	 * Both fields are overwritten on every call, so nothing from a recycled row survives.
	 */
	private void bindView(Holder view, DropDownMenuItem mia)
	{
		view.mImageView.setImageResource(mia.mMenuImageResId);
		view.mTextView.setText(mia.mMenuTitle);
	}

	private class Holder
	{
		public TextView mTextView;
		public ImageView mImageView;
	}
	
	/**
	 * Measures each row with no width or height limit and keeps the largest measured width. One
	 * scratch view is passed back as convertView, so only the first item inflates. For example,
	 * rows of 120, 180 and 150 give 180, and an empty list gives 0.
	 */
	public int getWidestItemView()
	{
		int maxWidth = 0;
		
		View itemView = null;
		
		for (int i=0; i<mMenuItems.size(); i++)
		{
			itemView = getView(i, itemView, null);
			itemView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			
			int width = itemView.getMeasuredWidth();
			maxWidth = width > maxWidth ? width : maxWidth;
		}
		
		return maxWidth;
	}
}
