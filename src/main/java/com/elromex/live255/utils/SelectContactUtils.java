/*
 * Starts SelectContactActivity from a Context, an Activity or a support Fragment. It optionally
 * passes a set of user ids under INTENT_CONTACT_SELECT_FILTER_SET and a group-pick flag. The
 * string constants are the intent extra keys shared with that activity, including the two result
 * keys.
 */
package com.elromex.live255.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.elromex.live255.activity.SelectContactActivity;

import java.util.HashSet;

public class SelectContactUtils {
    
    public static final String INTENT_CONTACT_PICK_GROUP = "com.elromex.live255.contact.pick_group";
    public static final String INTENT_CONTACT_SELECT_FILTER_SET = "com.elromex.live255.contact.select_filter_set";
    public static final String INTENT_CONTACT_SELECT_RESULT_LIST = "com.elromex.live255.contact.select_result_list";
    public static final String INTENT_CONTACT_SELECT_RESULT_GROUP = "com.elromex.live255.contact.select_result_group";
    
    /**
     * Starts the picker without expecting a result, and passes no pick-group flag.
     */
    public static void startSelectContactActivity(Context context, HashSet<String> filterUids){
        Intent intent = new Intent(context, SelectContactActivity.class);
        // The filter extra is added only when the set is non-empty, so the picker sees no extra
        // for both null and empty sets. HashSet is Serializable, so putExtra stores it as a
        // Serializable.
        if(filterUids != null && filterUids.size() > 0){
            intent.putExtra(INTENT_CONTACT_SELECT_FILTER_SET, filterUids);
        }
        context.startActivity(intent);
    }
    
    public static void startSelectContactActivityResult(Activity activity, HashSet<String> filterUids, int requestCode ){
        Intent i = new Intent(activity, SelectContactActivity.class);
        if(filterUids != null && filterUids.size() > 0){
            i.putExtra(INTENT_CONTACT_SELECT_FILTER_SET, filterUids);
        }
        activity.startActivityForResult(i, requestCode);
    }
    
    /**
     * The result is delivered to this fragment's onActivityResult. The fragment must be attached,
     * because getActivity() supplies the intent's context.
     */
    public static void startSelectContactActivityResult(Fragment fragment, HashSet<String> filterUids, boolean pickGroup, int requestCode ){
        Intent i = new Intent(fragment.getActivity(), SelectContactActivity.class);
        if(filterUids != null && filterUids.size() > 0){
            i.putExtra(INTENT_CONTACT_SELECT_FILTER_SET, filterUids);
        }
        // The flag is always written here, even when false, unlike the filter set.
        i.putExtra(INTENT_CONTACT_PICK_GROUP, pickGroup);
        fragment.startActivityForResult(i, requestCode);
    }

    public static void startSelectContactActivityResult(Activity activity, HashSet<String> filterUids, boolean pickGroup, int requestCode ){
        Intent i = new Intent(activity, SelectContactActivity.class);
        if(filterUids != null && filterUids.size() > 0){
            i.putExtra(INTENT_CONTACT_SELECT_FILTER_SET, filterUids);
        }
        i.putExtra(INTENT_CONTACT_PICK_GROUP, pickGroup);
        activity.startActivityForResult(i, requestCode);
    }
}
