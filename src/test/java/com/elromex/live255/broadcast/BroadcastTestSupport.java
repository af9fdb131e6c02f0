package com.elromex.live255.broadcast;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.content.Intent;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;


import com.elromex.live255.R;
import com.elromex.live255.activity.ActivityInTab;
import com.elromex.live255.activity.SendTextAndImageActivity;
import com.elromex.live255.widget.ActionBarView;
import com.elromex.live255.widget.BroadcastFuncMenuView;
import com.elromex.live255.testing.AppTestCase;

import com.elromex.live255.activity.MainTabActivity;
import com.elromex.live255.fragment.BroadcastFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Finds the broadcast screens' lists and reads their rows as the user sees them. */
final class BroadcastTestSupport {

    private BroadcastTestSupport() {
    }

    /** Signs in and switches the main tabs to the third tab, the broadcast timeline. */
    static ActivityInTab openBroadcastTab(String identity, String password) {
        MainTabActivity tabs = AppTestCase.signInToTabs(identity, password);
        // Tab indices start at 0, so 2 is the third tab; the cast holds only while that tab hosts
        // an ActivityInTab.
        tabs.getTabHost().setCurrentTab(2);
        return (ActivityInTab) tabs.getCurrentActivity();
    }

    /** The list of the BroadcastFragment in a fragment activity's main container. */
    static ListView list(FragmentActivity activity) {
        return fragment(activity).getListView();
    }

    static BroadcastFragment fragment(FragmentActivity activity) {
        return (BroadcastFragment) activity.getSupportFragmentManager().findFragmentById(R.id.layout_container_main);
    }

    /** The row views of the list's broadcasts, in order (headers and footers left out). */
    static List<View> rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        List<View> rows = new ArrayList<>();
        // A ListView with headers or footers hands out a wrapping adapter whose count includes
        // them. With 1 header, 3 broadcasts and 1 footer the count is 5, so i runs from 1 to 3.
        for (int i = list.getHeaderViewsCount(); i < adapter.getCount() - list.getFooterViewsCount(); i++) {
            // With a null convertView the adapter builds a fresh row from its current data, so
            // call this again after the data changes instead of keeping old rows.
            rows.add(adapter.getView(i, null, list));
        }
        return rows;
    }

    /** The text each broadcast row shows. */
    static List<String> texts(ListView list) {
        List<String> texts = new ArrayList<>();
        for (View row : rows(list)) {
            texts.add(((TextView) row.findViewById(R.id.textLabel)).getText().toString());
        }
        return texts;
    }

    /** Taps the action bar's send button (the button inside the TextImageButton). */
    static void tapSend(SendTextAndImageActivity send) {
        ((ActionBarView) send.findViewById(R.id.send_text_image_barview)).mRightButton.getChildAt(0).performClick();
    }

    /** Taps the action bar's right button, then the menu item; starts the screen the fragment asks for. */
    static SendTextAndImageActivity openSendScreen(ActivityInTab tab, int item) {
        openFuncMenu(tab).findViewById(item).performClick();
        // The click's work is posted to the main looper; it has to run before the started activity
        // can be read.
        shadowOf(Looper.getMainLooper()).idle();
        // The fragment starts the send screen for a result, so it is only found in the for-result
        // queue.
        Intent intent = shadowOf(tab).getNextStartedActivityForResult().intent;
        return AppTestCase.launch(SendTextAndImageActivity.class, intent);
    }

    /** Taps the action bar's right button; returns the menu window it opens. */
    static BroadcastFuncMenuView openFuncMenu(ActivityInTab tab) {
        ViewGroup right = (ViewGroup) tab.findViewById(R.id.action_bar_right_button_container);
        right.getChildAt(0).performClick();
        BroadcastFuncMenuView menu = null;
        // The menu opens in its own window, outside the activity's view tree, so every window root
        // is searched. The last match wins, and the result is null if no menu opened.
        for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
            View root = WindowManagerGlobal.getInstance().getRootView(name);
            if (root instanceof BroadcastFuncMenuView) {
                menu = (BroadcastFuncMenuView) root;
            }
        }
        return menu;
    }

    /**
     * Creates any missing parent directories first. The result is a real, decodable 320x240 solid
     * blue JPEG at quality 90, for screens that read the picture back.
     */
    static void writeJpeg(File file) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }
}
