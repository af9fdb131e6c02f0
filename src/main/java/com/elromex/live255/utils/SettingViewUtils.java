/*
 * Finds a SimpleMenuItem by tag in a settings adapter through a linear scan.
 */
package com.elromex.live255.utils;

import com.elromex.live255.adapter.SettingViewAdapter;
import com.elromex.live255.model.SimpleMenuItem;

public final class SettingViewUtils {
    /**
     * Returns the first item whose tag matches, skipping non-SimpleMenuItem entries, or null if
     * nothing matches.
     */
    public static SimpleMenuItem getMenuItemWithTag(SettingViewAdapter adapter, int tag) {
        for (int i = 0; i < adapter.getCount(); i++) {
            Object object = adapter.getItem(i);
            if (object instanceof SimpleMenuItem) {
                if (((SimpleMenuItem) object).getTag() == tag) {
                    return (SimpleMenuItem) object;
                }
            }
        }
        return null;
    }

}
