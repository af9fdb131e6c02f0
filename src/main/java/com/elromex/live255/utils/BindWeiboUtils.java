package com.elromex.live255.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.elromex.live255.R;
import com.elromex.live255.api.APIErrorHandler;
import com.elromex.live255.api.ResponseHandler;
import com.elromex.live255.api.UserAPIClient;
import com.elromex.live255.preference.UserPreference;
import com.elromex.live255.share.WeiboApi;
import com.weibo.net.AccessToken;
import com.weibo.net.WeiboDialogListener;
import com.weibo.net.WeiboException;

import org.json.JSONObject;

/**
 * The Weibo account dialogs of the settings and share screens: bind (or unbind) a Weibo account
 * to the signed-in user, and refresh the token of the bound one. Both authorize with Weibo and
 * then tell the server (POST /api/user/binding, /api/user/binding/refresh); the caller's
 * UpdateWeiboInfo hears of every change so it can redraw from the stored account.
 */
public class BindWeiboUtils {

    public interface UpdateWeiboInfo {
        void updateWeiboInfo();
    }

    private static BindWeiboUtils sInstance = null;

    /**
     * Lazy singleton, created on first use and shared by the settings and share screens.
     */
    public static synchronized BindWeiboUtils instance() {
        if (sInstance == null) {
            sInstance = new BindWeiboUtils();
        }
        return sInstance;
    }

    /**
     * The bind switch shows whether an account is stored: switching it on authorizes with Weibo
     * and binds the account (it falls back off when that fails), switching it off forgets the
     * stored account. The follow switch only keeps the user's choice.
     */
    public void showBindWeiboDialog(final Context context, final UpdateWeiboInfo delegate) {
        View v = LayoutInflater.from(context).inflate(R.layout.bind_weibo_dialog, null);
        final CompoundButton bindSwitch = (CompoundButton) v.findViewById(R.id.bind_weibo_switch);
        final CompoundButton followSwitch = (CompoundButton) v.findViewById(R.id.follow_yuncai_switch);

        // The switches get their starting values before any listener is attached (below), so
        // showing the dialog neither binds, unbinds nor saves anything.
        bindSwitch.setChecked(WeiboApi.existLocalWeiboAccount(context));
        followSwitch.setChecked(UserPreference.getWeiboFollowYuncai(context));

        final CompoundButton.OnCheckedChangeListener bindListener =
                new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Kept so the failure path can put this same listener back after unchecking
                    // the switch.
                    final CompoundButton.OnCheckedChangeListener self = this;
                    authorizeAndBind(context, false, delegate, new Runnable() {
                        @Override
                        public void run() {
                            // Back off without running this listener again.
                            bindSwitch.setOnCheckedChangeListener(null);
                            // If the listener were still attached, this would run the off branch.
                            // That branch forgets the stored account and notifies the delegate for
                            // a bind that never happened.
                            bindSwitch.setChecked(false);
                            bindSwitch.setOnCheckedChangeListener(self);
                        }
                    });
                } else {
                    // Switching off forgets only the locally stored account and name. The server
                    // is not told.
                    WeiboApi.removeWeiboCredentials(context);
                    UserPreference.removeWeiboScreenName(context);
                    notifyDelegate(delegate);
                }
            }
        };
        bindSwitch.setOnCheckedChangeListener(bindListener);

        followSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                UserPreference.saveWeiboFollowYuncai(context, isChecked);
            }
        });

        // OK only closes the dialog; every switch change has already taken effect.
        Dialog dlg = new AlertDialog.Builder(context)
                .setTitle(R.string.bind_weibo)
                .setView(v)
                .setPositiveButton(R.string.ok, null)
                .create();
        dlg.show();
    }

    /**
     * Shows the bound account (its Weibo name, or that its token has expired when expired is
     * true); the refresh button authorizes with Weibo again and hands the new token to the
     * server. Only the account already bound may be refreshed.
     */
    public void showRefreshWeiboDialog(final Context context, boolean expired,
            final UpdateWeiboInfo delegate) {
        View v = LayoutInflater.from(context).inflate(R.layout.refresh_weibo_dialog, null);
        TextView weiboText = (TextView) v.findViewById(R.id.sina_weibo_text);
        String weiboScreenName = UserPreference.getWeiboScreenName(context);
        if (expired) {
            weiboText.setText(R.string.weibo_accessToken_expired);
        } else if (!TextUtils.isEmpty(weiboScreenName)) {
            weiboText.setText(weiboScreenName);
        } else {
            weiboText.setText(R.string.sina_weibo);
        }

        final Dialog dlg = new AlertDialog.Builder(context)
                .setTitle(R.string.pref_weibo_bound_title)
                .setView(v)
                .setNegativeButton(R.string.cancel, null)
                .create();

        v.findViewById(R.id.refresh_weibo_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dlg.dismiss();
                // A refresh passes no failure action because there is no switch to reset.
                authorizeAndBind(context, true, delegate, null);
            }
        });
        dlg.show();
    }

    /**
     * Authorizes with Weibo, then binds (or with refresh: refreshes) the authorized account on
     * the server. Only after the server accepted it is the account stored and put on the Weibo
     * client; onFailure (may be null) runs when the account did not get bound.
     */
    private void authorizeAndBind(final Context context, final boolean refresh,
            final UpdateWeiboInfo delegate, final Runnable onFailure) {
        WeiboApi.initializeWeiboClient(context, new WeiboDialogListener() {
            @Override
            public void onComplete(Bundle values) {
                final String uid = WeiboApi.getAuthorizedUid(values);
                final AccessToken accessToken = WeiboApi.makeAccessToken(values);
                final String screenName = values.getString("screen_name");

                String boundUid = UserPreference.getWeiboUid(context);
                // A refresh must use the account already bound; any other uid is refused. When no
                // uid is stored, any account is accepted.
                if (refresh && !TextUtils.isEmpty(boundUid) && !boundUid.equals(uid)) {
                    UIUtilities.showToast(context,
                            context.getString(R.string.refresh_sns_please_use_old_account));
                    failed();
                    return;
                }

                ResponseHandler handler = new ResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        // Nothing is stored before the server accepts, so a refused bind leaves
                        // the earlier account untouched.
                        WeiboApi.saveWeiboCredentials(context, uid, accessToken);
                        // An empty name keeps the name stored before.
                        if (!TextUtils.isEmpty(screenName)) {
                            UserPreference.saveWeiboScreenName(context, screenName);
                        }
                        // Comes after the save so the client is set up from the account just
                        // stored.
                        WeiboApi.initializeWeiboClient(context, null);
                        notifyDelegate(delegate);
                    }

                    @Override
                    public void onFailure(JSONObject json) {
                        APIErrorHandler.showErrorMsg(context, json,
                                context.getString(R.string.bind_weibo_failed));
                        failed();
                    }
                };

                String expiredTime = WeiboApi.getExpiredTime(accessToken);
                if (refresh) {
                    UserAPIClient.instance().refreshIdentity("weibo", uid,
                            accessToken.getToken(), null, expiredTime, screenName, null,
                            null, null, null, handler);
                } else {
                    UserAPIClient.instance().bindIdentity("weibo", uid,
                            accessToken.getToken(), null, expiredTime, screenName, null,
                            null, null, null, handler);
                }
            }

            @Override
            public void onWeiboException(WeiboException e) {
                UIUtilities.showToast(context, context.getString(R.string.bind_weibo_failed));
                failed();
            }

            @Override
            public void onCancel() {
                failed();
            }

            // Runs on a refused account, a Weibo error, a cancelled login or a server refusal.
            private void failed() {
                if (onFailure != null) {
                    onFailure.run();
                }
            }
        });
    }

    /**
     * delegate may be null; then nothing is told.
     */
    private static void notifyDelegate(UpdateWeiboInfo delegate) {
        if (delegate != null) {
            delegate.updateWeiboInfo();
        }
    }
}
