package com.elromex.live255.testing;

import android.app.ActivityGroup;
import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost/TabActivity shadows never start a tab's activity. These empty shadows
 * take their place, so the framework's real TabHost and LocalActivityManager run the main tabs
 * as on a device (listed in robolectric.properties).
 */
public final class RealTabShadows {
    private RealTabShadows() {}

    /**
     * The empty body leaves the framework's own TabHost code to run.
     */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {}

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {}

    /**
     * TabActivity extends ActivityGroup, so both must run their real code for LocalActivityManager
     * to start tabs.
     */
    @Implements(ActivityGroup.class)
    public static class RealActivityGroup extends ShadowActivity {}

    @Implements(TabActivity.class)
    public static class RealTabActivity extends ShadowActivity {}
}
