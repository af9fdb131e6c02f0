/*
 * Builds a new contact group and returns its name, a composite avatar and the member ids as the
 * activity result. The screen is a list whose first row is a grid of members plus add and delete
 * buttons, and whose second row is the group name. Add and rename start other activities for
 * results, which onActivityResult merges back into mGroupMembers and mGroupName. Every change then
 * runs refreshListView, which rebuilds the grid adapter and the name text. Delete mode is turned
 * on by the delete button and turned off by any touch on the grid.
 */
package com.elromex.live255.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elromex.libbridge.ContactModel;
import com.elromex.live255.R;
import com.elromex.live255.adapter.CreateGroupListItemAdapter;
import com.elromex.live255.adapter.GroupPerFuncAdapter;
import com.elromex.live255.adapter.GroupPerNormalAdapter;
import com.elromex.live255.adapter.GroupPerViewAdapter;
import com.elromex.live255.model.GridViewMenuItem;
import com.elromex.live255.model.PLTUser;
import com.elromex.live255.model.SimpleMenuItem;
import com.elromex.live255.utils.ImageUtil;
import com.elromex.live255.utils.SelectContactUtils;
import com.elromex.live255.utils.TimelineUtils;
import com.elromex.live255.utils.UIUtilities;
import com.elromex.live255.widget.ActionBarView;
import com.elromex.live255.widget.TextImageButton;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class CreateGroupActivity extends Activity implements GroupPerViewAdapter.ClickGroupPerViewListener {
    /**
     * Index 0 holds the current user, added first by initGridView. The edit-mode loops start at 1,
     * so this entry is never given a delete mark.
     */
    private ArrayList<GroupPerNormalAdapter.GroupPerViewNormalItem> mGroupMembers;
    private ListView mListView;
    private ArrayList<GroupPerFuncAdapter.GroupPerViewFuncItem> mFuncButtonList;
    /**
     * Rows of the outer list: a GridViewMenuItem for the members, when a user is signed in,
     * followed by a SimpleMenuItem for the name.
     */
    private List<Object> mMenuItems;
    private String mGroupName;
    private CreateGroupListItemAdapter mListViewItemAdapter;
    /**
     * These request codes tell apart the rename result and the contact picker result in
     * onActivityResult.
     */
    private static final int GROUP_NAME_REQUEST_CODE = 99;
    private static final int SELECT_CONTACT_REQUEST_CODE = 100;
    public static final String INTENT_CONTACT_GROUP_NAME = "com.elromex.live255.create_group_name";
    public static final String INTENT_CONTACT_GROUP_AVATAR = "com.elromex.live255.create_group_avatar";
    public static final String INTENT_CONTACT_GROUP_MEMBERS = "com.elromex.live255.create_group_members";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_create_contact_group);
        this.setUpViews();
    }

    private void setUpViews() {
        // An empty string means no name has been chosen yet; refreshListView and
        // makeUploadGroupName test for this by its length.
        mGroupName = "";
        this.initActionBarView();
        this.initListView();
    }

    private void initActionBarView() {
        ActionBarView actionBarView = (ActionBarView) findViewById(R.id.createGroupActionBarView);

        actionBarView.mRightButton.setText(getResources().getString(R.string.ok));
        actionBarView.mRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createContactGroup();
            }
        });

        actionBarView.mTitleTextView.setText(getResources().getString(R.string.create_group));

        actionBarView.mLeftButton.setText(getString(R.string.close));
        actionBarView.mLeftButton.changeButtonType(TextImageButton.TextImageButtonType.kTextImageButton_Default_Button);
        actionBarView.mLeftButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_view_default_button));
        actionBarView.mLeftButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onClickCloseButton();
            }
        });
    }

    private void initListView() {
        mMenuItems = new ArrayList<Object>();
        // This runs before the name row is added, so the member grid, when present, is the first
        // row of the list.
        this.initGridView();

        SimpleMenuItem sitem = new SimpleMenuItem(getString(R.string.group_name), getString(R.string.unnaming));
        sitem.setPositionType(SimpleMenuItem.ITEM_POSITION_TYPE_TOP);
        mMenuItems.add(sitem);

        mListView = (ListView) findViewById(R.id.listView_group);
        mListViewItemAdapter = new CreateGroupListItemAdapter(this);
        mListViewItemAdapter.addItems(mMenuItems);
        mListView.setAdapter(mListViewItemAdapter);
        mListViewItemAdapter.notifyDataSetChanged();

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object menuItem = parent.getItemAtPosition(position);
                // Only the name row reacts to clicks here; it opens the rename screen, filled with
                // the current name.
                if (menuItem instanceof SimpleMenuItem) {
                    Intent intent = new Intent(CreateGroupActivity.this, ChangeNameActivity.class);
                    intent.putExtra(ChangeNameActivity.INTENT_CHANGE_NAME, mGroupName);
                    intent.putExtra(ChangeNameActivity.INTENT_ACTIVITY_TITLE, getResources().getString(R.string.group_name));
                    startActivityForResult(intent, GROUP_NAME_REQUEST_CODE);
                }
            }
        });
    }

    private void initGridView() {
        mGroupMembers = new ArrayList<GroupPerNormalAdapter.GroupPerViewNormalItem>();
        PLTUser user = PLTUser.getCurrentUser();
        // With no current user, neither the member grid nor the function buttons are created, so
        // the list shows only the name row.
        if (user != null) {
            GroupPerNormalAdapter.GroupPerViewNormalItem perInfo = new GroupPerNormalAdapter.GroupPerViewNormalItem(user.getAvatarUrl(), user.getName(),
                    String.valueOf(user.getObjectId()), false);
            mGroupMembers.add(perInfo);
            this.createAddButtonAndDeleteButton();

            GridViewMenuItem gridViewItem = new GridViewMenuItem(this.addClickListenerToGridView(), this.createGridViewAdapter());

            mMenuItems.add(gridViewItem);
        }
    }

    private GroupPerViewAdapter createGridViewAdapter() {
        return new GroupPerViewAdapter(this, this, mGroupMembers, mFuncButtonList);
    }

    private void createAddButtonAndDeleteButton() {
        mFuncButtonList = new ArrayList<GroupPerFuncAdapter.GroupPerViewFuncItem>();
        GroupPerFuncAdapter.GroupPerViewFuncItem addItem = new GroupPerFuncAdapter.GroupPerViewFuncItem(GroupPerFuncAdapter.FuncButtonType.BUTTON_TYPE_ADD,
                false, R.drawable.contact_group_add_button_bckground);
        GroupPerFuncAdapter.GroupPerViewFuncItem deleteItem = new GroupPerFuncAdapter.GroupPerViewFuncItem(GroupPerFuncAdapter.FuncButtonType.BUTTON_TYPE_DELETE,
                false, R.drawable.contact_group_delete_button_bckground);
        mFuncButtonList.add(addItem);
        mFuncButtonList.add(deleteItem);
    }

    @Override
    public void clickNormalBuddyView(int position) {
        GroupPerNormalAdapter.GroupPerViewNormalItem userInfo = mGroupMembers.get(position);
        Intent intent = new Intent(this, SomeoneProfileActivity.class);
        intent.putExtra("com.elromex.live255.activity.EXTRA_SomeoneProfileIsSimpleProfile", false);
        // The contact id is stored as a string and parsed to int here, so a non-numeric id would
        // throw NumberFormatException.
        intent.putExtra("com.elromex.live255.activity.EXTRA_SomeoneProfileUserId", Integer.parseInt(userInfo.getContactId()));
        intent.putExtra("com.elromex.live255.activity.EXTRA_SomeoneProfileAvatarUrl", userInfo.getAvartar());
        intent.putExtra("com.elromex.live255.activity.EXTRA_SomeoneProfileScreenName", userInfo.getScreenName());
        this.startActivity(intent);
    }

    @Override
    public void clickFuncAddBuddyView() {
        // The ids of the people already in the group are passed to the contact picker as a filter
        // set.
        HashSet<String> filterUids = new HashSet<String>();
        for (int i = 0; i < mGroupMembers.size(); i++) {
            GroupPerNormalAdapter.GroupPerViewNormalItem user = mGroupMembers.get(i);
            String uid = user.getContactId();
            filterUids.add(uid);
        }
        SelectContactUtils.startSelectContactActivityResult(this, filterUids, SELECT_CONTACT_REQUEST_CODE);
        // This refresh runs right away, before the picker returns. New members arrive later
        // through onActivityResult.
        this.refreshListView();
    }

    @Override
    public void clickFuncDeleteBuddyView() {
        // Starting at 1 keeps the creator out of delete mode; both function buttons switch to
        // their edit state as well.
        for (int i = 1; i < mGroupMembers.size(); i++) {
            GroupPerNormalAdapter.GroupPerViewNormalItem userInfo = mGroupMembers.get(i);
            userInfo.setEditAble(true);
        }

        for (GroupPerFuncAdapter.GroupPerViewFuncItem buttonItem : mFuncButtonList) {
            buttonItem.setEditAble(true);
        }
        this.refreshListView();
    }

    @Override
    public void clickMarkDeleteView(int position) {
        // Positions outside the list are ignored, so a stale delete tap cannot throw.
        if (position < mGroupMembers.size()) {
            mGroupMembers.remove(position);
            this.refreshListView();
        }
    }

    private void refreshListView() {
        for (Object item : mMenuItems) {
            if (item instanceof GridViewMenuItem) {
                GridViewMenuItem menuItem = (GridViewMenuItem) item;
                // A new adapter is built for each refresh, so the grid picks up changes to both
                // member and button state.
                menuItem.setGroupPerViewAdapter(createGridViewAdapter());
            } else if (item instanceof SimpleMenuItem) {
                SimpleMenuItem simpleItem = (SimpleMenuItem) item;
                // An empty name shows the "unnaming" placeholder instead of a blank detail.
                simpleItem.setDetailText(mGroupName.length() > 0 ? mGroupName : getString(R.string.unnaming));
            }
        }
        mListViewItemAdapter.notifyDataSetChanged();
    }

    private View.OnTouchListener addClickListenerToGridView() {
        View.OnTouchListener listner = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch on the grid leaves delete mode for everyone except the creator and for
                // both buttons. Returning true consumes the touch.
                for (int i = 1; i < mGroupMembers.size(); i++) {
                    GroupPerNormalAdapter.GroupPerViewNormalItem userInfo = mGroupMembers.get(i);
                    userInfo.setEditAble(false);
                }

                for (GroupPerFuncAdapter.GroupPerViewFuncItem buttonItem : mFuncButtonList) {
                    buttonItem.setEditAble(false);
                }
                CreateGroupActivity.this.refreshListView();
                return true;
            }
        };

        return listner;

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == android.app.Activity.RESULT_OK) {
            if (requestCode == GROUP_NAME_REQUEST_CODE) {
                if (data != null && data.getExtras() != null) {
                    // The renamed value replaces mGroupName; ChangeNameActivity returns it
                    // trimmed.
                    mGroupName = data.getExtras().getString(ChangeNameActivity.INTENT_CHANGE_NAME);
                    this.refreshListView();

                }
            } else if (requestCode == SELECT_CONTACT_REQUEST_CODE) {
                if (data != null && data.getExtras() != null) {
                    @SuppressWarnings("unchecked")
                    ArrayList<ContactModel.FriendItem> friendArray = (ArrayList<ContactModel.FriendItem>) data.getExtras().get("com.elromex.live255.contact.select_result_list");
                    // Picked friends are appended after the existing members in the order the
                    // picker returns them, each starting outside edit mode.
                    for (ContactModel.FriendItem friendItem : friendArray) {
                        GroupPerNormalAdapter.GroupPerViewNormalItem userInfo = new GroupPerNormalAdapter.GroupPerViewNormalItem(friendItem.getAvatar(),
                                friendItem.getScreenName(), friendItem.getFriendId(), false);
                        mGroupMembers.add(userInfo);
                    }
                    this.refreshListView();
                }

            }
        }
    }

    private void createContactGroup() {
        // A group needs at least one member besides the creator, who is always counted in
        // mGroupMembers.
        if (mGroupMembers.size() <= 1) {
            UIUtilities.showToast(this, getString(R.string.no_contact_group_member));
        } else {
            // upload avatar Image
            ArrayList<Bitmap> images = new ArrayList<Bitmap>();
            // upload memberuids
            ArrayList<Integer> members = new ArrayList<Integer>();
            for (GroupPerNormalAdapter.GroupPerViewNormalItem groupMember : mGroupMembers) {
                String uid = groupMember.getContactId();
                members.add(Integer.valueOf(Integer.parseInt(uid)));
                // Each member gets the cached avatar if there is one, or else a default avatar
                // generated from the uid. This keeps images one-to-one with members for
                // ImageUtil.groupImage.
                Bitmap avatar = TimelineUtils.cachedAvatar(groupMember.getAvartar(), uid);
                if (avatar == null) {
                    avatar = ImageUtil.getDefaultAvatar(Integer.valueOf(uid));
                }

                images.add(avatar);
            }

            Intent data = new Intent();

            data.putExtra(INTENT_CONTACT_GROUP_NAME, this.makeUploadGroupName());
            data.putExtra(INTENT_CONTACT_GROUP_AVATAR, ImageUtil.groupImage(images));
            // The member list includes the creator's id, in the same order as the avatars.
            data.putExtra(INTENT_CONTACT_GROUP_MEMBERS, members);
            this.setResult(RESULT_OK, data);
            this.finish();
        }
    }

    /**
     * An explicit name is used as given. Otherwise the member names are joined with "-": for
     * members Ann, Bo and Cy the result is "Ann-Bo-Cy", and a longer result is cut to its first 40
     * characters.
     */
    private String makeUploadGroupName() {
        String groupName;
        if (mGroupName.length() > 0) {
            groupName = mGroupName;
        } else {

            groupName = mGroupMembers.get(0).getScreenName();
            for (int i = 1; i < mGroupMembers.size(); i++) {
                groupName = String.format("%s-%s", groupName, mGroupMembers.get(i).getScreenName());
            }

            if (groupName.length() > 40) {
                groupName = groupName.substring(0, 40);
            } else if (groupName.length() == 0) {
                groupName = getString(R.string.unnaming);
            }
        }

        return groupName;
    }

    private void onClickCloseButton() {
        // With only the creator in the group there is nothing to lose, so the activity closes at
        // once. Otherwise a dialog asks the user: Cancel discards the group and finishes, and Save
        // runs createContactGroup.
        if (mGroupMembers.size() <= 1) {
            finish();
        } else {
            Dialog dlg =
                    new AlertDialog.Builder(this).setIconAttribute(android.R.attr.alertDialogIcon).setTitle(R.string.save_group_warning)
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    finish();
                                }
                            }).setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    createContactGroup();
                                }
                            }).create();
            dlg.show();
        }
    }
}
