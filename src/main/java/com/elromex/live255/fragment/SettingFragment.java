/*
 * Builds and runs a settings screen as a list of menu rows: a profile row with avatar and screen
 * name, an account group (login email or mobile row, Weibo row), an "other settings" group
 * (save-to-album, notification switch, blacklist), an about row and a logout button. setupAdapter
 * fills mAdapter and must run before setupViews attaches it to the ListView; row taps are
 * dispatched by integer tag to activities or dialogs. The email and mobile dialogs validate input,
 * then call UserAPIClient to bind a new identity or refresh a password, and update the row on a
 * successful bind. Notification switch changes go through switchValueChanged, which asks
 * MessageAPIClient to apply the change, stores the result and reverts the row if the request
 * fails. Logout is requested by a local broadcast rather than handled here.
 */
package com.elromex.live255.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.elromex.live255.R;
import com.elromex.live255.activity.AboutBoxActivity;
import com.elromex.live255.activity.BlacklistActivity;
import com.elromex.live255.activity.SignInActivity;
import com.elromex.live255.activity.UserProfileActivity;
import com.elromex.live255.adapter.SettingViewAdapter;
import com.elromex.live255.adapter.row.SimpleSwitchRowAdapter;
import com.elromex.live255.api.APIErrorHandler;
import com.elromex.live255.api.MessageAPIClient;
import com.elromex.live255.api.ResponseHandler;
import com.elromex.live255.api.UserAPIClient;
import com.elromex.live255.model.ButtonMenuItem;
import com.elromex.live255.model.GroupingHeader;
import com.elromex.live255.model.ImageTextMenuItem;
import com.elromex.live255.model.SimpleMenuItem;
import com.elromex.live255.model.SimpleSwitchMenuItem;
import com.elromex.live255.preference.GlobalPreference;
import com.elromex.live255.preference.UserPreference;
import com.elromex.live255.share.WeiboApi;
import com.elromex.live255.utils.BindWeiboUtils;
import com.elromex.live255.utils.ImageUtil;
import com.elromex.live255.utils.ImportContactUtils;
import com.elromex.live255.utils.LoginMailUtils;
import com.elromex.live255.utils.SettingViewUtils;
import com.elromex.live255.utils.TimelineUtils;
import com.elromex.live255.utils.UIUtilities;
import com.weibo.net.Weibo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Acts as its own action bar configurer factory and as the delegate that SettingViewAdapter's
 * switch rows report toggles to.
 */
public class SettingFragment extends Fragment implements
        ActionBarConfigurer.ActionBarConfigurerFactory,
        SimpleSwitchRowAdapter.SimpleSwitchRowAdapterDelegate {
    /**
     * Used only as the log tag when the owner avatar download fails.
     */
    private static final String TAG = SettingFragment.class.getSimpleName();

    /**
     * Tag values stored on menu rows; the click dispatcher switches on them and
     * SettingViewUtils.getMenuItemWithTag finds rows by them, so each tag must be unique within
     * the list.
     */
    private static final int MENU_ITEM_TAG_PROFILE = 500;

    private static final int MENU_ITEM_TAG_MOBILE = 501;

    private static final int MENU_ITEM_TAG_EMAIL = 502;

    private static final int MENU_ITEM_TAG_WEIBO = 504;

    private static final int MENU_ITEM_TAG_SAVE_ALBUM = 505;

    /**
     * Set on the notification switch row, but the click dispatcher has no case for it; toggling
     * that row reaches switchValueChanged through the adapter delegate instead.
     */
    private static final int MENU_ITEM_TAG_NOTIFICATION = 506;

    private static final int MENU_ITEM_TAG_BLACK_LIST = 507;

    private static final int MENU_ITEM_TAG_ABOUT = 508;

    /**
     * Created in setupAdapter and read by onResume, by the dialog success callbacks and by the
     * switch failure handler, so all of them assume onCreateView has already run.
     */
    private SettingViewAdapter mAdapter;
    
    /**
     * Kept as a field so the asynchronous switch callbacks can set the row's checked state without
     * looking it up by tag.
     */
    private SimpleSwitchMenuItem mNotificationSwitchMenuItem;

    /**
     * Supplies only a title; the custom title view and both bar buttons are returned as null.
     */
    @Override
    public ActionBarConfigurer getActionBarConfigurer() {
        return new ActionBarConfigurer() {
            @Override
            public String getTitle(TextView titleView) {
                // Resolves the title through the hosting activity at the time the bar asks for it,
                // so it needs the fragment to be attached.
                return getActivity().getString(R.string.preferences);
            }

            @Override
            public View getCustomTitleView(LayoutInflater inflater,
                    ViewGroup container) {
                return null;
            }

            @Override
            public View getLeftButton(LayoutInflater inflater,
                    ViewGroup container) {
                return null;
            }

            @Override
            public View getRightButton(LayoutInflater inflater,
                    ViewGroup container) {
                return null;
            }
        };
    }

    /**
     * Only delegates to the superclass; all list setup happens in onCreateView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated with a null parent, so the view is not attached here and the root's layout_*
        // attributes are not resolved against the container.
        View layout = inflater.inflate(R.layout.setting_fragment, null);

        // Must come before setupViews, because setupViews hands mAdapter to the ListView and
        // mAdapter is only assigned inside setupAdapter.
        setupAdapter();

        setupViews(layout);

        return layout;
    }

    /**
     * Sets the background, attaches the adapter and routes row taps by tag to an activity launch
     * or a settings dialog.
     */
    private void setupViews(View layout) {
        layout.setBackgroundResource(R.color.metadata_background);

        ListView listView = (ListView) layout.findViewById(R.id.setting_list);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                // Items that are not SimpleMenuItem instances are ignored. For those that are, a
                // tag with no matching case falls into default and nothing happens.
                Object menuItem = parent.getItemAtPosition(position);
                if (menuItem instanceof SimpleMenuItem) {
                    int tag = ((SimpleMenuItem) menuItem).getTag();
                    switch (tag) {
                        case MENU_ITEM_TAG_PROFILE:
                            startActivity(new Intent(getActivity(),
                                    UserProfileActivity.class));
                            break;
                        case MENU_ITEM_TAG_MOBILE:
                            // The mobile, email and Weibo handlers receive their own tag so that
                            // later asynchronous callbacks can find the row to update.
                            processMobileSetting(MENU_ITEM_TAG_MOBILE);
                            break;
                        case MENU_ITEM_TAG_EMAIL:
                            processMailSetting(MENU_ITEM_TAG_EMAIL);
                            break;
                        case MENU_ITEM_TAG_WEIBO:
                            processWeiboSetting(MENU_ITEM_TAG_WEIBO);
                            break;
                        case MENU_ITEM_TAG_SAVE_ALBUM:
                            processSaveAlbumSetting();
                            break;
                        case MENU_ITEM_TAG_BLACK_LIST:
                            startActivity(new Intent(getActivity(),
                                    BlacklistActivity.class));
                            break;
                        case MENU_ITEM_TAG_ABOUT:
                           startActivity(new Intent(getActivity(),
                                   AboutBoxActivity.class));
                            break;
                        default:
                            break;
                    }
                }
            }
        });
    }

    /**
     * Builds the rows in display order. The position types (top, middle, bottom, standalone) tell
     * the adapter where each row sits inside its group.
     */
    private void setupAdapter() {

        List<Object> menuItems = new ArrayList<Object>();

        String screenName = UserPreference.getScreenName(getActivity());
        // The profile row starts with no image; loadOwnerAvatar and onResume fill it in.
        ImageTextMenuItem citem = new ImageTextMenuItem(null, screenName, null);
        citem.setTag(MENU_ITEM_TAG_PROFILE);
        menuItems.add(citem);

        menuItems.add(new GroupingHeader(R.string.account));

        // Falls back to the UNKNOWN constant's name when no login type is stored. Enum valueOf
        // throws IllegalArgumentException if the stored string is not the exact name of a
        // LoginType constant.
        String lastLoginType = UserPreference.getLoginType(getActivity(),
                SignInActivity.LoginType.UNKNOWN.name());
        // WEIBO and EMAIL logins both get the email row and MOBILE gets the mobile row. Any other
        // type, UNKNOWN included, adds no login row, which leaves the Weibo row alone in the
        // account group.
        switch (SignInActivity.LoginType.valueOf(lastLoginType)) {
            case WEIBO:
            case EMAIL:
                String mail = UserPreference.getLoginMail(getActivity());
                String s = ((TextUtils.isEmpty(mail)) ? getString(R.string.login_email)
                        : getString(R.string.change_password));
                SimpleMenuItem sitem = new SimpleMenuItem(s, mail);
                sitem.setPositionType(SimpleMenuItem.ITEM_POSITION_TYPE_TOP);
                sitem.setTag(MENU_ITEM_TAG_EMAIL);
                menuItems.add(sitem);
            
                break;
            case MOBILE:
                // The mobile row is always labelled change password, with the stored login mobile
                // as its detail.
                SimpleMenuItem sitem2 = new SimpleMenuItem(getString(R.string.change_password),
                        UserPreference.getLoginMobile(getActivity()));
                sitem2.setPositionType(SimpleMenuItem.ITEM_POSITION_TYPE_TOP);
                sitem2.setTag(MENU_ITEM_TAG_MOBILE);
                menuItems.add(sitem2);

                break;
            default:
                break;
        }

        // Shows the bound Weibo screen name as the detail. This row closes the account group, so
        // it is marked BOTTOM.
        SimpleMenuItem sitem3 = new SimpleMenuItem(getString(R.string.sina_weibo),
                UserPreference.getWeiboScreenName(getActivity()));
        sitem3.setPositionType(SimpleMenuItem.ITEM_POSITION_TYPE_BOTTOM);
        sitem3.setTag(MENU_ITEM_TAG_WEIBO);
        menuItems.add(sitem3);
        
        menuItems.add(new GroupingHeader(R.string.other_settings));

        // First row of the other-settings group; the notification switch is MIDDLE and the
        // blacklist is BOTTOM, forming one three-row group.
        SimpleMenuItem sitem4 = new SimpleMenuItem(getString(R.string.save_video_to_media_library), null);
        sitem4.setPositionType(SimpleMenuItem.ITEM_POSITION_TYPE_TOP);
        sitem4.setTag(MENU_ITEM_TAG_SAVE_ALBUM);
        menuItems.add(sitem4);

        mNotificationSwitchMenuItem = new SimpleSwitchMenuItem(getString(R.string.notification_settings));
        mNotificationSwitchMenuItem.setPositionType(SimpleMenuItem.ITEM_POSITION_TYPE_MIDDLE);
        mNotificationSwitchMenuItem.setTag(MENU_ITEM_TAG_NOTIFICATION);
        // The initial switch state comes from the same preference that switchValueChanged compares
        // against, so the first real toggle differs from the stored value.
        mNotificationSwitchMenuItem.setChecked(GlobalPreference.getAllowReceiveRemoteMessage(getActivity()));
        menuItems.add(mNotificationSwitchMenuItem);

        SimpleMenuItem sitem5 = new SimpleMenuItem(getString(R.string.black_list), null);
        sitem5.setPositionType(SimpleMenuItem.ITEM_POSITION_TYPE_BOTTOM);
        sitem5.setTag(MENU_ITEM_TAG_BLACK_LIST);
        menuItems.add(sitem5);

        SimpleMenuItem sitem6 = new SimpleMenuItem(getString(R.string.about), null);
        sitem6.setPositionType(SimpleMenuItem.ITEM_POSITION_TYPE_STANDALONE);
        sitem6.setTag(MENU_ITEM_TAG_ABOUT);
        menuItems.add(sitem6);

        
        // The logout entry is a button row with a drawable background and white text; it has no
        // tag and is not a SimpleMenuItem in the click dispatcher's sense, so it relies on its own
        // click listener.
        ButtonMenuItem bitem = new ButtonMenuItem(R.string.pref_logout_title,
                R.drawable.backgroud_color_e05a47, getResources().getColor(
                        R.color.white));
        menuItems.add(bitem);
        bitem.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The extra is false, marking this logout as user-requested rather than caused by
                // an invalid token; whichever receiver listens for this action performs the actual
                // logout.
                Intent intent = new Intent("com.elromex.android.activity.BROADCAST_LOGOUT");
                intent.putExtra("com.elromex.android.activity.EXTRA_LOGOUT_INVALID_TOKEN",
                        /*tokenInvalid*/false);
                // LocalBroadcastManager delivers only to receivers registered in the same process,
                // and takes the application context so the instance is not tied to this activity.
                LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
                .sendBroadcast(intent);
            }
        });

        // The adapter is created only after the full list is built; registering this fragment as
        // delegate routes switch toggles to switchValueChanged.
        mAdapter = new SettingViewAdapter(getActivity());
        mAdapter.setSimpleSwitchRowAdapterDelegate(this);
        mAdapter.addItems(menuItems);

        // Runs after mAdapter exists, because the download callback calls notifyDataSetChanged on
        // the adapter passed in.
        loadOwnerAvatar(mAdapter, citem);
    }

    /**
     * Re-reads the cached avatar and the stored screen name each time the fragment resumes, so
     * values saved while the screen was hidden appear in the profile row.
     */
    @Override
    public void onResume() {
        super.onResume();

        // The result is cast to ImageTextMenuItem, which holds because only the profile row
        // carries this tag.
        ImageTextMenuItem item = (ImageTextMenuItem) SettingViewUtils
                .getMenuItemWithTag(mAdapter, MENU_ITEM_TAG_PROFILE);
        if (item != null) {
            Bitmap avatar = TimelineUtils.getMyOwnLocalAvatarImage(UserPreference
                    .getUserId(getActivity()));
            if (avatar != null) {
                item.setImage(avatar);
                // The adapter is only notified when a cached avatar exists; the title update just
                // below does not issue its own notify.
                mAdapter.notifyDataSetChanged();
            }
            item.setTitle(UserPreference.getScreenName(getActivity()));
        } 
    }

    /**
     * Picks the profile row image. If a locally cached avatar exists, this method sets nothing,
     * and onResume, which runs after onCreateView, applies it. Otherwise it shows a default avatar
     * and, when an avatar URL is stored, downloads the real one.
     */
    private void loadOwnerAvatar(final SettingViewAdapter adapter,
            final ImageTextMenuItem citem) {
        final String userId = UserPreference.getUserId(getActivity());
        Bitmap avatar = TimelineUtils.getMyOwnLocalAvatarImage(userId);
        if (avatar == null) {
            // Integer.valueOf requires the stored user id to be a decimal integer string; a null
            // or non-numeric id throws NumberFormatException here.
            citem.setImage(ImageUtil.getDefaultAvatar(Integer.valueOf(userId)));
            final String avatarUrl = UserPreference.getAvatarUrl(getActivity());
            if (!TextUtils.isEmpty(avatarUrl)) {
                // The download is asynchronous, so the row shows the default avatar until
                // onSuccess replaces it.
                TimelineUtils.loadAvatarImage(avatarUrl, userId, new TimelineUtils.NetImageHandler() {
                    @Override
                    public void onSuccess(Bitmap bitmap) {
                        // A null bitmap is ignored and the default avatar stays.
                        if (bitmap != null) {
                            citem.setImage(bitmap);
                            // Caching the bitmap lets later getMyOwnLocalAvatarImage calls, here
                            // and in onResume, skip the download.
                            TimelineUtils.saveMyOwnLocalAvatarImage(userId, bitmap);
                            adapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onFailure(int errorCode) {
                        // A failed download is only logged; the default avatar remains and no
                        // retry is made.
                        Log.d(TAG, "Load owner avatar failed: " + avatarUrl);
                    }
                });
            }
        }
    }

    /**
     * Shows a dialog with one switch whose changes are written to GlobalPreference at once on each
     * toggle, not on close; the only button just closes the dialog.
     */
    private void processSaveAlbumSetting() {
        View view = LayoutInflater.from(getActivity()).inflate(
                R.layout.album_setting_dialog, null);
        Switch switchView = (Switch) view.findViewById(R.id.albumSettingSwitch);
        switchView.setTextColor(getResources().getColorStateList(R.color.black1));
        // The checked state is set before the listener is attached, so restoring the stored value
        // does not trigger a preference write.
        if (GlobalPreference.getSaveAlbum(getActivity())) {
            switchView.setChecked(true);
        } else {
            switchView.setChecked(false);
        }

        switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                GlobalPreference.saveSaveAlbum(getActivity(), isChecked);
            }
        });

        Dialog dlg =
                new AlertDialog.Builder(getActivity(), 3)
                        .setTitle(R.string.save_video_to_media_library)
                        .setView(view)
                        .setNegativeButton(R.string.back, null)
                        .create();
        dlg.show();
    }

    /**
     * Mobile dialog with two modes: with a stored login mobile it changes that identity's
     * password, and without one it binds a new mobile plus password.
     */
    private void processMobileSetting(final int menuTag) {
        final String loginMobile = UserPreference.getLoginMobile(getActivity());

        View loginMobileView = LayoutInflater.from(getActivity()).inflate(
                R.layout.login_mobile, null);
        final EditText mobileEdit =
                (EditText) loginMobileView.findViewById(R.id.login_moblie_identity);
        final EditText passwordEdit =
                (EditText) loginMobileView.findViewById(R.id.moblie_new_password);
        final EditText passwordAgainEdit =
                (EditText) loginMobileView.findViewById(R.id.moblie_new_password_again);

        String dialogTitle;

        // Example: stored mobile "13800000000" hides the number field, prefills it and titles the
        // dialog "change password"; an empty stored value leaves the field visible and titles it
        // "bind login mobile". getLoginMobile is assumed to return non-null here.
        if (loginMobile.length() > 0) {
            mobileEdit.setText(loginMobile);
            // The hidden field still holds the stored number, so the validity check at click time
            // runs against it.
            mobileEdit.setVisibility(View.GONE);
            passwordEdit.setHint(R.string.new_password);
            mobileEdit.setEnabled(false);
            dialogTitle = getString(R.string.change_password);
        } else {
            passwordEdit.setHint(R.string.label_password);
            dialogTitle = getString(R.string.bind_login_mobile);
        }

        // The builder's positive listener is empty. Dialog buttons only exist after show, so the
        // real handler is attached in the OnShowListener, replacing this one.
        final AlertDialog dlg =
                new AlertDialog.Builder(getActivity(), 3)
                        .setTitle(dialogTitle)
                        .setView(loginMobileView)
                        .setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int whichButton) {

                                    }
                                })
                        .setNegativeButton(R.string.cancel, null)
                        .create();
        dlg.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button btn = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Inputs are read before the dialog is dismissed.
                        final String inputMobile = mobileEdit.getText().toString();
                        final String inputPassword = passwordEdit.getText().toString();
                        final String inputPasswordAgain = passwordAgainEdit.getText().toString();

                        UIUtilities.collapseSoftKeyboard(getActivity().getApplicationContext(),
                                mobileEdit);
                        // Dismissing before validation means that invalid input only produces a
                        // toast; the user has to reopen the dialog and retype.
                        dlg.dismiss();

                        // Branches on the stored mobile captured when the dialog opened, not on
                        // anything typed.
                        if (loginMobile.length() > 0) {

                            // Change mobile password
                            if (!ImportContactUtils.isValidMobliePhoneNumber(inputMobile)) {
                                UIUtilities.showToast(getActivity(), getActivity().getString(
                                        R.string.mobile_invalid));
                            } else if (LoginMailUtils.isPasswordValid(getActivity(),
                                    inputPassword,
                                    inputPasswordAgain)) {
                                // Password change for the stored mobile identity, sending the
                                // current screen name and avatar URL along. The success handler
                                // does nothing, since the row's detail (the number) does not
                                // change.
                                UserAPIClient.instance().refreshIdentity(
                                        "mobile", loginMobile, null,
                                        inputPassword,
                                        null,
                                        UserPreference.getScreenName(getActivity()),
                                        UserPreference.getAvatarUrl(getActivity()),
                                        null, null, null,
                                        new ResponseHandler() {
                                            @Override
                                            public void onSuccess(JSONObject json) {

                                            }

                                            @Override
                                            public void onFailure(JSONObject json) {
                                                // Shows the server's error from the JSON, falling
                                                // back to the generic set-failed message.
                                                APIErrorHandler.showErrorMsg(getActivity(), json,
                                                        getString(R.string.login_mobile_set_failed));
                                            }
                                        });
                            }
                        } else {
                            // Set mobile and password
                            if (!ImportContactUtils.isValidMobliePhoneNumber(inputMobile)) {
                                UIUtilities.showToast(getActivity(), getActivity().getString(
                                        R.string.mobile_invalid));
                            } else if (LoginMailUtils.isPasswordValid(getActivity(),
                                    inputPassword,
                                    inputPasswordAgain)) {
                                // Binds the typed mobile with the new password; unlike the change
                                // branch, the identity sent is the user's input.
                                UserAPIClient.instance().bindIdentity(
                                        "mobile", inputMobile, null,
                                        inputPassword, null,
                                        UserPreference.getScreenName(getActivity()),
                                        UserPreference.getAvatarUrl(getActivity()),
                                        null, null, null,
                                        new ResponseHandler() {
                                            @Override
                                            public void onSuccess(JSONObject json) {
                                                // Looks up the row by the tag passed in and shows
                                                // the new number as its detail. Saving it as the
                                                // login mobile means the next dialog opens in
                                                // change-password mode.
                                                SimpleMenuItem menuItem = (SimpleMenuItem) SettingViewUtils
                                                        .getMenuItemWithTag(mAdapter, menuTag);
                                                menuItem.setDetailText(inputMobile);
                                                mAdapter.notifyDataSetChanged();

                                                UserPreference.saveLoginMobile(getActivity(),
                                                        inputMobile);
                                            }

                                            @Override
                                            public void onFailure(JSONObject json) {
                                                APIErrorHandler
                                                        .showErrorMsg(
                                                                getActivity(),
                                                                json,
                                                                getString(R.string.login_mobile_set_failed));
                                            }
                                        });
                            }
                        }
                    }
                });
            }
        });

        dlg.show();
    }

    /**
     * Email counterpart of the mobile dialog, with the same two modes chosen by whether a login
     * mail is stored. Validation of the address and both passwords is a single isMailPasswordValid
     * call.
     */
    private void processMailSetting(final int menuTag) {
        final String loginMail = UserPreference.getLoginMail(getActivity());

        View loginMailView = LayoutInflater.from(getActivity()).inflate(R.layout.login_mail, null);
        final EditText mailEdit = (EditText) loginMailView.findViewById(R.id.login_email);
        final EditText passwordEdit = (EditText) loginMailView.findViewById(R.id.new_password);
        final EditText passwordAgainEdit = (EditText) loginMailView
                .findViewById(R.id.new_password_again);

        String dialogTitle;

        // A stored mail prefills and hides the address field, so the validation below checks the
        // stored address.
        if (loginMail.length() > 0) {
            mailEdit.setText(loginMail);
            mailEdit.setVisibility(View.GONE);
            passwordEdit.setHint(R.string.new_password);
            mailEdit.setEnabled(false);
            dialogTitle = getString(R.string.change_password);
        } else {
            passwordEdit.setHint(R.string.label_password);
            dialogTitle = getString(R.string.bind_login_mail);
        }

        // The positive button's builder listener is empty for the same reason as in the mobile
        // dialog; the handler is attached in onShow.
        final AlertDialog dlg =
                new AlertDialog.Builder(getActivity(), 3)
                        .setTitle(dialogTitle)
                        .setView(loginMailView)
                        .setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int whichButton) {

                                    }
                                })
                        .setNegativeButton(R.string.cancel, null)
                        .create();
        dlg.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button btn = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final String inputMail = mailEdit.getText().toString();
                        final String inputPassword = passwordEdit.getText().toString();
                        final String inputPasswordAgain = passwordAgainEdit.getText().toString();

                        UIUtilities.collapseSoftKeyboard(getActivity().getApplicationContext(),
                                mailEdit);
                        // Closed before validation, so a rejected entry requires reopening the
                        // dialog.
                        dlg.dismiss();

                        // The mode comes from the mail stored when the dialog opened.
                        if (loginMail.length() > 0) {
                            // Change mail password
                            if (LoginMailUtils.isMailPasswordValid(getActivity(), inputMail,
                                    inputPassword, inputPasswordAgain)) {
                                // Changes the password of the stored email identity; success
                                // leaves the row as it is.
                                UserAPIClient.instance().refreshIdentity(
                                        "email", loginMail, null,
                                        inputPassword, null,
                                        UserPreference.getScreenName(getActivity()),
                                        UserPreference.getAvatarUrl(getActivity()),
                                        null, null, null,
                                        new ResponseHandler() {
                                            @Override
                                            public void onSuccess(JSONObject json) {

                                            }

                                            @Override
                                            public void onFailure(JSONObject json) {
                                                APIErrorHandler.showErrorMsg(getActivity(), json,
                                                        getString(R.string.login_mail_set_failed));
                                            }
                                        });
                            }
                        } else {
                            // Set mail and password
                            if (LoginMailUtils.isMailPasswordValid(getActivity(), inputMail,
                                    inputPassword, inputPasswordAgain)) {
                                // Binds the typed address with the new password.
                                UserAPIClient.instance().bindIdentity(
                                        "email", inputMail, null,
                                        inputPassword, null,
                                        UserPreference.getScreenName(getActivity()),
                                        UserPreference.getAvatarUrl(getActivity()),
                                        null, null, null,
                                        new ResponseHandler() {
                                            @Override
                                            public void onSuccess(JSONObject json) {
                                                // On success the row detail shows the new address.
                                                // Saving it switches later dialogs to
                                                // change-password mode, though this row's title text
                                                // set in setupAdapter is not changed.
                                                SimpleMenuItem menuItem = (SimpleMenuItem) SettingViewUtils
                                                        .getMenuItemWithTag(mAdapter, menuTag);
                                                menuItem.setDetailText(inputMail);
                                                mAdapter.notifyDataSetChanged();

                                                UserPreference.saveLoginMail(getActivity(),
                                                        inputMail);
                                            }

                                            @Override
                                            public void onFailure(JSONObject json) {
                                                APIErrorHandler
                                                        .showErrorMsg(
                                                                getActivity(),
                                                                json,
                                                                getString(R.string.login_mail_set_failed));
                                            }
                                        });
                            }
                        }
                    }
                });
            }
        });

        dlg.show();
    }

    /**
     * Chooses between a refresh and a bind Weibo dialog from the login type and the state of the
     * local Weibo account. The passed tag is not used.
     */
    private void processWeiboSetting(int menuTag) {
        // Ends up true only when a local Weibo account exists and its Weibo session is invalid.
        boolean showRefresh = false;
        boolean weiboExist = WeiboApi.existLocalWeiboAccount(getActivity());
        if (weiboExist) {
            if (!Weibo.getInstance().isSessionValid()) {
                // a local Weibo account exists but its session is no longer valid
                showRefresh = true;
            } else {
                showRefresh = false;
            }
        }

        String lastLoginType = UserPreference.getLoginType(getActivity(),
                SignInActivity.LoginType.UNKNOWN.name());

        // As in setupAdapter, a stored string that names no LoginType constant makes valueOf
        // throw.
        SignInActivity.LoginType loginType = SignInActivity.LoginType.valueOf(lastLoginType);
        // Weibo logins always get the refresh dialog, with the flag deciding its refresh state.
        // Example: with an email login and a local account whose session is valid, showRefresh is
        // false, so the default branch shows the bind dialog. The update callbacks are empty, so
        // the Weibo row's detail is not changed here.
        switch (loginType) {
            case WEIBO:
                BindWeiboUtils.instance().showRefreshWeiboDialog(
                        getActivity(), showRefresh,
                        new BindWeiboUtils.UpdateWeiboInfo() {
                            @Override
                            public void updateWeiboInfo() {

                            }
                        });

                break;

            default:
                if (weiboExist && showRefresh) {
                    BindWeiboUtils.instance().showRefreshWeiboDialog(
                            getActivity(), true,
                            new BindWeiboUtils.UpdateWeiboInfo() {
                                @Override
                                public void updateWeiboInfo() {

                                }
                            });
                } else {
                    BindWeiboUtils.instance().showBindWeiboDialog(getActivity(),
                            new BindWeiboUtils.UpdateWeiboInfo() {
                                @Override
                                public void updateWeiboInfo() {

                                }
                            });
                }
                break;
        }
    }

    /**
     * Called by the adapter when the notification switch is toggled; the position is not used. The
     * server is contacted only when the new state differs from the stored preference.
     */
    @Override
    public void switchValueChanged(Switch s, int position) {
        final boolean checked = s.isChecked();
        boolean allow = GlobalPreference.getAllowReceiveRemoteMessage(getActivity());
        if (checked != allow) {
            // Sends the stored push token with 1 for on or 0 for off. The preference changes only
            // after the server answers.
            MessageAPIClient.instance().messageSetting(GlobalPreference.getApnToken(getActivity()),
                    checked ? 1 : 0, new ResponseHandler() {
                @Override
                public void onSuccess(JSONObject json) {
                    // On success the preference and row both take the new state; no notify is
                    // needed, since the switch view already shows it.
                    GlobalPreference.saveAllowReceiveRemoteMessage(getActivity(), checked);
                    mNotificationSwitchMenuItem.setChecked(checked);
                }
    
                @Override
                public void onFailure(JSONObject json) {
                    // On failure the opposite state is stored and shown. Example: stored true,
                    // user switches off, checked is false, the request sends 0 and fails, so the
                    // preference is saved as true and the row is checked again; the notify redraws
                    // the switch back to on.
                    GlobalPreference.saveAllowReceiveRemoteMessage(getActivity(), !checked);
                    mNotificationSwitchMenuItem.setChecked(!checked);
                    mAdapter.notifyDataSetChanged();
                }
    
            });
        }
    }
}
