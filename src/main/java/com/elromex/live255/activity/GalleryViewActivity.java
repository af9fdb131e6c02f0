/*
 * Shows a list of photo items from the intent extras as a full-screen swipeable pager, with an
 * action-bar title "page / total" that follows the selected page. The Save button copies the
 * current item's cached image file into the device image store and reports success or failure with
 * a toast. The Back button finishes the activity and clears the fullscreen flag that onCreate set.
 */
package com.elromex.live255.activity;

import android.app.Activity;
import android.graphics.Point;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;

import com.elromex.live255.R;
import com.elromex.live255.adapter.GalleryViewPagerAdapter;
import com.elromex.live255.model.PhotoItem;
import com.elromex.live255.service.AppContext;
import com.elromex.live255.utils.TimelineUtils;
import com.elromex.live255.utils.UIUtilities;
import com.elromex.live255.widget.ActionBarView;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

public class GalleryViewActivity extends Activity {
	
	public static final String EXTRA_PHOTOITEMS = "com.elromex.live255.activity.EXTRA_PhotoItems";
	public static final String EXTRA_SELECTPHOTOINDEX = "com.elromex.live255.activity.EXTRA_SelectPhotoItemIndex";
	
	private ViewPager mViewPager;
	private ActionBarView mActionBarView;
	
	private int mTotalPages;
	
	GalleryViewPagerAdapter mAdapter;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		hideStatusBar();
		setContentView(R.layout.galleryview_activity);
		
		initActionBarView();
		initViewPager();
	}
	
	private void hideStatusBar() {
		WindowManager.LayoutParams attrs = getWindow().getAttributes();
		// Only the fullscreen bit is set, and showStatusBar clears only that bit, so the other
		// window flags stay as they were.
		attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		getWindow().setAttributes(attrs);
	}
	
	private void showStatusBar() {
		WindowManager.LayoutParams attrs = getWindow().getAttributes();
		attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
		getWindow().setAttributes(attrs);
	}
	
	private void initActionBarView() {
		mActionBarView = (ActionBarView)findViewById(R.id.gallerViewActionBarView);
		mActionBarView.mRightButton.setText(getResources().getString(R.string.save));
		mActionBarView.mRightButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				PhotoItem photo=mAdapter.get(mViewPager.getCurrentItem());	
				// The cached path is built from the photo's URL and two ids; nothing is saved
				// unless that file already exists.
				String cachedPath=TimelineUtils.cachedConversationImageFullPath(photo.getPhotoUrl(), photo.getPId(), photo.getMId());
				File f=new File(cachedPath);
				String url = null;
				// When the file is missing, no toast is shown.
				if(f.exists())
				{
					try {
						// insertImage returns null on failure, and a FileNotFoundException also
						// leaves url null, so both cases show the failure text.
						url = MediaStore.Images.Media.insertImage(getContentResolver(), cachedPath, "", "");
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					
					String text = getResources().getString(R.string.save_failure);
                    if (url!=null)
                        text = getResources().getString(R.string.save_success);
					UIUtilities.showToast(AppContext.getContext(), text);
				}
				
			}
		});
		
		// The title stays empty until initViewPager sets it, and stays empty if no items were
		// passed.
		mActionBarView.mTitleTextView.setText(null);
		
		// set left button status and action
		mActionBarView.mLeftButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				showStatusBar();
			}
		});
	}
	
	private void setActionBarTitle(int currentPage) {
		// The zero-based page index is shown one-based: index 0 of 5 items reads "1 / 5".
		mActionBarView.mTitleTextView.setText((currentPage + 1) + " / " + mTotalPages);
	}

	private void initViewPager() {
		Point size = new Point();
		getWindowManager().getDefaultDisplay().getSize(size);
		
		mViewPager = (ViewPager)findViewById(R.id.galleryViewPager);
		// The 30 is converted to pixels by UIUtilities.getPixelValue before being used as the gap
		// between pages.
		mViewPager.setPageMargin((int)UIUtilities.getPixelValue(this, 30));
		
		if(getIntent().hasExtra(EXTRA_PHOTOITEMS) == true) {
			// An unchecked cast: the extra must hold an ArrayList of PhotoItem.
			ArrayList<PhotoItem> items = (ArrayList<PhotoItem>) getIntent().getExtras().get(EXTRA_PHOTOITEMS);

			mTotalPages = items.size();
			setActionBarTitle(0);
			
			mAdapter = new GalleryViewPagerAdapter(items, this, size);
			mViewPager.setAdapter(mAdapter);
			// The listener is registered before setCurrentItem below, so jumping to the selected
			// index also updates the title.
			mViewPager.setOnPageChangeListener(new OnPageChangeListener() {
				
				@Override
				public void onPageSelected(int arg0) {
					setActionBarTitle(arg0);
				}
				
				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {}
				
				@Override
				public void onPageScrollStateChanged(int arg0) {}
			});
			
			if(getIntent().hasExtra(EXTRA_SELECTPHOTOINDEX) == true) {
				// Defaults to the first page if the extra holds no int.
				int selectIndex = getIntent().getIntExtra(EXTRA_SELECTPHOTOINDEX, 0);
				mViewPager.setCurrentItem(selectIndex);
			}
		}
	}
	
}
