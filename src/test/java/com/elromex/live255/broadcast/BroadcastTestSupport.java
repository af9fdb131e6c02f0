package com.elromex.live255.broadcast;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;


import com.elromex.live255.R;
import com.elromex.live255.activity.ActivityInTab;
import com.elromex.live255.testing.AppTestCase;

import com.elromex.live255.activity.MainTabActivity;
import com.elromex.live255.fragment.BroadcastFragment;

import java.util.ArrayList;
import java.util.List;

/** Finds the broadcast screens' lists and reads their rows as the user sees them. */
final class BroadcastTestSupport {

    private BroadcastTestSupport() {
    }

    /** Signs in and switches the main tabs to the third tab, the broadcast timeline. */
    static ActivityInTab openBroadcastTab(String identity, String password) {
        MainTabActivity tabs = AppTestCase.signInToTabs(identity, password);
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
        for (int i = list.getHeaderViewsCount(); i < adapter.getCount() - list.getFooterViewsCount(); i++) {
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
}
