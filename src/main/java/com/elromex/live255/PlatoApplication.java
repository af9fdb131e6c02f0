/*
 * Sets up process-wide state when the app starts. It loads the native libraries and publishes the
 * application context through AppContext. It also registers an action bar service that is looked
 * up through getSystemService, decides whether the screen counts as a tablet, and starts crash
 * reporting. Activity pause, resume and stop events are rebroadcast inside the process so other
 * components can react to them. Every location method here goes through one shared
 * BestLocationListener that observers join and leave.
 */
package com.elromex.live255;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;

import com.crashlytics.android.Crashlytics;
import com.elromex.live255.location.BestLocationListener;
import com.elromex.live255.service.ActionBarService;
import com.elromex.live255.service.AppContext;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Observer;

public class PlatoApplication extends Application {

    /**
     * Diagonal screen size in inches above which the device is treated as a tablet. The comparison
     * is strict, so a diagonal of exactly 7.0 counts as a phone.
     */
    private final static double MIN_TABLET_METRICS_THRESHOLD = 7.0;
    public static final String PACKAGE_NAME = "com.elromex.live255";
    public final static String BROADCAST_ACTIVITY_RESUME = PACKAGE_NAME + ".BROADCAST_ACTIVITY_RESUME";
    public final static String BROADCAST_ACTIVITY_PAUSE = PACKAGE_NAME + ".BROADCAST_ACTIVITY_PAUSE";
    public final static String BROADCAST_ACTIVITY_STOP = PACKAGE_NAME + ".BROADCAST_ACTIVITY_STOP";
    public static final int TASK_LIMIT = 3;
    
    private boolean mIsTablet;
    /**
     * Extra services keyed by name. The map is created in onCreate and emptied in onTerminate, and
     * its entries take precedence over platform services with the same name.
     */
    private Map<String, Object> serviceMap;
    /**
     * A single listener shared by every location call on this object, so observers added by
     * different callers receive the same updates.
     */
    private final BestLocationListener mBestLocationListener = new BestLocationListener();

    static {
        // Loads the shared C++ runtime ahead of the other two native libraries, so any of them
        // that link against it find it already loaded. This runs once, when the class is first
        // loaded, before onCreate.
        System.loadLibrary("gnustl_shared");
        System.loadLibrary("streaming");
        System.loadLibrary("cachestore");
    }

    @Override
    public Object getSystemService(String name) {
        // Answers from serviceMap first and falls back to the platform for any name not registered
        // there.
        return serviceMap.containsKey(name) ? serviceMap.get(name) : super.getSystemService(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set first so that the lifecycle callbacks below and static helpers such as
        // getHttpUserAgent can reach a context.
        AppContext.setContext(this.getApplicationContext());

        serviceMap = new HashMap<String, Object>();

        // Callers fetch this service by passing the same key string to getSystemService, so the
        // key here and the lookup must match exactly.
        serviceMap.put("com.elromex.android.service.actionBarService", new ActionBarService(this));

        // Determine if we are running on a tablet.
        mIsTablet = getDeviceMetricsInInches() > MIN_TABLET_METRICS_THRESHOLD;

        // Sets up Crash Analytics.
        Crashlytics.start(this);
        
        //Lifecycle stage notification
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            
            @Override
            public void onActivityStopped(Activity activity) {
                // Sent through LocalBroadcastManager, so only receivers in this process hear it.
                // No extra says which activity stopped, and the resume and pause callbacks below
                // behave the same way.
                Intent intent = new Intent(BROADCAST_ACTIVITY_STOP);
                LocalBroadcastManager.getInstance(AppContext.getContext()).sendBroadcast(intent);
            }
            
            @Override
            public void onActivityStarted(Activity activity) {
                
            }
            
            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                
            }
            
            @Override
            public void onActivityResumed(Activity activity) {
                Intent intent = new Intent(BROADCAST_ACTIVITY_RESUME);
                LocalBroadcastManager.getInstance(AppContext.getContext()).sendBroadcast(intent);
            }
            
            @Override
            public void onActivityPaused(Activity activity) {
                Intent intent = new Intent(BROADCAST_ACTIVITY_PAUSE);
                LocalBroadcastManager.getInstance(AppContext.getContext()).sendBroadcast(intent);
            }
            
            @Override
            public void onActivityDestroyed(Activity activity) {
                
            }
            
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                
            }
        });
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        serviceMap.clear();

        // Cleared last, after the service map is emptied, so nothing can obtain the context
        // through AppContext once the application has terminated.
        AppContext.setContext(null);
    }

    /**
     * Builds a string such as "com.elromex.live255 1.0 (brand; 4.4/19; en_US)", and returns null if
     * the package lookup fails.
     */
    public static String getHttpUserAgent() {
        String strUserAgent = null;
        try {
            Context context = AppContext.getContext();
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // Locale.getDefault is read on each call, so a change of locale appears in the next
            // user agent that is built.
            strUserAgent = String.format("%s %s (%s; %s/%d; %s)", packageInfo.packageName,
                    packageInfo.versionName, Build.BRAND, Build.VERSION.RELEASE,
                    Build.VERSION.SDK_INT, Locale.getDefault().toString());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return strUserAgent;
    }
    
    public void clearLastKnownLocation() {
        mBestLocationListener.clearLastKnownLocation();
    }
    
    public Location getLastKnownLocation() {
        return mBestLocationListener.getLastKnownLocation();
    }
    
    public boolean isLocationValid(Location location) {
        return mBestLocationListener.isLocationValid(location);
    }
    
    public void removeLocationUpdates() {
        LocationManager locationManager
                = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        // Unregisters the shared listener from the platform, which stops updates for every
        // observer at once.
        mBestLocationListener.unregister(locationManager);
    }
    
    public void removeLocationUpdates(Observer observer) {
        // Removes the observer first and then unregisters the listener, even when other observers
        // are still attached.
        mBestLocationListener.deleteObserver(observer);
        removeLocationUpdates();
    }
    
    public BestLocationListener requestLocationUpdates(Observer observer) {
        mBestLocationListener.addObserver(observer);
            
        LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        // Always registers with reset set to true, unlike the boolean overload below, where the
        // caller chooses.
        mBestLocationListener.register(locationManager, true);
        return mBestLocationListener;
    }
    
    public BestLocationListener requestLocationUpdates(boolean reset) {
        LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        mBestLocationListener.register(locationManager, reset);
        return mBestLocationListener;
    }
    
    private double getDeviceMetricsInInches() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Example: 720 by 1280 pixels at 320 dpi on both axes gives 2.25 by 4.0 inches. The
        // diagonal is sqrt(5.06 + 16) ≈ 4.59, below the 7.0 threshold, so the device is not a
        // tablet.
        float widthInInches = metrics.widthPixels / metrics.xdpi;
        float heightInInches = metrics.heightPixels / metrics.ydpi;
        double sizeInInches = Math.sqrt(Math.pow(widthInInches, 2) + Math.pow(heightInInches, 2));
        return sizeInInches;
    }

    public boolean isTablet() {
        return mIsTablet;
    }
}
