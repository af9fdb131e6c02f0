/*
 * Static helpers that inflate a transparent-background row holding a GroupGridView and keep it in
 * a Holder set as the row tag. bindView later puts a GridViewMenuItem's adapter and listener into
 * that grid, so newView must run for a row before bindView.
 */
package com.elromex.live255.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.elromex.live255.R;
import com.elromex.live255.model.GridViewMenuItem;
import com.elromex.live255.widget.GroupGridView;

public class GroupGridViewAdapter
{
	
	public static class Holder
	{
		GroupGridView gridView;
	}
	
	public static void bindView(View v, Holder holder, GridViewMenuItem mia)
	{
		holder.gridView.setAdapter(mia.getGroupPerViewAdapter());
		// The value from getOnClickListener is installed as the grid's touch listener.
		holder.gridView.setOnTouchListener(mia.getOnClickListener());
	}
	
	public static View newView(Context context, Object mia)
	{
		View v = null;
		Holder holder;

		LayoutInflater inflater = LayoutInflater.from(context);
		v = inflater.inflate(R.layout.group_grid_view, null);
		v.setBackgroundColor(context.getResources().getColor(R.color.transparent));		

		holder = new Holder();
		holder.gridView = (GroupGridView)v.findViewById(R.id.gridView1); 
		v.setTag(holder);		
		
		return v;
	}
}
