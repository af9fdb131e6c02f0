/*
 * Shows a mixed list where GridViewMenuItem entries become grid rows and every other entry becomes
 * a simple text row. The rows are built through the static GroupGridViewAdapter and
 * SimpleTextRowAdapter helpers. newView and bindView both branch on getItemViewType, so each row
 * is created and filled by the helper pair for its type.
 */
package com.elromex.live255.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.elromex.live255.adapter.row.SimpleTextRowAdapter;
import com.elromex.live255.model.GridViewMenuItem;
import com.elromex.live255.model.SimpleMenuItem;

import java.util.Collection;

public class CreateGroupListItemAdapter extends EnhancedArrayAdapter
{
	private static final int VIEW_TYPE_GRIDVIEW = 0;
	private static final int VIEW_TYPE_NAME_VIEW = 1;

	public CreateGroupListItemAdapter(Context context)
	{
		super(context);
	}

	/**
	 * Appends everything to the inherited list and refreshes once; duplicates are kept.
	 */
	public void addItems(Collection<?> collection)
	{
		mObjects.addAll(collection);
		notifyDataSetChanged();
	}	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Only a missing convertView is inflated. A reused one comes from ListView's bin for the
		// same type, so its tag already holds the right Holder.
		if (convertView == null)
		{
			convertView = newView(mContext, position, parent);
		}

		bindView(convertView, mContext, position);

		return convertView;
	}

	@Override
	protected void bindView(View v, Context context, int position)
	{
		int viewType = getItemViewType(position);
		
		switch (viewType)
		{
			case VIEW_TYPE_GRIDVIEW:
			{
				GroupGridViewAdapter.Holder holder = (GroupGridViewAdapter.Holder) v.getTag();
				
				GroupGridViewAdapter.bindView(v, holder, (GridViewMenuItem)getItem(position));
			}
			break;
			case VIEW_TYPE_NAME_VIEW:
			{
				SimpleTextRowAdapter.Holder holder = (SimpleTextRowAdapter.Holder) v.getTag();
				
				SimpleTextRowAdapter.bindView(v, holder, (SimpleMenuItem) getItem(position), false);
			}
			break;
		}
	}

	@Override
	public int getItemViewType(int position)
	{
		Object o = getItem(position);
		
		if (o instanceof GridViewMenuItem)
		{
			return VIEW_TYPE_GRIDVIEW;
		}

		// Anything that is not a GridViewMenuItem, including null, counts as a text row and is
		// cast to SimpleMenuItem in bindView.
		return VIEW_TYPE_NAME_VIEW;
	}

	@Override
	public int getViewTypeCount()
	{
		// Matches the two type values declared above.
		return 2;
	}

	@Override
	protected View newView(Context context, int position, ViewGroup parent)
	{
		View v = null;

		switch (getItemViewType(position))
		{
			case VIEW_TYPE_GRIDVIEW:
			{
				v = GroupGridViewAdapter.newView(context, getItem(position));
			}
			break;
			case VIEW_TYPE_NAME_VIEW:
			{
				v = SimpleTextRowAdapter.newTopView(context);
			}
		}

		return v;
	}
}
