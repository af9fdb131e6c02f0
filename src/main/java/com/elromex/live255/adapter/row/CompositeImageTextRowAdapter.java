/*
 * Builds and fills a settings row with an image, title, detail text and a disclosure indicator.
 * newView inflates the row, applies padding and a background, and stores a Holder as the tag.
 * bindView fills that holder from an ImageTextMenuItem and forwards image taps to the delegate.
 */
package com.elromex.live255.adapter.row;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elromex.live255.R;
import com.elromex.live255.adapter.SettingViewAdapter;
import com.elromex.live255.model.ImageTextMenuItem;

public class CompositeImageTextRowAdapter {
	public static class Holder {
		ImageView imageView;
		TextView titleTextView;
		TextView detailTextView;
		View disclosure;
	}
	
	public static View newView(Context context) {
		View v = LayoutInflater.from(context).inflate(R.layout.row_composite_image_text, null);
		Holder holder = new Holder();
		holder.imageView = (ImageView)v.findViewById(R.id.row_composite_image);
		holder.titleTextView = (TextView)v.findViewById(R.id.row_composite_title_textview);
		holder.detailTextView = (TextView)v.findViewById(R.id.row_composite_detail_textview);
		holder.disclosure = v.findViewById(R.id.row_composite_disclosure);

		// The same form_padding goes on all four sides, and the inner container gets the
		// single-input background.
		int padding = context.getResources().getDimensionPixelSize(R.dimen.form_padding);
		v.setPadding(padding, padding, padding, padding);
		View container = v.findViewById(R.id.row_composite_image_text_container);
		container.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.input_single));
		v.setTag(holder);
		
		return v;
	}
	
	public static void bindView (View v, Holder holder, ImageTextMenuItem item, boolean showDialogView, final SettingViewAdapter.UserProfileAdapterDelegate delegate) {
		holder.imageView.setImageBitmap(item.getImage());
		
		// A tap on the image hands that image view to the delegate, if one is set.
		holder.imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (delegate != null){
					delegate.clickAvatarImageView(holder.imageView);
				}
			}
		});

		CharSequence sequence = item.getTitle();
		// A null title or detail hides its view with INVISIBLE, which keeps its space in the
		// layout.
		if (sequence != null){
			holder.titleTextView.setText(sequence);
		}else {
			holder.titleTextView.setVisibility(View.INVISIBLE);
		}
		sequence = item.getDetailText();
		if(sequence != null){
			holder.detailTextView.setText(sequence);
		}else {
			holder.detailTextView.setVisibility(View.INVISIBLE);
		}
		
		// The disclosure indicator is hidden with INVISIBLE when the item does not ask for one.
		boolean showDisclosure = item.isDisclosure();
		if(!showDisclosure){
			holder.disclosure.setVisibility(View.INVISIBLE);
		}
		
		// In dialog use, the row's own background is removed.
		if(showDialogView){
			v.setBackgroundDrawable(null);
		}
	}
}
