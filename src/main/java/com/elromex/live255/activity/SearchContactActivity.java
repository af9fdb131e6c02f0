/*
 * Runs a user search from the typed text and shows the hits in one list view, switching between
 * four result sets: all hits, and the hits of the screen-name, YuncaiId and mobile-number
 * searches. Up to three searches run at once, and a shared countdown field decides when the last
 * one has answered. At that point the combined list is built, the current tab is redrawn and the
 * progress dialog closes. Each result row is a map whose keys feed the row views. Tapping a row's
 * button adds that user as a friend and relabels the matching rows in every list. Tapping a row
 * opens that user's profile.
 */
package com.elromex.live255.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elromex.libbridge.ContactModel;
import com.elromex.live255.R;
import com.elromex.live255.adapter.ContactListSimpleAdapter;
import com.elromex.live255.api.ResponseHandler;
import com.elromex.live255.api.UserAPIClient;
import com.elromex.live255.preference.UserPreference;
import com.elromex.live255.utils.ContactUtils;
import com.elromex.live255.utils.Json;
import com.elromex.live255.utils.TimelineUtils;
import com.elromex.live255.utils.UIUtilities;
import com.elromex.live255.widget.ActionBarView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the adapters' button delegate: the adapters call clickButton for a row's add button and
 * use getActivity to get this activity.
 */
public class SearchContactActivity extends Activity implements ContactListSimpleAdapter.AddButtonClickDelegate {
    /**
     * Tag for the Log calls in the response handlers below.
     */
    static final String TAG = "SearchContactActivity";

    /** action bar. */
    private ActionBarView mActionBarView;
    
    /** search edit text. */
    private EditText mSearchEditText;
    /**
     * These four text views act as tabs. A click on one calls selectSearchIndex, which restyles
     * all four and binds the list view to the matching adapter.
     */
    private TextView mSearchAllTextView;
    private TextView mSearchScreenNameTextView;
    private TextView mSearchYuncaiIdTextView;
    private TextView mSearchMobileTextView;
    
    /** search result list view. */
    private ListView mSearchContactListView;
    
    /**
     * Each adapter is built over one of the four result lists below. The lists are only cleared
     * and refilled after initDataSource, never reassigned, so each adapter keeps the list it was
     * given.
     */
    private ContactListSimpleAdapter mAllAdapter;
    private ContactListSimpleAdapter mScreenNameAdapter;
    private ContactListSimpleAdapter mYuncaiIdAdapter;
    private ContactListSimpleAdapter mMobileAdapter;
    
    /** 
     * search result : All. 
     */
    private ArrayList<HashMap<String, Object>> map_searchAllContact_list = null;
    
    /** 
     * search result : ScreenName. 
     */
    private ArrayList<HashMap<String, Object>> map_searchScreenNameContact_list = null;
    
    /** 
     * search result : YuncaiId. 
     */
    private ArrayList<HashMap<String, Object>> map_searchYuncaiIdContact_list = null;
    
    /** 
     * search result : Mobile. 
     */
    private ArrayList<HashMap<String, Object>> map_searchMobileContact_list = null;
    
    /** 
     * need wait search api count. 
     */
    private int mNeedSearchApiCount;
    
    /**
     * search index. 
     */
    public enum SearchContactSelectIndex {
        /**
         * The order of these values has no effect here; selectSearchIndex and
         * currentSelectContactInfo switch on each value by name.
         */
        kSearchContact_All,
        kSearchContact_ScreenName,
        kSearchContact_YuncaiId,
        kSearchContact_MobileNum,
    }
    /* current select index. */
    SearchContactSelectIndex mCurrentSelectIndex;

    /**
     * initDataSource must run before selectSearchIndex, because the display methods bind the
     * adapters it creates. setupViews must also run first, because selectSearchIndex restyles the
     * tab views it finds.
     */
    @Override
    public void onCreate(final Bundle icicle) {
        super.onCreate(icicle);
        /* Sets layout. */
        this.setContentView(R.layout.search_contact_activity);
        
        /* init data source. */
        initDataSource();
        
        /* Set up views. */
        setupViews();
        
        /* set select index. */
        this.selectSearchIndex(SearchContactSelectIndex.kSearchContact_All);
        
        // The row listener reads mCurrentSelectIndex, which selectSearchIndex has already set to
        // the All tab.
        initItemOnClick();
    }

    private void setupViews() {
        initActionBarView();
        
        mSearchAllTextView = (TextView)findViewById(R.id.searchContactAllTextView);
        mSearchAllTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectSearchIndex(SearchContactSelectIndex.kSearchContact_All);
            }
        });
        
        mSearchScreenNameTextView = (TextView)findViewById(R.id.searchContactScreenNameTextView);
        mSearchScreenNameTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectSearchIndex(SearchContactSelectIndex.kSearchContact_ScreenName);
            }
        });
        
        mSearchYuncaiIdTextView = (TextView)findViewById(R.id.searchContactYuncaiIdTextView);
        mSearchYuncaiIdTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectSearchIndex(SearchContactSelectIndex.kSearchContact_YuncaiId);
            }
        });
        
        mSearchMobileTextView = (TextView)findViewById(R.id.searchContactMobileNumTextView);
        mSearchMobileTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectSearchIndex(SearchContactSelectIndex.kSearchContact_MobileNum);
            }
        });

        mSearchEditText = (EditText) findViewById(R.id.searchContactEditText);
        mSearchEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
                boolean ret = false;
                // Reacting only on ACTION_UP means one press of Enter runs one search rather than
                // two, once for key down and once for key up. Returning true marks the key as
                // handled.
                if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    /* search contact. */
                    searchContact(mSearchEditText.getText().toString());
                    ret = true;
                }
                
                return ret;
            }
        });
        
        mSearchContactListView = (ListView)findViewById(R.id.searchContactListView);
    }
    
    /**
     * fromColumns and toLayoutIDs pair up by position: "avatar" goes to the avatar image view,
     * "screenName" to the screen-name text, and so on up to "addButtonText" for the add button.
     * updateSearchResult must put these exact keys. It also stores "id" and "ShowAddButton", which
     * are not bound to any view here.
     */
    private void initDataSource() {
        map_searchAllContact_list = new ArrayList<HashMap<String, Object>>();
        map_searchScreenNameContact_list = new ArrayList<HashMap<String, Object>>();
        map_searchYuncaiIdContact_list = new ArrayList<HashMap<String, Object>>();
        map_searchMobileContact_list = new ArrayList<HashMap<String, Object>>();
        
        ContactListSimpleAdapter.AvatarLoader avatarLoader = new ContactListSimpleAdapter.AvatarLoader() {
            @Override
            public void loadAvatar(String avatarUrl, String id, TimelineUtils.NetImageHandler imageHandler) {
                TimelineUtils.loadAvatarImage(avatarUrl, id, imageHandler);
            }
        };
        
        // STEP 1. List of all columns to display
        String [] fromColumns = {"avatar", "screenName", "channel", "attribute", "addButtonText"};
        // STEP 2. View IDs which will have the respective column contents inserted
        int[] toLayoutIDs = {R.id.contactListViewAvatarImageView, R.id.contactListViewScreenNameTextView, R.id.contactListViewChannelTextView, R.id.contactListViewAttributeTextView, R.id.contactListViewAddButton};
        
        mAllAdapter = new ContactListSimpleAdapter(this, map_searchAllContact_list, R.layout.contact_listview_item, fromColumns, toLayoutIDs, this, avatarLoader);
        mScreenNameAdapter= new ContactListSimpleAdapter(this, map_searchScreenNameContact_list, R.layout.contact_listview_item, fromColumns, toLayoutIDs, this, avatarLoader);
        mYuncaiIdAdapter = new ContactListSimpleAdapter(this, map_searchYuncaiIdContact_list, R.layout.contact_listview_item, fromColumns, toLayoutIDs, this, avatarLoader);
        mMobileAdapter= new ContactListSimpleAdapter(this, map_searchMobileContact_list, R.layout.contact_listview_item, fromColumns, toLayoutIDs, this, avatarLoader);
    }
    
    /**
     * Looks up the row at a list position in whichever list the current tab shows, and returns
     * null when the position is out of range. For example, with the ScreenName tab holding 2 rows,
     * index 1 returns the second map and index 2 returns null.
     */
    private HashMap<String, Object> currentSelectContactInfo(int index) {

        switch(mCurrentSelectIndex) {

        case kSearchContact_All:
            if ((index >= 0) && (index < map_searchAllContact_list.size())) {
                return map_searchAllContact_list.get(index);
            }
            break;
            
        case kSearchContact_ScreenName:
            if ((index >= 0) && (index < map_searchScreenNameContact_list.size())) {
                return map_searchScreenNameContact_list.get(index);
            }
            break;
            
        case kSearchContact_YuncaiId:
            if ((index >= 0) && (index < map_searchYuncaiIdContact_list.size())) {
                return map_searchYuncaiIdContact_list.get(index);
            }
            break;
            
        case kSearchContact_MobileNum:
            if ((index >= 0) && (index < map_searchMobileContact_list.size())) {
                return map_searchMobileContact_list.get(index);
            }
            break;
        }
        
        return null;
    }
    
    /**
     * First resets all four tabs to their unselected background and colour, then highlights only
     * the chosen tab and binds its adapter. Code after a search and after adding a friend calls
     * this again with mCurrentSelectIndex to redraw the visible list.
     */
    private void selectSearchIndex(SearchContactSelectIndex index) {
        mSearchAllTextView.setBackgroundResource(R.drawable.kind_search_text_view_all);
        mSearchAllTextView.setTextColor(
                this.getResources().getColor(R.color.color_4a8ff8a10));
        mSearchScreenNameTextView.setBackgroundResource(R.drawable.kind_search_text_view_middle);
        mSearchScreenNameTextView.setTextColor(
                this.getResources().getColor(R.color.color_4a8ff8a10));
        mSearchYuncaiIdTextView.setBackgroundResource(R.drawable.kind_search_text_view_middle);
        mSearchYuncaiIdTextView.setTextColor(
                this.getResources().getColor(R.color.color_4a8ff8a10));
        mSearchMobileTextView.setBackgroundResource(R.drawable.kind_search_text_view_mobile);
        mSearchMobileTextView.setTextColor(
                this.getResources().getColor(R.color.color_4a8ff8a10));
        // Stored before the switch so that later calls to currentSelectContactInfo,
        // updateAllSearchResult and refreshAdapter act on the tab now shown.
        mCurrentSelectIndex = index;
        switch(index) {
        case kSearchContact_All:
            mSearchAllTextView.setBackgroundResource(R.drawable.kind_search_text_view_all_select);
            mSearchAllTextView.setTextColor(Color.WHITE);
            displaySearchAllResult();
            break;
        case kSearchContact_ScreenName:
            // The two middle tabs use the plain colour as their selected background. The end tabs
            // have their own selected drawables.
            mSearchScreenNameTextView.setBackgroundResource(R.color.color_4a8ff8a10);
            mSearchScreenNameTextView.setTextColor(Color.WHITE);
            displaySearchScreenNameResult();
            break;
        case kSearchContact_YuncaiId:
            mSearchYuncaiIdTextView.setBackgroundResource(R.color.color_4a8ff8a10);
            mSearchYuncaiIdTextView.setTextColor(Color.WHITE);
            displayYuncaiIdResult();
            break;
        case kSearchContact_MobileNum:
            mSearchMobileTextView.setBackgroundResource(R.drawable.kind_search_text_view_mobile_select);
            mSearchMobileTextView.setTextColor(Color.WHITE);
            displayMobileNumResult();
            break;
        }
    }
    
    /**
     * display : All search.
     */
    private void displaySearchAllResult() {
       // Rebinds only when a different adapter is showing. notifyDataSetChanged then redraws the
       // rows from the list's current contents, which may have changed since the last bind.
       if (mSearchContactListView.getAdapter() != mAllAdapter) {
           mSearchContactListView.setAdapter(mAllAdapter);
       }
       mAllAdapter.notifyDataSetChanged();
   }
    
    /**
     * display : screen name search.
     */
    private void displaySearchScreenNameResult() {
        if (mSearchContactListView.getAdapter() != mScreenNameAdapter) {
            mSearchContactListView.setAdapter(mScreenNameAdapter);
        }
        mScreenNameAdapter.notifyDataSetChanged();
    }
    
    /**
     * display : Yuncai Id.
     */
    private void displayYuncaiIdResult() {
        if (mSearchContactListView.getAdapter() != mYuncaiIdAdapter) {
            mSearchContactListView.setAdapter(mYuncaiIdAdapter);
        }
        mYuncaiIdAdapter.notifyDataSetChanged();
    }
    
    /**
     * display : Mobile Num.
     */
    private void displayMobileNumResult() {
        if (mSearchContactListView.getAdapter() != mMobileAdapter) {
            mSearchContactListView.setAdapter(mMobileAdapter);
        }
        mMobileAdapter.notifyDataSetChanged();
    }
    
    /**
     * Search contact.
     * <p>
     * @param searchText search text
     */
    private void searchContact(String searchText) {
        // Takes focus off the box and hides the soft keyboard before searching. This runs even
        // when the text is empty.
        if (mSearchEditText.isFocused()) {
            mSearchEditText.clearFocus();
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mSearchEditText.getWindowToken(), 0);
        }
        
        // Empty text starts no search and leaves every list holding its previous results.
        if (!TextUtils.isEmpty(searchText))
        {
            /* clear all search array list. */
            map_searchAllContact_list.clear();
            // All four lists are cleared together so that no rows from the last search remain,
            // including the All list that updateAllSearchResult refills.
            map_searchScreenNameContact_list.clear();
            map_searchYuncaiIdContact_list.clear();
            map_searchMobileContact_list.clear();
            /* set need Wait Search ApiCount == 3, because maybe have three search action. */
            mNeedSearchApiCount = 3;
            /* show loading progress. */
            final ProgressDialog loadingDialog = ProgressDialog.show(
                    this, "", getString(R.string.access_network)
                    + "...", true, false);
            /* search user by Yuncai id : only if the text is numeric. */
            if (isValidSearchYuncaiId(searchText)) {
                // The dialog is shown as non-cancelable, so it stays up until whichever callback
                // brings the countdown to zero. The id search only runs when isValidSearchYuncaiId
                // accepts the whole text as digits.
                UserAPIClient.instance().searchUserById(searchText, new ResponseHandler() {
                    public void onSuccess(JSONObject json) {
                        if (json != null) {
                            updateSearchResult(map_searchYuncaiIdContact_list, json);
                        }
                        // Each callback, success or failure, takes one off the countdown. Only the
                        // callback that reaches zero merges the results and closes the dialog, so
                        // the merge happens once per search.
                        mNeedSearchApiCount--;
                        if (mNeedSearchApiCount == 0) {
                            updateAllSearchResult();
                            loadingDialog.cancel();
                        }
                    }
                    public void onFailure(JSONObject json) {
                        Log.v(TAG, "search yuncai id failure");
                        mNeedSearchApiCount--;
                        if (mNeedSearchApiCount == 0) {
                            updateAllSearchResult();
                            loadingDialog.cancel();
                        }
                    }
                });
            }
            else {
                // A skipped search still counts down, so the start value of 3 always matches the
                // number of callbacks that will arrive. For "abc" both checks fail and the count
                // is 1 before the screen-name request. For "42" only the mobile check fails,
                // leaving 2. For "12345678901" all three searches run and the count stays at 3.
                mNeedSearchApiCount--;
            }
            
            // The mobile search runs only for text that isValidSearchMobileNum accepts. Any such
            // text is also all digits, so the id search runs for it too.
            if (isValidSearchMobileNum(searchText)) {
                UserAPIClient.instance().searchUserByMobileNum(searchText, new ResponseHandler() {
                    public void onSuccess(JSONObject json) {
                        if (json != null) {
                            updateSearchResult(map_searchMobileContact_list, json);
                        }
                        mNeedSearchApiCount--;
                        if (mNeedSearchApiCount == 0) {
                            updateAllSearchResult();
                            loadingDialog.cancel();
                        }
                    }
                    public void onFailure(JSONObject json) {
                        Log.v(TAG, "search mobile failure");
                        mNeedSearchApiCount--;
                        if (mNeedSearchApiCount == 0) {
                            updateAllSearchResult();
                            loadingDialog.cancel();
                        }
                   }
                });
            }
            else {
                mNeedSearchApiCount--;
            }
            
            /* search user by ScreenName : anyway do it. */
            UserAPIClient.instance().searchUserByScreenName(searchText, new ResponseHandler() {
                @Override
                public void onSuccess(JSONObject json) {
                    // The screen-name search runs for any non-empty text. Its request goes out
                    // only after both skip decrements, so the countdown cannot reach zero before
                    // this request has been sent.
                    if (json != null) {
                        updateSearchResult(map_searchScreenNameContact_list, json);
                    }
                    mNeedSearchApiCount--;
                    if (mNeedSearchApiCount == 0) {
                        updateAllSearchResult();
                        loadingDialog.cancel();
                    }
                }
                public void onFailure(JSONObject json) {
                    Log.v(TAG, "search screenName failure");
                    mNeedSearchApiCount--;
                    if (mNeedSearchApiCount == 0) {
                        updateAllSearchResult();
                        loadingDialog.cancel();
                    }
                }
            });
        }
    }
    
    /**
     * Search contact : update search result。
     * <p>
     * @param list result list
     * @param json json
     */
    private void updateSearchResult(ArrayList<HashMap<String, Object>> list, JSONObject json) {
        // Appends one row map per element of the "result" array. Screen name and avatar come from
        // each element's "login_meta" object, and the id comes from "_id", with "" if it is
        // missing. A JSONException ends the loop, and the rows added before it stay in the list.
        if (json != null) {
            JSONArray searchJsonArray = Json.getJSONArray(json, "result");
            ContactModel.ContactList contactList = ContactModel.getContactList();
            try {
                int jsonLength = searchJsonArray.length();

                for( int i=0; i<jsonLength; i++ ) {
                    JSONObject userJson = searchJsonArray.getJSONObject(i);
                    JSONObject loginMeta = Json.getJSONObject(userJson, "login_meta");
                    String id = Json.getValue(userJson, "_id", "").toString();
                    HashMap<String, Object> tmpmap = new HashMap<String, Object>();
                    tmpmap.put("avatar", Json.getString(loginMeta, "avatar_url"));
                    tmpmap.put("screenName", Json.getString(loginMeta, "screen_name"));
                    // The channel text is the id label, a space, then the id. For id 42 it reads
                    // "<label> 42".
                    String channel = getString(R.string.user_contact_yuncaiId) + " " + id;
                    tmpmap.put("channel", channel);
                    tmpmap.put("id", id);
                    // The add button is flagged only for rows that are not the signed-in user's
                    // own account.
                    if (!UserPreference.getUserId(this).equals(id)) {
                        tmpmap.put("ShowAddButton", "show");
                    }
                    
                    // Existing friends get the padded friend label and everyone else gets the add
                    // label. clickButton and refreshAdapterItem rely on this same friend check and
                    // label.
                    if (ContactUtils.isFriend(contactList, null, id)) {
                        tmpmap.put("addButtonText", getFriendButtonText());
                    } else {
                        tmpmap.put("addButtonText", getString(R.string.user_contact_add_as_friend));
                    }
                    list.add(tmpmap);
                }
            }
            catch (JSONException e) {
            }
        }
    }
    
    /**
     * Builds the All list from the other three in this order: screen name, then id, then mobile.
     * Duplicates are kept, so a user found by both id and screen name appears twice. The current
     * tab is then redrawn, and the toast shows only when all three searches found nothing.
     */
    private void updateAllSearchResult() {
        map_searchAllContact_list.addAll(map_searchScreenNameContact_list);
        map_searchAllContact_list.addAll(map_searchYuncaiIdContact_list);
        map_searchAllContact_list.addAll(map_searchMobileContact_list);
        selectSearchIndex(mCurrentSelectIndex);
        if (map_searchAllContact_list.size() <= 0) {
            UIUtilities.showToast(getApplicationContext(), getString(R.string.search_contact_search_nothing));
        }
    }
    
    /**
     * String.matches must cover the whole text, so "0042" passes while "42a" and "-42" fail.
     */
    private boolean isValidSearchYuncaiId(String searchText) {
        return (!TextUtils.isEmpty(searchText) && searchText.matches("\\d{1,}"));
    }
    
    private boolean isValidSearchMobileNum(String searchText) {
        // Requires exactly 11 characters: a leading '1' followed by ten digits. "12345678901"
        // passes, while "22345678901" and the 10-digit "1234567890" fail.
        return (!TextUtils.isEmpty(searchText) && (searchText.length()==11) && searchText.matches("^1\\d{9}\\d$"));
    }

    /**
     * Does nothing for a null id or for someone already in the friend list. Otherwise it sends a
     * one-element id list. On success it records the response in the friend list and relabels the
     * rows. On failure it only closes the dialog, so the button label does not change.
     */
    @Override
    public void clickButton(final String contactId, final int position) {
        if (contactId != null) {
            ContactModel.ContactList contactList = ContactModel.getContactList();
            if (!ContactUtils.isFriend(contactList, null, contactId)) {
                /* show loading progress. */
                final ProgressDialog loadingDialog = ProgressDialog.show(
                        this, "", getString(R.string.access_network)
                        + "...", true, false);
                ArrayList<String> contactIdList = new ArrayList<String>();
                contactIdList.add(contactId);
                UserAPIClient.instance().addYuncaiContact(contactIdList, new ResponseHandler() {
                    public void onSuccess(JSONObject json) {
                        ContactUtils.addContactFriendList(json);
                        refreshAdapter(contactId, position);
                        loadingDialog.cancel();
                    }
                    public void onFailure(JSONObject json) {
                        Log.v(TAG, "add yuncai contact failure");
                        loadingDialog.cancel();
                    }
                });
            }
        }
    }

    /**
     * Returns this activity to the adapters that call the delegate.
     */
    @Override
    public Activity getActivity() {
        return this;
    }
    
    /**
     * The friend label is padded with four spaces before it and five after. updateSearchResult and
     * refreshAdapterItem both call this method, so the label is the same in both places.
     */
    private String getFriendButtonText()
    {
        return "    " + getString(R.string.user_contact_friend_contact_button) + "     ";
    }
    
    /**
     * Updates every row whose "id" equals friendId, not just the first one. This matters for the
     * All list, where one user can appear more than once.
     */
    private void refreshAdapterItem(ArrayList<HashMap<String, Object>> list, String friendId) {
        for (HashMap<String, Object> tmpmap : list) {
            String tmpId = (String)tmpmap.get("id");
            if (tmpId.equals(friendId)) {
                tmpmap.put("addButtonText", getFriendButtonText());
            }
        }
    }
    
    /**
     * All four lists are relabelled because the same user may sit in several of them. Re-selecting
     * the current tab then redraws whichever list is visible.
     */
    private void refreshAdapter(String contactId, int position) {
        refreshAdapterItem(map_searchAllContact_list, contactId);
        refreshAdapterItem(map_searchScreenNameContact_list, contactId);
        refreshAdapterItem(map_searchYuncaiIdContact_list, contactId);
        refreshAdapterItem(map_searchMobileContact_list, contactId);
        selectSearchIndex(mCurrentSelectIndex);
    }
    
    /**
     * Opening a profile is skipped for the signed-in user's own row. Positions are resolved
     * against the current tab's list through currentSelectContactInfo.
     */
    private void initItemOnClick() {
        mSearchContactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                
                HashMap<String, Object> map = currentSelectContactInfo(position);
                if (map != null) {
                    String contactId = (String)map.get("id");
                    if (!UserPreference.getUserId(SearchContactActivity.this).equals(contactId)) {
                        String screenName = (String)map.get("screenName");
                        String avatarUrl = (String)map.get("avatar");
                        Intent intent = new Intent(SearchContactActivity.this, SomeoneProfileActivity.class);
                        intent.putExtra("com.elromex.live255.activity.EXTRA_SomeoneProfileAvatarUrl", avatarUrl);
                        intent.putExtra("com.elromex.live255.activity.EXTRA_SomeoneProfileIsSimpleProfile", false);
                        intent.putExtra("com.elromex.live255.activity.EXTRA_SomeoneProfileScreenName", screenName);
                        // The profile screen receives the user id as an int parsed from the row's
                        // string id. The other extras are copied from the row map.
                        intent.putExtra("com.elromex.live255.activity.EXTRA_SomeoneProfileUserId", Integer.parseInt(contactId));
                        startActivity(intent);
                    }
                }
            }
            
        });
    }
    
    /**
     * The right button is hidden and the left button closes this activity.
     */
    private void initActionBarView() {
        mActionBarView = (ActionBarView) findViewById(R.id.searchContactActionBarView);
        mActionBarView.mRightButton.setVisibility(View.INVISIBLE);
        mActionBarView.mTitleTextView.setText(R.string.import_contact_search_user_button_title);
        
        mActionBarView.mLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchContactActivity.this.finish();
            }
        });
    }
}
