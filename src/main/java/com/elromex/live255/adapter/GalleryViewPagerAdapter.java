/*
 * Pages through photos. Each page inflates a zoomable image with a progress bar and shows the
 * cached file for the photo's URL, or starts a download and shows the file once it arrives. The
 * page view itself is the key object handed to ViewPager, so isViewFromObject compares by identity
 * and destroyItem removes that same view.
 */
package com.elromex.live255.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.elromex.live255.R;
import com.elromex.live255.model.PhotoItem;
import com.elromex.live255.utils.TimelineUtils;
import com.elromex.live255.widget.TouchImageView;

import java.io.File;
import java.util.ArrayList;

public class GalleryViewPagerAdapter extends PagerAdapter
{
	final static String TAG = GalleryViewPagerAdapter.class.getSimpleName();

	private ArrayList<PhotoItem> mPhotoItems;
	private Context mContext;
	/**
	 * Target width and height passed to the image view whenever it loads a file.
	 */
	private Point mSize;

	public GalleryViewPagerAdapter(ArrayList<PhotoItem> photoItems, Context context, Point size)
	{
		mPhotoItems = photoItems;
		mContext = context;
		mSize = size;
	}
	
	/**
	 * Bounds-checked lookup that returns null outside the list.
	 */
	public PhotoItem get(int position)
	{
		if (position >= 0 && position < mPhotoItems.size()) {
			return mPhotoItems.get(position);
		}
		
		return null;
	}

	@Override
	public int getCount()
	{
		return mPhotoItems.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object)
	{
		return view == object;
	}

	@Override
	public Object instantiateItem(View arg0, int pos)
	{
		View contentView = LayoutInflater.from(mContext).inflate(R.layout.galleryview_item, null);

		final TouchImageView photo = (TouchImageView) contentView.findViewById(R.id.galleryItemImageView);

		final ProgressBar progressBar = (ProgressBar) contentView.findViewById(R.id.galleryItemProgressBar);
		
		PhotoItem photoItem = mPhotoItems.get(pos);
		
		// The path is built from the URL and the two ids. The same three values go to the loader
		// below, and a successful load is followed by reading this path.
		final String bitmapPath = TimelineUtils.cachedConversationImageFullPath(photoItem.getPhotoUrl(), photoItem.getPId(), photoItem.getMId());
		
		File bitmapFile = new File(bitmapPath);
		
		if (bitmapFile.exists())
		{
			photo.setImageFilePath(bitmapPath, mSize.x, mSize.y);
		}
		else
		{
			// The tag holds the wanted path so the callback can confirm this view still expects
			// that file before drawing it.
			photo.setTag(bitmapPath);
			
			progressBar.setVisibility(View.VISIBLE);
			
			TimelineUtils.loadConversationImage(photoItem.getPhotoUrl(), photoItem.getPId(), photoItem.getMId(), new TimelineUtils.NetImageHandler()
			{
				@Override
				public void onSuccess(Bitmap picture)
				{
					progressBar.setVisibility(View.GONE);
					
					// The progress bar hides either way, but the image is set only when the tag
					// still equals the path.
					if (photo.getTag() != null && bitmapPath.compareTo((String)photo.getTag()) == 0)
					{
						photo.setImageFilePath(bitmapPath, mSize.x, mSize.y);
					}				
				}

				@Override
				public void onFailure(int errorCode)
				{
					progressBar.setVisibility(View.GONE);
					
					Log.v(TAG, "load image failure");
				}
			});
		}
			
		((ViewPager) arg0).addView(contentView);

		// Returned as the page key that isViewFromObject matches by identity.
		return contentView;
	}

	@Override
	public void destroyItem(View arg0, int arg1, Object arg2)
	{
		((ViewPager) arg0).removeView((View) arg2);
	}
}
