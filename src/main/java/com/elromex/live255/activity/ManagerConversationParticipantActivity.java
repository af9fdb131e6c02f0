/*
 * Shows and edits one conversation's settings: a grid of its members with optional add and delete
 * buttons, a notification switch, a pin-to-top switch and a title row. onCreate reads the
 * conversation and an editable flag from the intent, then builds an ordered list of row objects
 * that ManagerConversationParticipantAdapter draws. Member lists load asynchronously, and each
 * callback rebuilds the rows through refreshListView. When the conversation has a valid id,
 * member, title and mute changes go to the server first and are applied locally only on success;
 * otherwise they change the in-memory conversation alone. Successful server changes save the
 * returned PLTMessage and announce it through a local broadcast.
 */
package com.elromex.live255.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.Switch;

import com.elromex.libbridge.ContactModel.FriendItem;
import com.elromex.live255.R;
import com.elromex.live255.adapter.GroupPerFuncAdapter.FuncButtonType;
import com.elromex.live255.adapter.GroupPerFuncAdapter.GroupPerViewFuncItem;
import com.elromex.live255.adapter.GroupPerNormalAdapter.GroupPerViewNormalItem;
import com.elromex.live255.adapter.GroupPerViewAdapter;
import com.elromex.live255.adapter.GroupPerViewAdapter.ClickGroupPerViewListener;
import com.elromex.live255.adapter.ManagerConversationParticipantAdapter;
import com.elromex.live255.adapter.row.SimpleSwitchRowAdapter;
import com.elromex.live255.api.MessageAPIClient;
import com.elromex.live255.api.ResponseHandler;
import com.elromex.live255.model.GridViewMenuItem;
import com.elromex.live255.model.PLTConversation;
import com.elromex.live255.model.PLTMessage;
import com.elromex.live255.model.PLTUser;
import com.elromex.live255.model.SimpleMenuItem;
import com.elromex.live255.model.SimpleSwitchMenuItem;
import com.elromex.live255.preference.UserPreference;
import com.elromex.live255.service.AppContext;
import com.elromex.live255.utils.ContactUtils;
import com.elromex.live255.utils.ConversationUtils;
import com.elromex.live255.utils.Json;
import com.elromex.live255.utils.SelectContactUtils;
import com.elromex.live255.utils.UIUtilities;
import com.elromex.live255.widget.ActionBarView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the delegate for both the member grid (member, add, delete and mark-delete clicks) and
 * the switch rows, so those adapters call back into the methods below.
 */
public class ManagerConversationParticipantActivity extends Activity implements ClickGroupPerViewListener,
        SimpleSwitchRowAdapter.SimpleSwitchRowAdapterDelegate {

    final static String TAG = ManagerConversationParticipantActivity.class.getSimpleName();

    /**
     * Intent extra key for the PLTConversation to manage; callers are expected to supply it, since
     * onCreate and the views use the conversation without a null check.
     */
    public static String EXTRA_Conversation = "com.elromex.live255.ManagerConversationParticipantActivity.conversation";
    /**
     * Intent extra key for the editable flag; when it is absent mEditable stays false, which hides
     * the add and delete buttons and blocks opening member profiles.
     */
    public static String EXTRA_Editable = "com.elromex.live255.ManagerConversationParticipantActivity.editable";

    private ListView mListView;
    /**
     * Rows in display order: the member grid first (added inside initGridView), then the mute
     * switch, the pin switch and the title row. switchValueChanged indexes this list directly with
     * the adapter position, so the two orders must stay the same.
     */
    private List<Object> mMenuItems;
    private ManagerConversationParticipantAdapter mListViewItemAdapter;

    private ActionBarView mActionBarView;
    private PLTConversation mPLTConversation;

    /**
     * Members shown in the grid; each holds its user id as a string that is parsed back to an int
     * for profiles, removal and comparisons.
     */
    private ArrayList<GroupPerViewNormalItem> mConversationMembers;
    /**
     * Add/delete buttons for the grid; it is recreated empty on each build and filled only when
     * members may be changed.
     */
    private ArrayList<GroupPerViewFuncItem> mFuncButtonList;

    private boolean mEditable, mAllowOnlyMe, mIsGroupConversation;
    /**
     * Stays false until a member list arrives from the server or the contact group;
     * refreshListView copies it onto every switch row, including pin-to-top, which starts
     * disabled.
     */
    private boolean mIsEnableApnSwitch = false;

    /**
     * Request codes that let onActivityResult tell the title editor's result from the contact
     * picker's.
     */
    private final static int CONVERSATION_NAME_REQUEST_CODE = 100;
    private final static int SELECT_CONTACT_REQUEST_CODE = 101;

    /**
     * Tags that identify rows in click and switch callbacks independently of their position.
     */
    private final static int MENU_ITEM_TAG_CHNAGE_TITLE = 500;
    private final static int MENU_ITEM_TAG_MUTE = 501;
    private final static int MENU_ITEM_TAG_PIN_TO_TOP = 502;

    /**
     * Result extra key under which the possibly modified conversation is handed back when the user
     * leaves with the left button.
     */
    public static String INTENT_MANAGER_CONVERSATION_RESULT = "com.elromex.live255.ManagerConversationParticipantActivity.result";

    /**
     * Local broadcast action sent after a successful server-side participant or title change; the
     * extra carries the saved PLTMessage built from the response.
     */
    public static final String BROADCAST_MANAGER_PARTICIPANT = "com.elromex.android.managerconversation.participant";
    public static final String BROADCAST_MANAGER_PARTICIPANT_EXTRA = "com.elromex.android.managerconversation.participant.extra";

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.manager_conversation_participant_activity);

        if (getIntent().hasExtra(EXTRA_Conversation)) {
            mPLTConversation = (PLTConversation) getIntent().getExtras().get(EXTRA_Conversation);
        }

        if (getIntent().hasExtra(EXTRA_Editable)) {
            mEditable = getIntent().getExtras().getBoolean(EXTRA_Editable);
        }

        // check if only me
        if (ConversationUtils.isValidPid(mPLTConversation.getObjectId())) {
            mAllowOnlyMe = mPLTConversation.allowsOnlyMe();
        }

        // Decides where members come from (contact group vs. participant list) and, when true,
        // suppresses the add and delete buttons.
        mIsGroupConversation = ConversationUtils.isGroupId(mPLTConversation);

        // Must run after the three flags are set, because createAddButtonAndDeleteButton reads
        // them while the list is built.
        setupViews();

        // Registered after the views exist, so mConversationMembers is already created when a
        // user-info update arrives; onDestroy removes it.
        LocalBroadcastManager.getInstance(ManagerConversationParticipantActivity.this).registerReceiver(
                mBroadcastUserInfoDidUpdateReceiver,
                new IntentFilter("com.elromex.live255.BROADCAST_USERINFODIDUPDATE_NOTIFICATION"));
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate so the receiver does not outlive the activity.
        LocalBroadcastManager.getInstance(ManagerConversationParticipantActivity.this).unregisterReceiver(
                mBroadcastUserInfoDidUpdateReceiver);
        super.onDestroy();
    }

    private void setupViews() {
        initActionBarView();
        initListView();
    }

    private void initActionBarView() {
        mActionBarView = (ActionBarView) findViewById(R.id.managerConversationActionBarView);

        mActionBarView.mRightButton.setVisibility(View.INVISIBLE);

        // The conversation name is shown when present; otherwise a fixed title string is used.
        if (!TextUtils.isEmpty(mPLTConversation.getName())) {
            mActionBarView.mTitleTextView.setText(mPLTConversation.getName());
        } else {
            mActionBarView.mTitleTextView.setText(R.string.manager_conversation_title);
        }

        // Leaving through the left button always returns RESULT_OK with the current conversation,
        // so the caller sees title, mute, priority and participant changes made here.
        mActionBarView.mLeftButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent data = new Intent();
                data.putExtra(INTENT_MANAGER_CONVERSATION_RESULT, mPLTConversation);
                setResult(RESULT_OK, data);

                finish();
            }
        });

    }

    /**
     * initGridView adds the grid row, so it must run after mMenuItems is created and before the
     * other rows to keep the grid first.
     */
    private void initListView() {
        mMenuItems = new ArrayList<Object>();

        initGridView();

        // is-mute item
        SimpleSwitchMenuItem ssItem = new SimpleSwitchMenuItem(getString(R.string.message_apn_setting));
        // The switch means "notifications on", so its checked state is the inverse of the mute
        // flag.
        ssItem.setChecked(!mPLTConversation.isMute());
        // Disabled until members load; refreshListView later sets it from mIsEnableApnSwitch.
        ssItem.setEnable(mIsEnableApnSwitch);
        ssItem.setPositionType(SimpleMenuItem.ITEM_POSITION_TYPE_TOP);
        ssItem.setTag(MENU_ITEM_TAG_MUTE);
        mMenuItems.add(ssItem);

        // PIN to top item
        SimpleSwitchMenuItem pinToTopItem = new SimpleSwitchMenuItem(getString(R.string.pin_to_top));
        // Any positive priority counts as pinned; unpinning writes 0 in switchValueChanged.
        pinToTopItem.setChecked(mPLTConversation.getPriority() > 0);
        // Starts disabled; the next refreshListView enables it together with the mute switch once
        // members load.
        pinToTopItem.setEnable(false);
        pinToTopItem.setPositionType(SimpleMenuItem.ITEM_POSITION_TYPE_MIDDLE);
        pinToTopItem.setTag(MENU_ITEM_TAG_PIN_TO_TOP);
        mMenuItems.add(pinToTopItem);

        // Change title item
        String title = getString(R.string.unnaming);
        if (!TextUtils.isEmpty(mPLTConversation.getTitle())) {
            title = mPLTConversation.getTitle();
        }

        SimpleMenuItem sitem = new SimpleMenuItem(getString(R.string.manager_conversation_change_title), title);
        sitem.setPositionType(SimpleMenuItem.ITEM_POSITION_TYPE_BOTTOM);
        sitem.setTag(MENU_ITEM_TAG_CHNAGE_TITLE);
        mMenuItems.add(sitem);

        mListView = (ListView) findViewById(R.id.managerConversationListView);
        // The activity is passed both as context and as the switch-row delegate that receives
        // switchValueChanged.
        mListViewItemAdapter = new ManagerConversationParticipantAdapter(ManagerConversationParticipantActivity.this,
                ManagerConversationParticipantActivity.this);
        mListViewItemAdapter.addItems(mMenuItems);
        mListView.setAdapter(mListViewItemAdapter);
        mListViewItemAdapter.notifyDataSetChanged();

        // Only the title row reacts to a plain row click; switches and the grid handle their own
        // input through the delegate methods.
        mListView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object menuItem = parent.getItemAtPosition(position);
                if (menuItem instanceof SimpleMenuItem) {
                    // The tag, not the position, picks out the title row.
                    if (((SimpleMenuItem) menuItem).getTag() == MENU_ITEM_TAG_CHNAGE_TITLE) {
                        Intent intent = new Intent(ManagerConversationParticipantActivity.this,
                                ChangeNameActivity.class);

                        // An empty string rather than the placeholder is sent so the editor does
                        // not start with placeholder text as an actual name.
                        String title = "";
                        if (!TextUtils.isEmpty(mPLTConversation.getTitle())) {
                            title = mPLTConversation.getTitle();
                        }
                        // Passes the current title, the editor screen's title and its hint; the
                        // edited name comes back under the same change_name key in
                        // onActivityResult.
                        intent.putExtra("com.elromex.live255.change_name", title);
                        intent.putExtra("com.elromex.live255.activity.title",
                                ManagerConversationParticipantActivity.this.getResources().getString(
                                        R.string.manager_conversation_change_title));
                        intent.putExtra("com.elromex.live255.edittext.hint", ManagerConversationParticipantActivity.this
                                .getResources().getString(R.string.name_video_title));

                        startActivityForResult(intent, CONVERSATION_NAME_REQUEST_CODE);
                    }
                }
            }

        });
    }

    /**
     * Fills mConversationMembers from one of three sources; the asynchronous ones refill it later
     * and call refreshListView, which builds a new grid adapter over the updated list.
     */
    private void initGridView() {
        mConversationMembers = new ArrayList<GroupPerViewNormalItem>();

        // For a group conversation the first participant id is used as the contact group id, so
        // the participant list must not be empty here.
        if (mIsGroupConversation) {
            ContactUtils.getContactGroupMembers(mPLTConversation.getParticipantIds().get(0),
                    new ContactUtils.RequestUserHandler() {

                        @Override
                        public void onSuccess(List<PLTUser> users) {
                            // Every member starts in non-editable state, so no delete marks are
                            // shown until delete mode is entered.
                            for (PLTUser user : users) {
                                GroupPerViewNormalItem perInfo = new GroupPerViewNormalItem(user.getAvatarUrl(), user
                                        .getName(), String.valueOf(user.getObjectId()), false);
                                mConversationMembers.add(perInfo);
                            }
                            // The switches become usable only after a successful member load; the
                            // empty onFailure below leaves the grid empty and the switches
                            // disabled.
                            mIsEnableApnSwitch = true;
                            refreshListView();
                        }

                        @Override
                        public void onFailure() {
                        }

                    });
        } else {

            // Members known to the local user store are shown at once; ids that PLTUser.findUser
            // cannot resolve are skipped.
            for (Integer uid : mPLTConversation.getParticipantIds()) {
                PLTUser user = PLTUser.findUser(uid);

                if (user != null) {
                    GroupPerViewNormalItem perInfo = new GroupPerViewNormalItem(user.getAvatarUrl(), user.getName(),
                            String.valueOf(user.getObjectId()), false);
                    mConversationMembers.add(perInfo);

                }
            }

            // For a conversation that exists on the server, the server's participant list replaces
            // the locally built one.
            if (ConversationUtils.isValidPid(mPLTConversation.getObjectId())) {
                MessageAPIClient.instance().getConversationParticipants(mPLTConversation.getObjectId(),
                        mPLTConversation.getOwner().getObjectId(), new ResponseHandler() {

                            @Override
                            public void onSuccess(JSONObject json) {
                                // On failure the locally built list stays and the switches stay
                                // disabled.
                                mIsEnableApnSwitch = true;

                                // Cleared first so the server result replaces the cached entries
                                // instead of appending duplicates.
                                mConversationMembers.clear();
                                JSONArray members = Json.getJSONArray(json, "result");
                                for (int i = 0; i < members.length(); i++) {

                                    PLTUser user = new PLTUser();
                                    try {
                                        // Each member object from the response's "result" array is
                                        // parsed into a new PLTUser.
                                        user.setValuesFromJson(members.getJSONObject(i));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    // Saving the user lets later PLTUser.findUser calls, such as
                                    // in the update receiver, resolve these members.
                                    user.save();

                                    GroupPerViewNormalItem perInfo = new GroupPerViewNormalItem(user.getAvatarUrl(),
                                            user.getName(), String.valueOf(user.getObjectId()), false);
                                    mConversationMembers.add(perInfo);
                                }

                                refreshListView();
                            }

                            @Override
                            public void onFailure(JSONObject json) {

                            }

                        });
            }
        }

        // Buttons are built before the grid adapter because the adapter takes mFuncButtonList.
        createAddButtonAndDeleteButton();

        // The grid row carries the touch listener that leaves delete mode and the adapter that
        // draws members and buttons.
        GridViewMenuItem gridViewItem = new GridViewMenuItem(addClickListenerToGridView(), createGridViewAdapter());

        mMenuItems.add(gridViewItem);
    }

    /**
     * Each call makes a new adapter over the same member and button lists; refreshListView relies
     * on this to redraw the grid after changes.
     */
    private GroupPerViewAdapter createGridViewAdapter() {
        GroupPerViewAdapter adapter = new GroupPerViewAdapter(ManagerConversationParticipantActivity.this,
                ManagerConversationParticipantActivity.this, mConversationMembers, mFuncButtonList);

        return adapter;
    }

    /**
     * The button list stays empty when the view is not editable, only-me is set or the
     * conversation is a group. Otherwise an add button is always added and a delete button only
     * for the owner: an editable one-to-one conversation owned by another user gets just the add
     * button.
     */
    private void createAddButtonAndDeleteButton() {
        mFuncButtonList = new ArrayList<GroupPerViewFuncItem>();

        if (!mEditable || mAllowOnlyMe || mIsGroupConversation)
            return;

        GroupPerViewFuncItem addItem = new GroupPerViewFuncItem(FuncButtonType.BUTTON_TYPE_ADD, false,
                R.drawable.contact_group_add_button_bckground);
        mFuncButtonList.add(addItem);

        // The logged-in user's id is kept in preferences as a string and parsed here to compare
        // with the owner's id.
        if (mPLTConversation.getOwner().getObjectId() == Integer.valueOf(UserPreference
                .getUserId(AppContext.getContext()))) {
            GroupPerViewFuncItem deleteItem = new GroupPerViewFuncItem(FuncButtonType.BUTTON_TYPE_DELETE,
                    false, R.drawable.contact_group_delete_button_bckground);
            mFuncButtonList.add(deleteItem);
        }
    }

    /**
     * A touch on the grid leaves delete mode: every member and button loses its edit state and the
     * grid is redrawn; returning true consumes the touch.
     */
    private OnTouchListener addClickListenerToGridView() {

        OnTouchListener listener = new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                for (int i = 0; i < mConversationMembers.size(); i++) {
                    GroupPerViewNormalItem userInfo = mConversationMembers.get(i);
                    userInfo.setEditAble(false);
                }
                for (GroupPerViewFuncItem buttonItem : mFuncButtonList) {
                    buttonItem.setEditAble(false);
                }
                refreshListView();
                return true;
            }

        };

        return listener;

    }

    /**
     * refreshListView gives the grid row a fresh adapter, copies the switch-enable flag onto
     * switch rows and rewrites the title row's text. SimpleSwitchMenuItem is tested before
     * SimpleMenuItem so switch rows only get their enabled flag, and only the other SimpleMenuItem
     * rows get title text.
     */
    private void refreshListView() {
        for (Object item : mMenuItems) {
            if (item instanceof GridViewMenuItem) {
                GridViewMenuItem menuItem = (GridViewMenuItem) item;
                // Replacing the adapter, not just notifying, is what makes member and button
                // changes appear in the grid.
                menuItem.setGroupPerViewAdapter(createGridViewAdapter());
            } else if (item instanceof SimpleSwitchMenuItem) {
                SimpleSwitchMenuItem simpleSwitchItem = (SimpleSwitchMenuItem) item;
                simpleSwitchItem.setEnable(mIsEnableApnSwitch);
            } else if (item instanceof SimpleMenuItem) {
                SimpleMenuItem simpleItem = (SimpleMenuItem) item;
                // Same placeholder rule as in initListView, so an empty title shows the unnamed
                // text.
                String title = getString(R.string.unnaming);
                if (!TextUtils.isEmpty(mPLTConversation.getTitle())) {
                    title = mPLTConversation.getTitle();
                }
                simpleItem.setDetailText(title);
            }
        }

        mListViewItemAdapter.notifyDataSetChanged();
    }

    /**
     * Updates only the row tagged as the title row with the raw conversation title and stops at
     * the first match.
     */
    private void updateConversationTitle() {
        for (Object obj : mMenuItems) {
            if (obj instanceof SimpleMenuItem) {
                SimpleMenuItem item = (SimpleMenuItem) obj;
                if (item.getTag() == MENU_ITEM_TAG_CHNAGE_TITLE) {
                    item.setDetailText(mPLTConversation.getTitle());
                    mListViewItemAdapter.notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    /**
     * Member taps open a profile only in editable mode; position indexes mConversationMembers, so
     * member cells must come before the buttons in the grid.
     */
    @Override
    public void clickNormalBuddyView(int position) {
        if (mEditable) {
            GroupPerViewNormalItem userInfo = mConversationMembers.get(position);
            // open the member's profile
            Intent intent = new Intent(this, SomeoneProfileActivity.class);
            intent.putExtra("com.elromex.live255.activity.EXTRA_SomeoneProfileIsSimpleProfile", false);
            // The stored string contact id is parsed back to the int the profile screen expects.
            intent.putExtra("com.elromex.live255.activity.EXTRA_SomeoneProfileUserId",
                    Integer.parseInt(userInfo.getContactId()));
            intent.putExtra("com.elromex.live255.activity.EXTRA_SomeoneProfileAvatarUrl", userInfo.getAvartar());
            intent.putExtra("com.elromex.live255.activity.EXTRA_SomeoneProfileScreenName", userInfo.getScreenName());
            startActivity(intent);
        }

    }

    /**
     * Current member ids go into the filter set passed to the contact picker; the picked friends
     * come back in onActivityResult under SELECT_CONTACT_REQUEST_CODE.
     */
    @Override
    public void clickFuncAddBuddyView() {

        // add current member IDs into the filter set
        HashSet<String> filterUids = new HashSet<String>();
        for (int i = 0; i < mConversationMembers.size(); i++) {
            GroupPerViewNormalItem user = mConversationMembers.get(i);
            filterUids.add(user.getContactId());
        }

        SelectContactUtils.startSelectContactActivityResult(this, filterUids, SELECT_CONTACT_REQUEST_CODE);

        refreshListView();
    }

    /**
     * Enters delete mode: every member except the owner gets a delete mark. Example: with owner 7
     * and members 7 and 12, only 12 becomes removable; all buttons also switch to edit state.
     */
    @Override
    public void clickFuncDeleteBuddyView() {
        // Set the buddyInfo to be editable
        for (int i = 0; i < mConversationMembers.size(); i++) {
            GroupPerViewNormalItem userInfo = mConversationMembers.get(i);
            if (Integer.valueOf(userInfo.getContactId()) == mPLTConversation.getOwner().getObjectId()) {
                userInfo.setEditAble(false);
            } else {
                userInfo.setEditAble(true);
            }

        }
        // Set the buttons to be editable
        for (GroupPerViewFuncItem buttonItem : mFuncButtonList) {
            buttonItem.setEditAble(true);
        }
        refreshListView();
    }

    /**
     * Removes the first member whose contact id matches; the break right after the removal ends
     * the for-each loop before its iterator would see the changed list.
     */
    private void removeConversationMembers(String contactId) {
        for (GroupPerViewNormalItem item : mConversationMembers) {
            if (item.getContactId().equals(contactId)) {
                mConversationMembers.remove(item);
                break;
            }
        }
    }

    /**
     * Removes the first occurrence of the id (the Integer is unboxed for the comparison), writes
     * the list back and persists the conversation only when it has a valid id.
     */
    private void removeParticipantId(int removeId) {
        List<Integer> list = mPLTConversation.getParticipantIds();
        for (int i = 0; i < list.size(); i++) {
            Integer uid = list.get(i);
            if (uid == removeId) {
                list.remove(i);
                break;
            }
        }

        mPLTConversation.setParticipantIds(list);

        if (ConversationUtils.isValidPid(mPLTConversation.getObjectId())) {
            mPLTConversation.save();
        }
    }

    /**
     * Positions at or beyond the member count are ignored. The removed member is sent as a
     * one-entry list of maps with "uid", plus "name" and "avatar" only when they are non-empty.
     */
    @Override
    public void clickMarkDeleteView(int position) {
        if (position < mConversationMembers.size()) {

            final ArrayList<HashMap<String, Object>> tmpPartyArray = new ArrayList<HashMap<String, Object>>();

            final GroupPerViewNormalItem userInfo = mConversationMembers.get(position);

            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("uid", userInfo.getContactId());
            if (!TextUtils.isEmpty(userInfo.getScreenName())) {
                map.put("name", userInfo.getScreenName());
            }
            if (!TextUtils.isEmpty(userInfo.getAvartar())) {
                map.put("avatar", userInfo.getAvartar());
            }

            tmpPartyArray.add(map);

            // A server conversation is changed locally only after the server accepts the removal;
            // on failure the member stays and only a log line is written.
            if (ConversationUtils.isValidPid(mPLTConversation.getObjectId())) {
                MessageAPIClient.instance().publishConversationRemovePartyMessage(mPLTConversation.getObjectId(),
                        tmpPartyArray, new ResponseHandler() {

                            @Override
                            public void onSuccess(JSONObject json) {

                                // The grid entry and the participant id are both removed so the
                                // view and the saved conversation agree.
                                removeConversationMembers(userInfo.getContactId());
                                removeParticipantId(Integer.valueOf(userInfo.getContactId()));

                                // The response is stored as a message and broadcast so other
                                // screens can show the removal.
                                PLTMessage pltMessage = new PLTMessage();
                                pltMessage.setValuesFromJson(json);

                                pltMessage.save();

                                Intent intent = new Intent(BROADCAST_MANAGER_PARTICIPANT);
                                intent.putExtra(BROADCAST_MANAGER_PARTICIPANT_EXTRA, pltMessage);

                                LocalBroadcastManager.getInstance(ManagerConversationParticipantActivity.this)
                                        .sendBroadcast(intent);

                                refreshListView();

                            }

                            @Override
                            public void onFailure(JSONObject json) {
                                Log.v(TAG, "publishConversationRemovePartyMessage failure");

                            }

                        });
            } else {
                // Without a valid id the removal is local only: the member is removed by position
                // and the participant list is updated without a server call.
                mConversationMembers.remove(position);
                removeParticipantId(Integer.valueOf(userInfo.getContactId()));
                refreshListView();
            }

        }
    }

    /**
     * position indexes mMenuItems, so it must match the adapter's row position; the row's tag
     * picks the action.
     */
    @Override
    public void switchValueChanged(final Switch s, int position) {
        SimpleMenuItem menuItem = (SimpleMenuItem) mMenuItems.get(position);
        // The row keeps the new state, so a later rebind of the list does not switch it back.
        ((SimpleSwitchMenuItem) menuItem).setChecked(s.isChecked());
        switch (menuItem.getTag()) {
        case MENU_ITEM_TAG_MUTE: {
            // A checked switch means notifications on, so mute is its inverse.
            final boolean isMute = !s.isChecked();

            // The conversation's mute flag changes and is saved only when the server call
            // succeeds; on failure only a log line is written.
            if (ConversationUtils.isValidPid(mPLTConversation.getObjectId())) {
                MessageAPIClient.instance().muteConversationApnNotification(isMute,
                        mPLTConversation.getObjectId(), new ResponseHandler() {

                            @Override
                            public void onSuccess(JSONObject json) {

                                mPLTConversation.setMute(isMute);
                                mPLTConversation.save();
                            }

                            @Override
                            public void onFailure(JSONObject json) {
                                Log.v(TAG, "muteConversationApnNotification failure");
                            }

                        });
            } else {
                // For a conversation without a valid id the flag is set in memory only, without a
                // save.
                mPLTConversation.setMute(isMute);
            }

        }
            break;

        case MENU_ITEM_TAG_PIN_TO_TOP: {

            // A conversation without a valid id gets priority 0 and the method returns before any
            // save.
            if (!ConversationUtils.isValidPid(mPLTConversation.getObjectId())) {
                mPLTConversation.setPriority(0L);
                return;
            }

            if (s.isChecked()) {
                // calculate priority
                mPLTConversation.setPriority(System.currentTimeMillis() / 1000);
            } else {
                mPLTConversation.setPriority(0L);
            }

            // Pinning is saved only to the local store; no server call is made for it.
            mPLTConversation.save();
        }
            break;

        default:
            break;
        }
    }

    /**
     * Only RESULT_OK results are handled; a cancelled editor or picker changes nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == CONVERSATION_NAME_REQUEST_CODE) {
                if (data != null && data.getExtras() != null) {
                    // The edited title comes back under the same key the editor was given; an
                    // empty title is ignored.
                    String title = data.getExtras().getString("com.elromex.live255.change_name");

                    if (!TextUtils.isEmpty(title)) {

                        // For a server conversation the title is set, saved, shown and broadcast
                        // only after the server accepts it; a failure shows a toast and keeps the
                        // old title.
                        if (ConversationUtils.isValidPid(mPLTConversation.getObjectId())) {
                            MessageAPIClient.instance().publishConversationChangeTitle(mPLTConversation.getObjectId(),
                                    title, new ResponseHandler() {

                                        @Override
                                        public void onSuccess(JSONObject json) {

                                            mPLTConversation.setTitle(title);
                                            mPLTConversation.save();
                                            updateConversationTitle();

                                            PLTMessage pltMessage = new PLTMessage();
                                            pltMessage.setValuesFromJson(json);

                                            pltMessage.save();

                                            Intent intent = new Intent(BROADCAST_MANAGER_PARTICIPANT);
                                            intent.putExtra(BROADCAST_MANAGER_PARTICIPANT_EXTRA, pltMessage);

                                            LocalBroadcastManager.getInstance(
                                                    ManagerConversationParticipantActivity.this).sendBroadcast(intent);
                                        }

                                        @Override
                                        public void onFailure(JSONObject json) {
                                            UIUtilities.showToast(
                                                    ManagerConversationParticipantActivity.this,
                                                    ManagerConversationParticipantActivity.this.getResources()
                                                            .getString(R.string.manager_conversation_change_title_failure));
                                        }

                                    });
                        } else {
                            // Without a valid id the new title is kept in memory and shown, with
                            // no save or broadcast.
                            mPLTConversation.setTitle(title);
                            updateConversationTitle();
                        }

                    }
                }
            } else if (requestCode == SELECT_CONTACT_REQUEST_CODE) {
                if (data != null && data.getExtras() != null) {
                    ArrayList<FriendItem> friendArray;
                    // The picker returns its selection as a list of FriendItem under this key.
                    friendArray = (ArrayList<FriendItem>) data.getExtras().get(
                            "com.elromex.live255.contact.select_result_list");

                    final ArrayList<Integer> tmpArray = new ArrayList<Integer>();
                    final ArrayList<HashMap<String, Object>> tmpPartyArray = new ArrayList<HashMap<String, Object>>();
                    final ArrayList<GroupPerViewNormalItem> tmpNormalArray = new ArrayList<GroupPerViewNormalItem>();

                    // For each picked friend three parallel entries are built: the int id for the
                    // participant list, a grid item for display and a map for the server payload
                    // with "name" and "avatar" only when non-empty.
                    for (FriendItem friendItem : friendArray) {
                        GroupPerViewNormalItem userInfo = new GroupPerViewNormalItem(friendItem.getAvatar(), friendItem
                                .getScreenName(), friendItem.getFriendId(), false);

                        tmpArray.add(Integer.valueOf(friendItem.getFriendId()));
                        tmpNormalArray.add(userInfo);

                        HashMap<String, Object> map = new HashMap<String, Object>();
                        map.put("uid", friendItem.getFriendId());
                        if (!TextUtils.isEmpty(friendItem.getScreenName())) {
                            map.put("name", friendItem.getScreenName());
                        }
                        if (!TextUtils.isEmpty(friendItem.getAvatar())) {
                            map.put("avatar", friendItem.getAvatar());
                        }

                        tmpPartyArray.add(map);
                    }

                    // Nothing happens when no friend was selected.
                    if (tmpArray.size() > 0) {

                        if (ConversationUtils.isValidPid(mPLTConversation.getObjectId())) {
                            MessageAPIClient.instance().publishConversationAddPartyMessage(
                                    mPLTConversation.getObjectId(), tmpPartyArray, new ResponseHandler() {

                                        @Override
                                        public void onSuccess(JSONObject json) {
                                            // New members are appended after existing ones; the
                                            // participant ids are rebuilt into a new list in the
                                            // same order, so [3, 5] plus a picked 8 becomes [3, 5,
                                            // 8].
                                            mConversationMembers.addAll(tmpNormalArray);

                                            ArrayList<Integer> newPartyIds = new ArrayList<Integer>();
                                            newPartyIds.addAll(mPLTConversation.getParticipantIds());
                                            newPartyIds.addAll(tmpArray);
                                            mPLTConversation.setParticipantIds(newPartyIds);

                                            mPLTConversation.save();

                                            PLTMessage pltMessage = new PLTMessage();
                                            pltMessage.setValuesFromJson(json);

                                            pltMessage.save();

                                            Intent intent = new Intent(BROADCAST_MANAGER_PARTICIPANT);
                                            intent.putExtra(BROADCAST_MANAGER_PARTICIPANT_EXTRA, pltMessage);

                                            LocalBroadcastManager.getInstance(
                                                    ManagerConversationParticipantActivity.this).sendBroadcast(intent);

                                            refreshListView();

                                        }

                                        // On failure only a log line is written and neither the
                                        // grid nor the participant list changes.
                                        @Override
                                        public void onFailure(JSONObject json) {
                                            Log.v(TAG, "publishConversationAddPartyMessage failure");

                                        }

                                    });
                        } else {
                            // Without a valid id the added members are applied in memory only; the
                            // conversation is not saved.
                            mConversationMembers.addAll(tmpNormalArray);

                            ArrayList<Integer> newPartyIds = new ArrayList<Integer>();
                            newPartyIds.addAll(mPLTConversation.getParticipantIds());
                            newPartyIds.addAll(tmpArray);
                            mPLTConversation.setParticipantIds(newPartyIds);

                            refreshListView();
                        }

                    }
                }
            }
        }
    }

    /**
     * Refreshes a member's avatar and name after another part of the app reports that user's info
     * changed, using the stored PLTUser rather than the broadcast itself.
     */
    private BroadcastReceiver mBroadcastUserInfoDidUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The user id defaults to 0 when the extra is missing.
            int userId = intent.getIntExtra("com.elromex.live255.BROADCAST_USERINFODIDUPDATE_NOTIFICATION.Extra", 0);

            PLTUser pltUser = PLTUser.findUser(userId);

            if (pltUser != null) {
                for (GroupPerViewNormalItem item : mConversationMembers) {
                    // Only the first member with a matching id is updated, and the grid is redrawn
                    // once before the loop stops.
                    if (Integer.valueOf(item.getContactId()) == userId) {
                        item.setAvartar(pltUser.getAvatarUrl());
                        item.setScreenName(pltUser.getName());
                        refreshListView();
                        break;
                    }
                }
            }

        }

    };

}
