/*
 * Builds the app's main screen as four tabs (inbox, contact, broadcast, settings), each hosting
 * ActivityInTab with its own tag and starting index, and coordinates app-wide behaviour around
 * them. Local broadcasts drive it. Back presses walk a most-recent-first list of visited tabs, and
 * logout requests clear the stored account and return to StartingActivity. Sync notices show or
 * hide tab badges, and activity lifecycle notices start or stop the sync service and toggle the
 * APN. onCreate registers every receiver and opens the native library and contact model, and
 * onDestroy undoes both; onStart requests a location fix at most every four hours and onStop stops
 * location updates.
 */
package com.elromex.live255.activity;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;

import com.elromex.libbridge.ContactModel;
import com.elromex.live255.PlatoApplication;
import com.elromex.live255.R;
import com.elromex.live255.api.UserAPIClient;
import com.elromex.live255.model.PLTUser;
import com.elromex.live255.preference.GlobalPreference;
import com.elromex.live255.preference.UserPreference;
import com.elromex.live255.service.AppContext;
import com.elromex.live255.service.NativeLibInitializer;
import com.elromex.live255.service.PLTSyncService;
import com.elromex.live255.share.WeiboApi;
import com.elromex.live255.utils.ApnManagerUtil;
import com.elromex.live255.utils.ContactUtils;
import com.elromex.live255.utils.NewVersionUtils;
import com.elromex.live255.widget.SimpleProxyView;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

public class MainTabActivity extends TabActivity {
    /**
     * Bundle key under which onSaveInstanceState stores the back-tab list and
     * onRestoreInstanceState reads it back.
     */
    private static final String BUNDLE_BACK_TAB_LIST = "backTabList";
    /**
     * Tag of the tab being left; onTabChanged pushes it onto mBackTabList and then replaces it
     * with the new tag.
     */
    private String mOldTabTag;
    private PLTSyncService mSyncService = new PLTSyncService();
    private ApnManagerUtil mApnManager = new ApnManagerUtil();
    /**
     * Receives Location objects from the application's location updates started in
     * startUpdatingLocation and hands them to setLocation.
     */
    private Observer mLocationObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            setLocation((Location) data);
        }
    };

    /**
     * Previously visited tab tags, most recent first. The current tab is never in the list,
     * because onTabChanged removes the tag being shown and back navigation takes it off the front,
     * so each tag appears at most once. Example: INBOX, then CONTACT, then BROADCAST gives
     * [contact, inbox].
     */
    private LinkedList<String> mBackTabList = new LinkedList<String>();
    /**
     * True only while the back receiver switches tabs, so onTabChanged does not push the tab being
     * left back onto mBackTabList.
     */
    private boolean mRemovingLink = false;

    public static final String BROADCAST_BACK_PUSHED =
            "com.elromex.android.activity.BROADCAST_BACK_PUSHED";
    /**
     * Sent by popToRoot, with the lower-case tag in EXTRA_TAB_TAG_NAME, when the user taps the tab
     * already shown.
     */
    public static final String BROADCAST_POP_TO_ROOT =
            "com.elromex.android.activity.BROADCAST_POP_TO_ROOT";
    /**
     * Carries the lower-case tag from getName in tab intents and pop-to-root broadcasts, but the
     * enum constant name in BROADCAST_CLEAR_TAB_BADGE_ICON, whose receiver uses TabTag.valueOf.
     */
    public static final String EXTRA_TAB_TAG_NAME =
            "com.elromex.android.activity.EXTRA_TAB_TAG_NAME";
    public static final String BROADCAST_CLEAR_TAB_BADGE_ICON =
            "com.elromex.android.activity.BROADCAST_CLEAR_TAB_BADGE_ICON";
    /**
     * Key of a Bundle in the launching intent that handleIntent hands to ActivityInTab as starting
     * arguments.
     */
    public static final String EXTRA_RESUME_WITH_BUNDLE =
            "com.elromex.android.activity.MainTabActivity.EXTRA_RESUME_WITH_BUNDLE";
    public static final String EXTRA_LOGOUT_INVALID_TOKEN =
            "com.elromex.android.activity.EXTRA_LOGOUT_INVALID_TOKEN";
    public static final String BROADCAST_LOGOUT = "com.elromex.android.activity.BROADCAST_LOGOUT";

    /**
     * Declaration order must match the addTab order in onCreate, because showTabBadgeIcon uses
     * ordinal() as the index of the tab view in the widget.
     */
    public enum TabTag {
        INBOX, CONTACT, BROADCAST, SETTINGS;

        /**
         * Gives the indicator layout inflated by createIndicatorView; the default branch throws
         * only for a constant added without a case here.
         */
        public int getLayoutId() {
            int layoutId;
            switch (this) {
                case INBOX:
                    layoutId = R.layout.tab_bar_button_inbox;
                    break;
                case CONTACT:
                    layoutId = R.layout.tab_bar_button_contact;
                    break;
                case BROADCAST:
                    layoutId = R.layout.tab_bar_button_broadcast;
                    break;
                case SETTINGS:
                    layoutId = R.layout.tab_bar_button_settings;
                    break;
                default:
                    throw new RuntimeException("unknown tag ordinal: " + ordinal());
            }
            return layoutId;
        }

        /**
         * Lower-case name used as the tab tag, e.g. INBOX gives "inbox"; the fixed English locale
         * keeps the tags the same whatever the device's default locale.
         */
        public String getName() {
            return name().toLowerCase(Locale.ENGLISH);
        }
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // With no earlier tab left the whole tab screen closes. Example: on BROADCAST with
            // [contact, inbox], the first back shows contact and leaves [inbox], the second shows
            // inbox and leaves [], and the third finishes.
            if (action.equals(BROADCAST_BACK_PUSHED)) {
                if (mBackTabList.isEmpty()) {
                    finish();
                } else {
                    String backTab = mBackTabList.removeFirst();
                    mRemovingLink = true;
                    getTabHost().setCurrentTabByTag(backTab);
                    mRemovingLink = false;
                }
            } else if (action.equals(BROADCAST_LOGOUT)) {
                // The broadcast must carry extras; a missing EXTRA_LOGOUT_INVALID_TOKEN reads as
                // false and logs out at once.
                boolean invalidToken = intent.getExtras().getBoolean(EXTRA_LOGOUT_INVALID_TOKEN);
                if (invalidToken) {
                    // With an invalid token the user must acknowledge a non-cancelable dialog, and
                    // logout runs only from its OK button.
                    Dialog dlg = new AlertDialog.Builder(MainTabActivity.this).setTitle(
                            R.string.Invalid_AccessToken_Relogin).setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    logout();
                                }
                            }).create();
                    dlg.setCancelable(false);
                    dlg.show();
                } else {
                    logout();
                }
            }
        }

    };

    private BroadcastReceiver mSyncServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Inbox updates mark the inbox badge and vibrate for 400 milliseconds; contact and
            // broadcast updates only mark their badges.
            if (action.equals("com.elromex.live255.sync.INBOX_UPDATED_NOTIFICATION")) {
                showTabBadgeIcon(TabTag.INBOX, true);
                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                long pattern = 400;
                vibrator.vibrate(pattern);
            } else if (action.equals("com.elromex.live255.sync.CONTACT_UPDATED_NOTIFICATION")) {
                showTabBadgeIcon(TabTag.CONTACT, true);
            } else if (action.equals("com.elromex.live255.sync.BROADCAST_UPDATED_NOTIFICATION")) {
                showTabBadgeIcon(TabTag.BROADCAST, true);
            } else if (action.equals(BROADCAST_CLEAR_TAB_BADGE_ICON)) {
                // The extra must be an enum constant name such as "INBOX", as hideBadgeIcon sends;
                // a lower-case tag like "inbox" makes valueOf throw IllegalArgumentException.
                String tagName = intent.getStringExtra(EXTRA_TAB_TAG_NAME);
                showTabBadgeIcon(TabTag.valueOf(tagName), false);
            }

        }
    };

    private BroadcastReceiver mActivityLifecycleBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Resume notices restart sync and close the APN; pause and stop notices go through
            // applicationEnterBackgournd, which acts only if the app really left the screen.
            if (action.equals("com.elromex.live255.BROADCAST_ACTIVITY_RESUME")) {
                applicationEnterForeground();
            } else if (action.equals("com.elromex.live255.BROADCAST_ACTIVITY_PAUSE")) {
                applicationEnterBackgournd();
            } else if (action.equals("com.elromex.live255.BROADCAST_ACTIVITY_STOP")) {
                applicationEnterBackgournd();
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode,
            int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Hides the tab bar in landscape and shows it again in any other orientation.
        if (getTabHost() != null) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                getTabWidget().setVisibility(View.GONE);
            } else {
                getTabWidget().setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Opened here and closed in onDestroy, so the native library and contact model live as
        // long as this activity.
        NativeLibInitializer.initialize(this,
                UserPreference.getUserId(this),
                UserAPIClient.instance().getDefaultUserAgent());
        ContactModel.open();

        // create user information
        int userId = Integer.valueOf(UserPreference.getUserId(AppContext.getContext()));
        // Ensures a local PLTUser exists for the logged-in id, built from the name and avatar kept
        // in preferences; the stored id must parse as a decimal integer or Integer.valueOf throws.
        if (PLTUser.findUser(userId) == null) {
            PLTUser pltUser = new PLTUser();
            pltUser.setObjectId(userId);
            pltUser.setName(UserPreference.getScreenName(AppContext.getContext()));
            pltUser.setAvatarUrl(UserPreference.getAvatarUrl(AppContext.getContext()));
            pltUser.setCreatedAt(new Date());
            pltUser.setModifiedAt(new Date());
            pltUser.save();
        }

        // Each receiver is registered once per action; the single unregisterReceiver call for it
        // in onDestroy drops all of its filters.
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver,
                new IntentFilter(BROADCAST_BACK_PUSHED));
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver,
                new IntentFilter(BROADCAST_LOGOUT));

        LocalBroadcastManager.getInstance(this).registerReceiver(mSyncServiceReceiver,
                new IntentFilter("com.elromex.live255.sync.INBOX_UPDATED_NOTIFICATION"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mSyncServiceReceiver,
                new IntentFilter("com.elromex.live255.sync.CONTACT_UPDATED_NOTIFICATION"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mSyncServiceReceiver,
                new IntentFilter("com.elromex.live255.sync.BROADCAST_UPDATED_NOTIFICATION"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mSyncServiceReceiver,
                new IntentFilter(BROADCAST_CLEAR_TAB_BADGE_ICON));

        LocalBroadcastManager.getInstance(this).registerReceiver(mActivityLifecycleBroadcastReceiver,
                new IntentFilter("com.elromex.live255.BROADCAST_ACTIVITY_PAUSE"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mActivityLifecycleBroadcastReceiver,
                new IntentFilter("com.elromex.live255.BROADCAST_ACTIVITY_STOP"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mActivityLifecycleBroadcastReceiver,
                new IntentFilter("com.elromex.live255.BROADCAST_ACTIVITY_RESUME"));

        // Starts sync and closes the APN right away instead of waiting for a resume broadcast.
        applicationEnterForeground();

        setContentView(R.layout.layout_activity_main_tabs);

        // check whether this is a new task created from LAUNCHER
        if (!isTaskRoot() && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)) {
            // Reached only when this instance is not the task root but was started from the
            // launcher; finishing it for ACTION_MAIN leaves the existing task's screen in front.
            final String action = getIntent().getAction();
            if (null != action && action.equals(Intent.ACTION_MAIN)) {
                // direct exit
                finish();
            }
        }

        // Indices 0 to 3 must follow TabTag order, since badge lookups use ordinal() as the tab
        // index; the index is also passed to ActivityInTab as its starting fragment.
        addTab(0, TabTag.INBOX);
        addTab(1, TabTag.CONTACT);
        addTab(2, TabTag.BROADCAST);
        addTab(3, TabTag.SETTINGS);

        // Unless back navigation is switching, the new tab is removed from the list and the tab
        // just left goes to the front. Example: on INBOX with [], choosing CONTACT gives [inbox];
        // choosing INBOX then removes inbox and adds contact, giving [contact].
        getTabHost().setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                if (!mRemovingLink) {
                    mBackTabList.remove(tabId);
                    mBackTabList.addFirst(mOldTabTag);
                }
                mOldTabTag = tabId;
            }
        });

        // Seeds mOldTabTag with "inbox" so the first tab change by the user pushes inbox onto the
        // back list.
        setTabStartupInternal(TabTag.INBOX.getName());
        handleIntent(getIntent());

        // refresh contact changes
        if (GlobalPreference.getNeedUpdateContact(this)) {
            GlobalPreference.saveNeedUpdateContact(this, false);
            ContactUtils.syncHostContacts(getCurrentActivity(), true, new ContactUtils.SyncContactsHandler() {
                @Override
                public void onSuccess() { }
                @Override
                public void onFailure() {
                    GlobalPreference.saveNeedUpdateContact(MainTabActivity.this, true);
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        mSyncService.stop();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mSyncServiceReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                mActivityLifecycleBroadcastReceiver);

        NativeLibInitializer.terminate();
        ContactModel.close();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        handleIntent(intent);
        super.onNewIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // check location service first
        long lastTimeUpdateLocation = GlobalPreference.getLastTimeUpdateLocation(this);
        // Times are in seconds, so the window is 14400; the GPS check and a new location request
        // run only when more than that has passed, and the time is saved at once whether or not a
        // fix arrives.
        long currentTime = System.currentTimeMillis() / 1000;
        final int _4HOUR = 4 * 60 * 60;
        if (currentTime - lastTimeUpdateLocation > _4HOUR) {
            checkLocationService();
            startUpdatingLocation();
            GlobalPreference.saveLastTimeUpdateLocation(this, currentTime);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with startUpdatingLocation in onStart, so updates stop once the activity is no
        // longer visible.
        stopUpdatingLocation();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        // Replaces the list built at construction with the one saved by onSaveInstanceState, so
        // the back history survives recreation.
        mBackTabList = new LinkedList<String>(state.getStringArrayList(BUNDLE_BACK_TAB_LIST));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, along with cancelling all of this app's notifications.
        NewVersionUtils.checkNewVersion(getCurrentActivity());

        // cancel all notifications that are created last time.
        final NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Copied into an ArrayList because Bundle stores string lists only as ArrayList.
        outState.putStringArrayList(BUNDLE_BACK_TAB_LIST, new ArrayList<String>(mBackTabList));
    }

    /**
     * The tab spec's tag and the intent's EXTRA_TAB_TAG_NAME are both the lower-case name, e.g.
     * "contact", which setCurrentTabByTag and popToRoot rely on.
     */
    private View addTab(int startingFragment, final TabTag tag) {
        final Intent intent = new Intent(this, getTabClass(tag.getName()));
        intent.putExtra("com.elromex.extra.EXTRA_STARTING_FRAGMENT", startingFragment);
        intent.putExtra(EXTRA_TAB_TAG_NAME, tag.getName());

        View indicatorView = createIndicatorView(tag);
        getTabHost().addTab(
                getTabHost().newTabSpec(tag.getName()).setIndicator(indicatorView).setContent(intent));

        return indicatorView;
    }

    private View createIndicatorView(final MainTabActivity.TabTag tag) {
        final LayoutInflater inflater = LayoutInflater.from(this);
        final int layoutId = tag.getLayoutId();
        // Tab layouts must have a SimpleProxyView root, or the cast throws ClassCastException.
        final SimpleProxyView proxyView = (SimpleProxyView) inflater.inflate(layoutId, null);

        // Tapping the tab already shown broadcasts a pop-to-root for it; tapping another tab
        // switches to it, which runs onTabChanged.
        proxyView.addAdditionalOnClickListeners(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String tagName = tag.getName();
                if (tagName.equals(getTabHost().getCurrentTabTag())) {
                    popToRoot(tagName);
                } else {
                    getTabHost().setCurrentTabByTag(tagName);
                }
            }
        });
        return proxyView;
    }

    private void showTabBadgeIcon(TabTag tag, boolean value) {
        // Finds the tab view by ordinal, so INBOX is child 0 and SETTINGS child 3; each indicator
        // layout must hold a view with id tabBadgeIcon, and INVISIBLE keeps its space in the
        // layout.
        View badgeIcon = getTabWidget().getChildTabViewAt(tag.ordinal()).findViewById(R.id.tabBadgeIcon);

        if (value) {
            badgeIcon.setVisibility(View.VISIBLE);
        } else {
            badgeIcon.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Every tag maps to ActivityInTab; the tag name is not consulted.
     */
    private Class<ActivityInTab> getTabClass(String tagName) {
        return ActivityInTab.class;
    }

    private void setTabStartupInternal(String tab) {
        // Sets mOldTabTag directly so the next onTabChanged pushes this tab onto the back list.
        mOldTabTag = tab;
        getTabHost().setCurrentTabByTag(tab);
    }

    private void popToRoot(String tab) {
        Intent intent = new Intent(BROADCAST_POP_TO_ROOT);
        intent.putExtra(EXTRA_TAB_TAG_NAME, tab);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Runs for the launching intent and for each onNewIntent; a missing EXTRA_RESUME_WITH_BUNDLE
     * passes null, and the pop-to-root flag is always false.
     */
    private void handleIntent(Intent intent) {
        // All the bundle extra data will be passed to ActivityInTab
        if (null != intent) {
            final Bundle extras = intent.getExtras();
            if (null != extras) {
                ActivityInTab.setStartingArgumentsAndPopToRootFlag(
                        extras.getBundle(EXTRA_RESUME_WITH_BUNDLE), false);
            }
        }
    }

    /**
     * Clears the stored Weibo identity, user id and Weibo credentials and marks contacts and
     * blacklist for refresh. It then starts StartingActivity without a splash in a fresh task and
     * finishes.
     */
    private void logout() {
        UserPreference.removeWeiboUid(MainTabActivity.this);
        UserPreference.removeWeiboScreenName(MainTabActivity.this);
        UserPreference.removeUserId(MainTabActivity.this);

        WeiboApi.removeWeiboCredentials(MainTabActivity.this);
        GlobalPreference.saveNeedUpdateContact(this, true);
        GlobalPreference.saveNeedUpdateBlacklist(this, true);

        Intent intent = new Intent(MainTabActivity.this, StartingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP // for StartingAcitivity
                | Intent.FLAG_ACTIVITY_CLEAR_TOP // for MainTabActivity
                | Intent.FLAG_ACTIVITY_NEW_TASK // from non-activity class.
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("starting_show_splash", false);
        startActivity(intent);
        finish();
    }

    /**
     * Fixes arrive through mLocationObserver until setLocation gets a valid one or onStop removes
     * updates.
     */
    private void startUpdatingLocation() {
        ((PlatoApplication) getApplication()).requestLocationUpdates(mLocationObserver);
    }

    private void stopUpdatingLocation() {
        ((PlatoApplication) getApplication()).removeLocationUpdates();
    }

    /**
     * The first fix the application accepts stops updates and is stored as decimal strings; fixes
     * it rejects are ignored while updates continue.
     */
    private void setLocation(Location location) {
        if (((PlatoApplication) getApplication()).isLocationValid(location)) {
            stopUpdatingLocation();
            GlobalPreference.saveLatitude(this, String.valueOf(location.getLatitude()));
            GlobalPreference.saveLongitude(this, String.valueOf(location.getLongitude()));
        }
    }

    private void checkLocationService() {
        // Prompts at most once every three days (259200 seconds), and saves the check time only
        // when GPS is off, so while GPS stays on each location refresh rechecks it.
        long currentTime = System.currentTimeMillis() / 1000;
        long lastCheckTime = GlobalPreference.getLastTimeCheckGPSEnabled(this);
        final long _3DAY = 3 * 24 * 60 * 60;

        if (currentTime - lastCheckTime >= _3DAY) {
            LocationManager locationManager =
                    (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (!gpsEnabled) {
                GlobalPreference.saveLastTimeCheckGPSEnabled(this, currentTime);
                new AlertDialog.Builder(this).setTitle(R.string.location_service).setMessage(
                        R.string.allow_location_service).setPositiveButton(
                        R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Opens the system location source settings so the user can enable
                                // GPS; Cancel only dismisses.
                                enableLocationSettings();
                            }
                        }).setNegativeButton(R.string.cancel, null).create().show();
            }
        }
    }

    private void enableLocationSettings() {
        Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(settingsIntent);
    }

    /**
     * Sends the enum constant name, e.g. "INBOX", because the badge receiver resolves it with
     * TabTag.valueOf.
     */
    public static void hideBadgeIcon(Context context, TabTag tabTag) {
        Intent intent = new Intent(BROADCAST_CLEAR_TAB_BADGE_ICON);
        intent.putExtra(EXTRA_TAB_TAG_NAME, tabTag.name());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Looks only at the most recent task: true when its top activity belongs to another package,
     * false when it is this app's own or no task is reported.
     */
    private boolean isApplicationBroughtToBackground() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (!tasks.isEmpty()) {
            ComponentName topActivity = tasks.get(0).topActivity;
            if (!topActivity.getPackageName().equals(getPackageName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called from onCreate and on each resume broadcast.
     */
    private void applicationEnterForeground() {
        mSyncService.start(this);
        mApnManager.closeApn();
    }

    /**
     * Sync stops and the APN opens only when another app's activity is on top or the screen is
     * off; a pause caused by moving between this app's own activities leaves sync running.
     */
    private void applicationEnterBackgournd() {
        if (isApplicationBroughtToBackground()) {
            mSyncService.stop();
            mApnManager.openApn();
        } else {
            final PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (!pm.isScreenOn()) {
                mSyncService.stop();
                mApnManager.openApn();
            }
        }
    }
}
