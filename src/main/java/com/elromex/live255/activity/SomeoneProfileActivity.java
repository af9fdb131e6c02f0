/*
 * Shows another user's profile as a list of rows: a header with avatar, name and gender symbol,
 * the account id, an introduction, a room row for users other than the current one, and an action
 * button unless the simple flag is set. onCreate fills the fields from intent extras or the local
 * user store, builds the action bar and list, then starts loadUserData and reloadAvatar. Their
 * async callbacks write into the shared fields (mScreenName, mAvatarUrl, mGenderSymbol,
 * mIntroduction) and call refreshListView, which copies those fields into the existing row objects
 * and notifies the adapter. The action bar's right button opens a dialog that can blacklist the
 * user or return to the main tab screen, and tapping the avatar shows it in a full-window overlay.
 */
package com.elromex.live255.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.elromex.libbridge.ContactModel;
import com.elromex.live255.R;
import com.elromex.live255.adapter.SomeoneProfileAdapter;
import com.elromex.live255.api.ResponseHandler;
import com.elromex.live255.api.UserAPIClient;
import com.elromex.live255.model.ButtonMenuItem;
import com.elromex.live255.model.PLTConversation;
import com.elromex.live255.model.PLTUser;
import com.elromex.live255.model.ProfileHeaderMenuItem;
import com.elromex.live255.model.SimpleMenuItem;
import com.elromex.live255.preference.UserPreference;
import com.elromex.live255.service.AppContext;
import com.elromex.live255.utils.BlacklistUtils;
import com.elromex.live255.utils.ContactUtils;
import com.elromex.live255.utils.ConversationUtils;
import com.elromex.live255.utils.ImageUtil;
import com.elromex.live255.utils.Json;
import com.elromex.live255.utils.TimelineUtils;
import com.elromex.live255.utils.UIUtilities;
import com.elromex.live255.widget.ActionBarView;
import com.elromex.live255.widget.FullPersonAvatarView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SomeoneProfileActivity extends Activity
        implements SomeoneProfileAdapter.SomeoneProfileAdapterDelegate {

    /**
     * When true, the More button in the action bar is hidden and no action button row is added. It
     * is read in both intent branches and defaults to false.
     */
    public static final String EXTRA_SomeoneProfileIsSimpleProfile =
            "com.elromex.live255.activity.EXTRA_SomeoneProfileIsSimpleProfile";
    public static final String EXTRA_SomeoneProfileUserId =
            "com.elromex.live255.activity.EXTRA_SomeoneProfileUserId";
    public static final String EXTRA_SomeoneProfileScreenName =
            "com.elromex.live255.activity.EXTRA_SomeoneProfileScreenName";
    public static final String EXTRA_SomeoneProfileAvatarUrl =
            "com.elromex.live255.activity.EXTRA_SomeoneProfileAvatarUrl";
    /**
     * When this extra is present it takes precedence over the user id, screen name and avatar
     * extras above, and the name and avatar come from the local user store instead.
     */
    public static final String EXTRA_USER_ID = "com.elromex.live255.activity.SomeoneProfileActivity.EXTAR_USER_ID";

    static final String TAG = SomeoneProfileActivity.class.getSimpleName();

    /**
     * Row tags are read back in onItemClick and refreshListView. Only HEADER, INTRODUCTION and
     * ROOM are matched there, so the account id row is never changed after it is created.
     */
    private static final int MENU_ITEM_TAG_HEADER = 500;
    private static final int MENU_ITEM_TAG_YUNCAI_ID = 501;
    private static final int MENU_ITEM_TAG_INTRODUCTION = 502;
    private static final int MENU_ITEM_TAG_ROOM = 503;

    private SomeoneProfileAdapter mAdapter;
    private boolean mSimpleProfile;
    private int mUserId;
    private String mScreenName = "";
    private String mAvatarUrl = "";
    /**
     * Gender symbol and introduction start empty and are set only by loadUserData, so they stay
     * empty if that fetch fails.
     */
    private String mGenderSymbol = "";
    private String mIntroduction = "";
    private ListView mListView;
    /**
     * Row objects shown by the adapter; refreshListView changes these same objects in place rather
     * than rebuilding the list.
     */
    List<Object> mMenuItems;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.someone_profile_activity);

        if (getIntent().hasExtra(EXTRA_USER_ID)) {
            int userId = getIntent().getIntExtra(EXTRA_USER_ID, 0);

            // A missing extra reads as 0, so both a missing and a non-positive id close the
            // screen; the return skips the rest of the setup.
            if (userId <= 0) {
                finish();
                return;
            }

            mUserId = userId;

            PLTUser user = PLTUser.findUser(userId);

            // With no stored user the name and avatar URL stay empty until loadUserData fills
            // them.
            if (user != null) {
                mScreenName = user.getName();
                mAvatarUrl = user.getAvatarUrl();
            }
        } else {
            // Missing keys here give 0 for the id and null for the strings.
            mUserId = getIntent().getExtras().getInt(EXTRA_SomeoneProfileUserId);
            mScreenName = getIntent().getExtras().getString(EXTRA_SomeoneProfileScreenName);
            mAvatarUrl = getIntent().getExtras().getString(EXTRA_SomeoneProfileAvatarUrl);
        }

        mSimpleProfile = getIntent().getExtras().getBoolean(EXTRA_SomeoneProfileIsSimpleProfile, false);

        mListView = (ListView)findViewById(R.id.someoneProfileListView);

        // Order matters: mListView must be found before initListView, and initListView must run
        // before loadUserData and reloadAvatar, because their callbacks call refreshListView,
        // which uses mMenuItems and mAdapter.
        initActionBarView();

        initListView();

        loadUserData();

        reloadAvatar();
    }

    private void initActionBarView() {
        ActionBarView actionBarView = (ActionBarView)findViewById(R.id.someoneProfileActionBarView);
        actionBarView.mRightButton.setText(getResources().getString(R.string.more));
        actionBarView.mRightButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                doMoreAction();
            }
        });

        // INVISIBLE hides the button but keeps its space in the action bar layout.
        if (mSimpleProfile) {
            actionBarView.mRightButton.setVisibility(View.INVISIBLE);
        }

        actionBarView.mTitleTextView.setText(getResources().getString(R.string.someone_profile_title));
        actionBarView.mLeftButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
               finish();
            }
        });
    }

    /**
     * Picks the action button label. Friends and the current user get the send-message label;
     * everyone else gets add-as-friend. The stored id string is parsed and unboxed for the
     * comparison, so mUserId 42 against a stored "42" counts as self.
     */
    private int getButtonMenuItemTitleResId() {
        ContactModel.ContactList contactList = ContactModel.getContactList();
        if (ContactUtils.isFriend(contactList, null, String.valueOf(mUserId)) || mUserId == Integer.valueOf(
                UserPreference.getUserId(AppContext.getContext()))) {
            return R.string.someone_profile_send_conversation_message;
        }

        return R.string.user_contact_add_as_friend;
    }

    private void initListView() {
        mMenuItems = new ArrayList<Object>();

        // Uses the cached avatar if there is one, otherwise a default avatar chosen from the user
        // id; refreshListView later swaps in the cached image once it exists.
        Bitmap avatar = TimelineUtils.cachedAvatar(mAvatarUrl, String.valueOf(mUserId));
        if (avatar == null) {
            avatar = ImageUtil.getDefaultAvatar(mUserId);
        }
        ProfileHeaderMenuItem pitem = new ProfileHeaderMenuItem(avatar,
                                                                mScreenName,
                                                                mGenderSymbol);
        pitem.setPositionType(SimpleMenuItem.ITEM_POSITION_TYPE_TOP);
        pitem.setTag(MENU_ITEM_TAG_HEADER);
        mMenuItems.add(pitem);

        SimpleMenuItem sitem = new SimpleMenuItem(getString(R.string.yuncai_account_number),
                                                  String.valueOf(mUserId),
                                                  false);
        sitem.setPositionType(SimpleMenuItem.ITEM_POSITION_TYPE_TOP);
        sitem.setTag(MENU_ITEM_TAG_YUNCAI_ID);
        mMenuItems.add(sitem);

        SimpleMenuItem sitem1 = new SimpleMenuItem(getString(R.string.someone_profile_introduction),
                                                    mIntroduction,
                                                    false);
        sitem1.setPositionType(SimpleMenuItem.ITEM_POSITION_TYPE_MIDDLE);
        sitem1.setTag(MENU_ITEM_TAG_INTRODUCTION);
        mMenuItems.add(sitem1);

        // The room row is only added for other users, so the current user's own profile has no
        // room entry.
        if (mUserId != Integer.valueOf(UserPreference.getUserId(AppContext.getContext()))) {
            SimpleMenuItem sitem2 = new SimpleMenuItem(getString(R.string.someone_profile_room),
                                                        null);
            sitem2.setPositionType(SimpleMenuItem.ITEM_POSITION_TYPE_MIDDLE);
            sitem2.setTag(MENU_ITEM_TAG_ROOM);
            mMenuItems.add(sitem2);
        }

        // The action button's label comes from getButtonMenuItemTitleResId now, and
        // refreshListView recomputes it after a friend add or a blacklist change.
        if (!mSimpleProfile) {
            ButtonMenuItem bitem = new ButtonMenuItem(getButtonMenuItemTitleResId(),
                                                      R.drawable.someone_profile_button,
                                                      getResources().getColor(R.color.white));
            mMenuItems.add(bitem);
            bitem.setClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ContactModel.ContactList contactList = ContactModel.getContactList();
                    // The same friend-or-self test is made again at click time, so the action
                    // follows the current contact list even if the label has not been refreshed
                    // yet.
                    if (!ContactUtils.isFriend(contactList, null, String.valueOf(mUserId)) &&
                            mUserId != Integer.valueOf(UserPreference.getUserId(AppContext.getContext()))) {
                        // The final false makes the progress dialog non-cancelable, so it stays up
                        // until one of the response callbacks cancels it.
                        final ProgressDialog loadingDialog = ProgressDialog.show(SomeoneProfileActivity.this,
                                "",
                                AppContext.getContext().getString(R.string.access_network) + "...",
                                true,
                                false);

                        ArrayList<String> arrayList = new ArrayList<String>();
                        arrayList.add(String.valueOf(mUserId));

                        UserAPIClient.instance().addYuncaiContact(arrayList,
                                                                  new ResponseHandler() {

                            @Override
                            public void onSuccess(JSONObject json) {
                                // Stores the new friend in the local contact list first, so the
                                // refresh below flips the button label to send-message.
                                ContactUtils.addContactFriendList(json);

                                loadingDialog.cancel();
                                // The dialog is cancelled either way, but the list is only
                                // refreshed while the activity is still alive.
                                if (!isFinishing()) {
                                    refreshListView();
                                }
                            }

                            @Override
                            public void onFailure(JSONObject json) {
                                // On failure only the dialog is dismissed; the label stays
                                // add-as-friend and the user can tap again.
                                loadingDialog.cancel();
                            }
                        });
                    } else {
                        // Reuses the latest conversation with this user. Otherwise it builds a new
                        // one whose participants are the normalized id list and whose owner is the
                        // current user.
                        PLTConversation conversation = ConversationUtils.getLastestConversation(mUserId);
                        if (conversation == null) {
                            conversation = new PLTConversation();
                            ArrayList<Integer> ids = new ArrayList<Integer>();
                            ids.add(mUserId);
                            ArrayList<Integer> participants = ConversationUtils.normalizeParticipants(ids);
                            conversation.setParticipantIds(participants);
                            conversation.setOwner(PLTUser.getCurrentUser());
                        }

                        Intent intent = new Intent(SomeoneProfileActivity.this, ConversationActivity.class);
                        intent.putExtra("com.elromex.android.activity.EXTRA_CONVERSATION", conversation);

                        startActivity(intent);
                    }
                }
            });
        }

        mAdapter = new SomeoneProfileAdapter(this);
        mAdapter.mDelegate = this;
        // The adapter calls back into this activity through mDelegate, for example
        // clickAvatarImageView when the header avatar is tapped.
        mAdapter.addItems(mMenuItems);

        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only SimpleMenuItem rows are handled here; the action button row has its own
                // click listener. Among simple rows, only the room tag starts an activity and the
                // others ignore taps.
                Object menuItem = parent.getItemAtPosition(position);
                if (menuItem instanceof SimpleMenuItem) {
                    SimpleMenuItem simpleMenuItem = (SimpleMenuItem)menuItem;
                    switch (simpleMenuItem.getTag()) {
                        case MENU_ITEM_TAG_ROOM:
                            Intent intent = new Intent(SomeoneProfileActivity.this, BroadcastActivity.class);
                            // Opens the broadcast screen for the profile's user id, passed under a
                            // literal extra key.
                            intent.putExtra("com.elromex.live255.activity.BroadcastFragment.EXTRA_USER_ID", mUserId);

                            startActivity(intent);
                            break;
                    }
                }
            }
        });
    }

    private void refreshListView() {
        // Every row that is not the button is cast to SimpleMenuItem, and the header row tagged
        // HEADER is cast further to ProfileHeaderMenuItem, so each row type added in initListView
        // must fit these casts.
        for (Object item : mMenuItems) {

            if (item instanceof ButtonMenuItem) {
                ButtonMenuItem menuItem = (ButtonMenuItem)item;
                menuItem.setStringResId(getButtonMenuItemTitleResId());
            } else {
                SimpleMenuItem simpleItem = (SimpleMenuItem)item;

                switch (simpleItem.getTag()) {
                    case MENU_ITEM_TAG_HEADER:
                        ProfileHeaderMenuItem menuItem = (ProfileHeaderMenuItem)simpleItem;
                        menuItem.setTitle(mScreenName);
                        menuItem.setDetailText(mGenderSymbol);

                        // The header image is only replaced when a cached avatar exists; otherwise
                        // the default avatar from initListView stays.
                        Bitmap image = TimelineUtils.cachedAvatar(mAvatarUrl, String.valueOf(mUserId));
                        if (image != null) {
                            menuItem.setImage(image);
                        }
                        break;

                    case MENU_ITEM_TAG_INTRODUCTION:
                        simpleItem.setDetailText(mIntroduction);
                        break;
                }
            }
        }

        // Needed because the rows were changed in place and the ListView does not see those
        // changes on its own.
        mAdapter.notifyDataSetChanged();
    }

    private void loadUserData() {
        UserAPIClient.instance().getUserData(mUserId,new ResponseHandler() {

            @Override
            public void onSuccess(JSONObject json) {
                // Ignores the response if it is empty or the screen is closing, so no fields or
                // rows are touched after finish.
                if (json == null || isFinishing()) {
                    return;
                }

                boolean userInfoChanged = false;

                // Screen name and avatar URL sit under "login_meta"; when either yields null the
                // current value is kept, and only a real change marks the user info as changed.
                JSONObject loginMetaJsonObject = Json.getJSONObject(json, "login_meta");
                String screenName = Json.getString(loginMetaJsonObject, "screen_name");
                if (screenName != null && !screenName.equals(mScreenName)) {
                    mScreenName = screenName;
                    userInfoChanged = true;
                }

                String avatarUrl = Json.getString(loginMetaJsonObject, "avatar_url");
                if (avatarUrl != null && !avatarUrl.equals(mAvatarUrl)) {
                    mAvatarUrl = avatarUrl;
                    userInfoChanged = true;
                    // A new URL triggers reloadAvatar, which downloads only when that URL has no
                    // cached image yet.
                    reloadAvatar();
                }

                // Creates or updates the local user record. The creation time is set only for a
                // new record, while the modified time, name and avatar URL are written every time
                // from the values just merged.
                PLTUser pltUser = PLTUser.findUser(mUserId);
                if (pltUser == null) {
                    pltUser = new PLTUser();
                    pltUser.setObjectId(mUserId);
                    pltUser.setCreatedAt(Json.getDate(json, "uv"));
                }

                pltUser.setModifiedAt(Json.getDate(json, "uv"));
                pltUser.setAvatarUrl(mAvatarUrl);
                pltUser.setName(mScreenName);
                pltUser.save();

                JSONObject profileJsonObject = Json.getJSONObject(json, "profile");
                String gender = Json.getString(profileJsonObject, "gender");
                // Only the first character is checked: "Male" gives 'M' and the male symbol, "F"
                // the female one. Any other value leaves the previous symbol in place.
                if (!TextUtils.isEmpty(gender)) {
                    char c = gender.charAt(0);
                    if (c == 'F') {
                        mGenderSymbol = AppContext.getContext().getString(R.string.female_symbol);
                    } else if (c == 'M') {
                        mGenderSymbol = AppContext.getContext().getString(R.string.male_symbol);
                    }
                }

                String introduction = Json.getString(profileJsonObject, "introduction");
                // An empty introduction does not overwrite a value already shown.
                if (!TextUtils.isEmpty(introduction)) {
                    mIntroduction = introduction;
                }

                refreshListView();

                // The local broadcast is sent only when the name or avatar changed, not for gender
                // or introduction, and it carries the user id as its extra.
                if (userInfoChanged) {
                    Intent intent = new Intent("com.elromex.live255.BROADCAST_USERINFODIDUPDATE_NOTIFICATION");
                    intent.putExtra("com.elromex.live255.BROADCAST_USERINFODIDUPDATE_NOTIFICATION.Extra", pltUser.getObjectId());

                    LocalBroadcastManager.getInstance(SomeoneProfileActivity.this).sendBroadcast(intent);
                }
            }

            @Override
            public void onFailure(JSONObject json) {
                // On failure only a log line is written; the rows keep their values from onCreate.
                Log.v(TAG, "get getUserData failure");
            }
        });
    }

    private void reloadAvatar() {
        // Nothing is fetched when the image is already cached, since initListView and
        // refreshListView read the cache directly.
        final Bitmap image = TimelineUtils.cachedAvatar(mAvatarUrl, String.valueOf(mUserId));
        if (image == null) {
            TimelineUtils.loadAvatarImage(mAvatarUrl,
                                          String.valueOf(mUserId),
                                          new TimelineUtils.NetImageHandler() {

                                              @Override
                                              public void onSuccess(Bitmap bitmap) {
                                                  // The bitmap argument is not used; refreshListView
                                                  // reads the avatar from the cache again. A failed
                                                  // load is ignored, and the default avatar stays.
                                                  refreshListView();
                                              }

                                              @Override
                                              public void onFailure(int errorCode) {
                                              }
                                          });
        }
    }

    private void doMoreAction() {
        boolean isSelf = false;
        boolean inBclackList = false;
        // The current user's id is stored as a string and parsed before the comparison.
        if (mUserId == Integer.valueOf(UserPreference.getUserId(AppContext.getContext()))) {
            isSelf = true;
        }

        if (BlacklistUtils.userIsInBlacklist(String.valueOf(mUserId))) {
            inBclackList = true;
        }

        // The current user, or a user who is already blacklisted, gets the first list, where item
        // 0 goes home. Everyone else gets the second list, where item 0 blacklists and item 1 goes
        // home. These indexes must match the order of the array resources.
        if (isSelf || inBclackList) {
            Dialog dlg = new AlertDialog.Builder(this)
                                         .setItems(R.array.someone_profile_more_action1,
                                                   new DialogInterface.OnClickListener() {

                                                       @Override
                                                       public void onClick(DialogInterface dialog, int which) {
                                                           switch (which) {
                                                               case 0:
                                                                   backToHome();
                                                                   break;
                                                               default:
                                                                   break;
                                                           }
                                                       }
                                                   })
                                         .setNegativeButton(R.string.cancel,
                                                            null)
                                         .create();
            dlg.show();
        } else {
            Dialog dlg = new AlertDialog.Builder(this)
                                         .setItems(R.array.someone_profile_more_action2,
                                                   new DialogInterface.OnClickListener() {

                                                       @Override
                                                       public void onClick(DialogInterface dialog, int which) {
                                                           switch (which) {
                                                               case 0:
                                                                   addToBlackList();
                                                                   break;
                                                               case 1:
                                                                   backToHome();
                                                                   break;
                                                               default:
                                                                   break;
                                                           }
                                                       }
                                                   })
                                         .setNegativeButton(R.string.cancel,
                                                            null)
                                         .create();
            dlg.show();
        }

    }

    private void addToBlackList() {
        UserAPIClient.instance().addUserToBlackList(mUserId, new ResponseHandler() {

            @Override
            public void onSuccess(JSONObject json) {
                // Removes the user from the local friend list and adds them to the local
                // blacklist. The refresh then shows the add-as-friend label, and the next More
                // dialog uses the shorter list.
                ContactModel.removeFriendItem(String.valueOf(mUserId));
                BlacklistUtils.addBlackList(mUserId, mScreenName, mAvatarUrl);

                if (!isFinishing()) {
                    refreshListView();
                }
            }

            @Override
            public void onFailure(JSONObject json) {
                // On failure it logs the raw response and shows the server's "msg" text as a
                // toast, but only when that text is non-empty and the screen is still open.
                Log.d(TAG, "Add user to black list failed " + (json != null ? json.toString() : ""));

                String errorMessage = null;
                if (json != null) {
                    errorMessage = Json.getString(json, "msg");
                }

                if (!TextUtils.isEmpty(errorMessage) && !isFinishing())
                    UIUtilities.showToast(SomeoneProfileActivity.this,
                            errorMessage);
            }
        });
    }

    private void backToHome() {
        Intent intent = new Intent(this, MainTabActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing main tab screen to the front and closes the
        // activities above it instead of starting a new copy; finish also closes this screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(intent);
        finish();
    }

    @Override
    public void clickAvatarImageView(ImageView imageView) {
        // Called by the adapter when the header avatar is tapped; it opens the cached avatar in an
        // overlay that starts from the thumbnail's on-screen rectangle.
        FullPersonAvatarView personAvatar = new FullPersonAvatarView(this);
        //得到imageview的左上角的坐标,四宽，四高
        int[] array = new int[2];
        //屏幕高
        Rect outRect = new Rect();
        // The top of the visible display frame is used as the status bar height to turn window
        // coordinates into content coordinates.
        getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect);
        //状态栏高得到
        float statusBarHeight = outRect.top;

        imageView.getLocationInWindow(array);
        // The start rectangle is the image's content area, without padding. For example, a
        // location of (20, 150), a status bar of 50, 4 px padding on every side and a 100×100 view
        // give x 24, y 104 and a size of 92×92.
        FullPersonAvatarView.ViewRect vRect = new FullPersonAvatarView.ViewRect(array[0] + imageView.getPaddingLeft(),
                                      array[1] - statusBarHeight + imageView.getPaddingTop(),
                                      imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight(),
                                      imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom());

        // The overlay is only shown when a cached avatar exists; otherwise the tap does nothing.
        if (TimelineUtils.cachedAvatar(mAvatarUrl, String.valueOf(mUserId)) != null) {
            personAvatar.initImageView(this,
                                           TimelineUtils.cachedAvatar(mAvatarUrl, String.valueOf(mUserId)),
                                           vRect);

            // A full-screen, translucent application window. FLAG_ALT_FOCUSABLE_IM changes how the
            // window interacts with the input method while the overlay is shown.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                                                                               WindowManager.LayoutParams.MATCH_PARENT,
                                                                               WindowManager.LayoutParams.TYPE_APPLICATION,
                                                                               WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
                                                                               PixelFormat.TRANSLUCENT);
            personAvatar.addOnClickListener();
            personAvatar.showImageView(params);
        }
    }

}
