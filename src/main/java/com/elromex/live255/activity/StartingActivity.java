/*
 * Shows a splash screen, then a four-page image slideshow with a row of page dots and a sign-in
 * button, and on each resume tries to sign the stored user in again. onCreate decides from the
 * intent whether the splash shows, initializes the MessageManager singleton, and makes sure the
 * storage root exists before giving it to CacheStore. showSplashView builds the slideshow through
 * setupViews, either at once or after a 2500 ms delay. onResume picks an action from the stored
 * login type: it either runs UpdateUserInfoUtils.update, whose outcome comes back through
 * updateUpdateUserInfoResult, or it opens SignInActivity directly.
 */
package com.elromex.live255.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.igexin.slavesdk.MessageManager;
import com.elromex.libbridge.CacheStore;
import com.elromex.live255.R;
import com.elromex.live255.preference.UserPreference;
import com.elromex.live255.utils.AccountUtils;
import com.elromex.live255.utils.StorageUtils;
import com.elromex.live255.utils.UpdateUserInfoUtils;
import com.elromex.live255.widget.SlideShowView;

import java.io.File;
import java.util.ArrayList;

public class StartingActivity extends Activity implements UpdateUserInfoUtils.UpdateUserInfoDelegate {
    
    /**
     * Log tag used by updateUpdateUserInfoResult.
     */
    static final String TAG = "StartingActivity";

    /**
     * Holds the slideshow, the dots and the sign-in button; it stays INVISIBLE while the splash is
     * shown.
     */
    private LinearLayout   mStartingLoginLinearLayout;
    private ViewPager      mViewPager;
    /**
     * Filled by setupViews; the adapter hands out these same instances, and the dot array is sized
     * from this list.
     */
    private ArrayList<SlideShowView> mPageViews;
    private LinearLayout   mPageControl;
    /**
     * One dot per page, indexed by page position, so onPageSelected can address a dot by the
     * selected position.
     */
    private ImageView[]    mPageControlImageViews;
    private View           mSplashView;
    private Button         mSignInButton;
    
    /**
     * Intent extra key; when present its boolean value decides whether the splash shows, and when
     * absent the splash shows.
     */
    public final static String INTENT_CONTACT_SHOW_SPLASH = "starting_show_splash"; 

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.starting_activity);
        
        boolean isShowSplash = true;
        
        // Both branches call showSplashView; the extra only replaces the default of true.
        if (getIntent().hasExtra(INTENT_CONTACT_SHOW_SPLASH)) {
            isShowSplash = getIntent().getBooleanExtra(INTENT_CONTACT_SHOW_SPLASH, false);
            showSplashView(isShowSplash);
        } else {
            showSplashView(isShowSplash);
        }

        // Uses the application context rather than this activity, so the manager does not hold on
        // to the activity.
        MessageManager.getInstance().initialize(getApplicationContext());
        
        // Creates the root directory before its path is passed to CacheStore, so the cache is
        // pointed at an existing directory.
        File file = new File(StorageUtils.getRootDirectory(this));
        if (!file.exists()) {
        	file.mkdirs();
        }
        
        CacheStore.setupImageCacheDirectory(StorageUtils.getRootDirectory(this));
    }
    
    /**
     * The two containers are looked up here because both branches toggle their visibility;
     * mViewPager and the other slideshow fields stay null until setupViews runs.
     */
    private void showSplashView(boolean isShowSplash) {
        mStartingLoginLinearLayout = (LinearLayout) findViewById(R.id.startingLoginLinearLayout);
        mSplashView = findViewById(R.id.startingSplashLinearLayout);
        
        if (isShowSplash) {
            mSplashView.setVisibility(View.VISIBLE);
            mStartingLoginLinearLayout.setVisibility(View.INVISIBLE);
            
            // Keep the splash visible for a while before showing the sign-in pages
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Builds the pages before the login container is made visible, so the user
                    // never sees an empty pager.
                    setupViews();
                    mSplashView.setVisibility(View.INVISIBLE);
                    mStartingLoginLinearLayout.setVisibility(View.VISIBLE);
                }
            }, 2500);

        } else {
            setupViews();
            mSplashView.setVisibility(View.INVISIBLE);
            mStartingLoginLinearLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Creates four SlideShowView pages, one dot for each, and wires the pager, its listener and
     * the sign-in button.
     */
    private void setupViews() {

        mViewPager = (ViewPager) findViewById(R.id.startingViewPager);
        mPageViews = new ArrayList<SlideShowView>();
        
        SlideShowView ss1 = new SlideShowView(this);
        ss1.mImageView.setImageResource(R.drawable.slideshow1);
        SlideShowView ss2 = new SlideShowView(this);
        ss2.mImageView.setImageResource(R.drawable.slideshow2);
        SlideShowView ss3 = new SlideShowView(this);
        ss3.mImageView.setImageResource(R.drawable.slideshow3);
        SlideShowView ss4 = new SlideShowView(this);
        ss4.mImageView.setImageResource(R.drawable.slideshow4);
        
        mPageViews.add(ss1);
        mPageViews.add(ss2);
        mPageViews.add(ss3);
        mPageViews.add(ss4);
        
        // Sizing from the page list keeps dot index i matched to page position i; with four pages
        // that gives indices 0 to 3.
        mPageControlImageViews = new ImageView[mPageViews.size()];
        mPageControl = (LinearLayout) findViewById(R.id.startingPageControl);
        
        for (int i = 0; i < mPageViews.size(); i++) {
            ImageView img = new ImageView(this);
            mPageControlImageViews[i] = img;
            
            // The pager opens on position 0, so the first dot starts focused.
            if (i == 0) {
                img.setBackgroundResource(R.drawable.starting_page_control_focused);
            } else {
                img.setBackgroundResource(R.drawable.starting_page_control_normal);
            }
            
            // The view is added before its layout params are read, because LinearLayout assigns
            // default LinearLayout.LayoutParams on addView; before that the params would be null.
            // The 6 margins are in pixels.
            mPageControl.addView(img);
            LinearLayout.LayoutParams imgLayoutParams = (LinearLayout.LayoutParams) img.getLayoutParams();
            imgLayoutParams.leftMargin = 6;
            imgLayoutParams.rightMargin = 6;
            img.setLayoutParams(imgLayoutParams);
        }
        
        // The listener indexes mPageControlImageViews, so it is attached only after the dots
        // exist.
        mViewPager.setAdapter(new GuidePageAdapter());
        mViewPager.setOnPageChangeListener(new GuidePageChangeListener());

        mSignInButton = (Button) findViewById(R.id.startingSignInButton);
        
        mSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSignInActivity();
            }
        });
    }
    
    /**
     * Serves the pages in mPageViews; each page view is also its own key object, which is why
     * isViewFromObject compares by identity.
     */
    class GuidePageAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mPageViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        /**
         * Removes the same instance that instantiateItem added for this position.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(mPageViews.get(position));
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(mPageViews.get(position));
            // Returns the page view itself as the key that isViewFromObject later matches.
            return mPageViews.get(position);
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        /**
         * Saves no state, so nothing is restored.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View container) {
        }

        @Override
        public void finishUpdate(View container) {
        }
    }
    
    class GuidePageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {}

        /**
         * Marks the selected dot focused and every other dot normal. For example, with position 2
         * of 4, dot 2 becomes focused and dots 0, 1 and 3 become normal.
         */
        @Override
        public void onPageSelected(int position) {
            
            for (int i = 0; i < mPageControlImageViews.length; i++) {
                mPageControlImageViews[position]
                        .setBackgroundResource(R.drawable.starting_page_control_focused);
                if (position != i) {
                    mPageControlImageViews[i]
                            .setBackgroundResource(R.drawable.starting_page_control_normal);
                }
            }
        }
    }
    
    /**
     * Finishes this activity so that going back from sign-in does not return to the slideshow.
     */
    private void startSignInActivity() {
        Intent intent = new Intent(this, SignInActivity.class);
        startActivity(intent);
        finish();
    }
    
    /**
     * Runs on every resume, so it runs again after the splash; an empty stored user id skips auto
     * sign-in.
     */
    @Override
    protected void onResume() {
        super.onResume();
        
        if (UserPreference.getUserId(this).length() != 0) {
            // With no stored type the default is UNKNOWN, which reaches the default branch and
            // does nothing. A stored string that names no constant makes valueOf throw
            // IllegalArgumentException.
            String lastLoginType = UserPreference.getLoginType(this, SignInActivity.LoginType.UNKNOWN.name());
            switch (SignInActivity.LoginType.valueOf(lastLoginType)) {
                // MOBILE falls through to EMAIL; both get the same handling.
                case MOBILE:
                case EMAIL:
                    // Passes this activity, which implements the delegate interface, so the update
                    // reports its outcome to updateUpdateUserInfoResult.
                    if (UpdateUserInfoUtils.isOldVersion()) {
                        UpdateUserInfoUtils.update(this);
                    } else {
                        startSignInActivity();
                    }
                    break;
                // WEIBO goes on only when AccountUtils.validateCredentials passes; otherwise the
                // user stays on the slideshow.
                case WEIBO:
                    if (AccountUtils.validateCredentials(this)) {
                        if (UpdateUserInfoUtils.isOldVersion()) {
                            UpdateUserInfoUtils.update(this);
                        } else {
                            startSignInActivity();
                        }
                    }
                    break;
                default:
                    break;
            }
        } 
    }

	@Override
	public void updateUpdateUserInfoResult(UpdateUserInfoUtils.UpdateUserUnfoResult result) {
		// On failure the activity stays put and only logs; any other result opens sign-in.
		if (result == UpdateUserInfoUtils.UpdateUserUnfoResult.kUpdateUserUnfoResult_failure) {
			Log.v(TAG, "Auto Login failure");
		} else {
			Log.v(TAG, "success update user info");
			startSignInActivity();
		}
	}
}
