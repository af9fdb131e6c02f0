package com.elromex.live255.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.elromex.live255.R;
import com.elromex.live255.api.APIErrorHandler;
import com.elromex.live255.api.ResponseHandler;
import com.elromex.live255.api.UserAPIClient;
import com.elromex.live255.preference.UserPreference;
import com.elromex.live255.service.NativeLibInitializer;
import com.elromex.live255.share.WeiboApi;
import com.elromex.live255.utils.AccountUtils;
import com.elromex.live255.utils.ImportContactUtils;
import com.elromex.live255.utils.Json;
import com.elromex.live255.utils.LoginMailUtils;
import com.elromex.live255.utils.UIUtilities;
import com.elromex.live255.widget.ActionBarView;
import com.weibo.net.AccessToken;
import com.weibo.net.WeiboDialogListener;
import com.weibo.net.WeiboException;

import org.json.JSONObject;

/**
 * Sign-in screen: email or mobile with password, or a Weibo account; the forgot-password dialog;
 * the way on to RegisterActivity. When StartingActivity opens it with a stored login (user id and
 * access token), it signs in at once without showing the form.
 */
public class SignInActivity extends Activity {

  /**
   * How the user last signed in. The name is stored with the credentials
   * (UserPreference.saveLoginType) and read back by StartingActivity and SettingFragment.
   */
  public enum LoginType {
    /**
     * Renaming a constant changes its stored name, so a login type saved earlier would no longer
     * match it.
     */
    UNKNOWN, MOBILE, EMAIL, WEIBO
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Every API request sends this user agent, and the native library is initialized with it.
    UserAPIClient.instance().composeUserAgent(getApplicationContext());

    // With stored credentials the layout is never set; the activity only starts the main tabs.
    if (AccountUtils.validateCredentials(this)) {
      autoSignIn();
      return;
    }

    setContentView(R.layout.sign_in);
    setUpViews();
  }

  /**
   * The stored login is used as it is; a token the server no longer accepts leads to the forced
   * logout of the first 401 reply.
   */
  private void autoSignIn() {
    String userId = UserPreference.getUserId(this);
    // The native library gets the stored user id before the main tabs open, as on a fresh sign-in.
    NativeLibInitializer.initialize(this, userId, UserAPIClient.instance().getDefaultUserAgent());
    WeiboApi.initializeWeiboClient(this, null);
    LoginMailUtils.startMainTabActivity(this);
  }

  private void setUpViews() {
    final View signinLayout = findViewById(R.id.signin_layout_view);
    signinLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        UIUtilities.collapseSoftKeyboard(getApplicationContext(), signinLayout);
      }
    });
    initActionBarView();
    initPasswordEditText();

    findViewById(R.id.signin_email).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        prepareSignIn();
      }
    });
    findViewById(R.id.signin_weibo).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        startWeiboSignIn();
      }
    });
    findViewById(R.id.signin_forgot).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showFindPasswordDialog();
      }
    });

    // The keyboard opens with the screen and the window resizes around it, so the fields and
    // buttons stay above it.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
  }

  private void initActionBarView() {
    ActionBarView actionBarView = (ActionBarView) findViewById(R.id.signInActionBarView);
    actionBarView.mTitleTextView.setText(getResources().getString(R.string.signin));
    // Nothing lies behind this screen (StartingActivity finishes when it opens it).
    actionBarView.mLeftButton.setVisibility(View.INVISIBLE);
    // RegisterActivity's left button finishes it and comes back here, so this screen stays.
    actionBarView.mRightButton.setText(getResources().getString(R.string.register));
    actionBarView.mRightButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        startActivity(new Intent(SignInActivity.this, RegisterActivity.class));
      }
    });
  }

  private void initPasswordEditText() {
    final EditText editText = (EditText) findViewById(R.id.txt_password);
    editText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the Go key submits. Returning false leaves the event unconsumed, so the editor
        // still does its default handling.
        if (actionId == EditorInfo.IME_ACTION_GO) {
          editText.clearFocus();
          prepareSignIn();
        }
        return false;
      }
    });
  }

  /**
   * Input that parses as a mobile number signs in under the "mobile" provider, a mail address
   * under "email"; anything else is refused here, as is a password the server could not hold.
   */
  private void prepareSignIn() {
    String emailMobile = getString((EditText) findViewById(R.id.txt_email_mobile));
    String password = getString((EditText) findViewById(R.id.txt_password));

    String provider;
    LoginType type;
    // The mobile test runs first, so input that passes both tests signs in as mobile.
    if (ImportContactUtils.isValidMobliePhoneNumber(emailMobile)) {
      provider = "mobile";
      type = LoginType.MOBILE;
    } else if (LoginMailUtils.isMailValid(this, emailMobile)) {
      provider = "email";
      type = LoginType.EMAIL;
    } else {
      UIUtilities.showToast(getApplicationContext(), getString(R.string.email_or_mobile_invalid));
      return;
    }

    // The form has a single password field, so it is passed as both arguments.
    if (LoginMailUtils.isPasswordValid(this, password, password)) {
      startLogin(type, provider, emailMobile, password);
    }
  }

  /**
   * type is what gets stored with the credentials; provider is what the server is told.
   */
  private void startLogin(final LoginType type, final String provider,
      final String emailMobile, final String password) {
    final View signInButton = findViewById(R.id.signin_email);
    // Blocks a second submit while the request is in flight; both callbacks re-enable it.
    signInButton.setClickable(false);
    // Not cancelable: the dialog stays until one of the callbacks cancels it.
    final ProgressDialog loadingDialog = ProgressDialog.show(this, "",
        getString(R.string.authenticating), true, false);

    UserAPIClient.instance().emailMobileLogin(provider, emailMobile, password,
        new ResponseHandler() {
          @Override
          public void onSuccess(JSONObject jsonData) {
            loadingDialog.cancel();
            signInButton.setClickable(true);
            // A reply without login_meta.token does not sign in, even when the request itself
            // succeeded.
            String yuncaiAccessToken =
                Json.getString(Json.getJSONObject(jsonData, "login_meta"), "token");
            if (!TextUtils.isEmpty(yuncaiAccessToken)) {
              signedIn(type, jsonData);
            } else if (provider.equals("mobile")) {
              // A mobile account without a token is not activated yet; the activation screen
              // retries this login with the same credentials.
              Intent intent = new Intent(SignInActivity.this, RegisterPromoteActivity.class);
              intent.putExtra(RegisterActivity.INTENT_DATA_IS_OR_NOTFIRST,
                  getString(R.string.mobile_register_first));
              intent.putExtra(RegisterActivity.INTENT_DATA_REGISTER_ACCOUNT, emailMobile);
              intent.putExtra(RegisterActivity.INTENT_DATA_REGISTER_PASSWORD, password);
              SignInActivity.this.startActivity(intent);
            } else {
              // An email account without a token has no activation path here and is treated as a
              // failed sign-in.
              UIUtilities.showToast(getApplicationContext(), getString(R.string.signin_failed));
            }
          }

          @Override
          public void onFailure(JSONObject jsonData) {
            loadingDialog.cancel();
            signInButton.setClickable(true);
            APIErrorHandler.showErrorMsg(getApplicationContext(), jsonData,
                getString(R.string.signin_failed));
          }
        });
  }

  /**
   * Authorizes with Weibo, then signs in with that Weibo account (the server creates the user
   * the first time).
   */
  private void startWeiboSignIn() {
    WeiboApi.initializeWeiboClient(this, new WeiboDialogListener() {
      @Override
      public void onComplete(Bundle values) {
        // When screen_name is missing it is passed as null and never stored.
        startSnsLogin(WeiboApi.getAuthorizedUid(values), WeiboApi.makeAccessToken(values),
            values.getString("screen_name"));
      }

      @Override
      public void onWeiboException(WeiboException e) {
        UIUtilities.showToast(getApplicationContext(), getString(R.string.signin_failed));
      }

      @Override
      public void onCancel() {
        UIUtilities.showToast(getApplicationContext(), getString(R.string.signin_canceled));
      }
    });
  }

  private void startSnsLogin(final String weiboUid, final AccessToken accessToken,
      final String weiboScreenName) {
    // This path leaves the Weibo button enabled. The non-cancelable dialog is what keeps a second
    // attempt from starting while the request runs.
    final ProgressDialog loadingDialog = ProgressDialog.show(this, "",
        getString(R.string.authenticating), true, false);

    UserAPIClient.instance().snsLogin("weibo", weiboUid, accessToken.getToken(),
        WeiboApi.getExpiredTime(accessToken), weiboScreenName, null, null, null, null,
        new ResponseHandler() {
          @Override
          public void onSuccess(JSONObject jsonData) {
            loadingDialog.cancel();
            String yuncaiAccessToken =
                Json.getString(Json.getJSONObject(jsonData, "login_meta"), "token");
            if (TextUtils.isEmpty(yuncaiAccessToken)) {
              UIUtilities.showToast(getApplicationContext(), getString(R.string.signin_failed));
              return;
            }

            // A reply without _id gives an empty user id, and that empty id is still used for the
            // native library and the credentials.
            String userId = Json.getValue(jsonData, "_id", "").toString();
            NativeLibInitializer.initialize(SignInActivity.this, userId,
                UserAPIClient.instance().getDefaultUserAgent());
            AccountUtils.saveUserCredentials(SignInActivity.this, userId, LoginType.WEIBO,
                jsonData);
            // The reply's Weibo binding is stored by saveUserCredentials; without one, the
            // account just authorized is stored, after the user id so it lands in this user's
            // preferences.
            if (!WeiboApi.existLocalWeiboAccount(SignInActivity.this)) {
              WeiboApi.saveWeiboCredentials(SignInActivity.this, weiboUid, accessToken);
              if (!TextUtils.isEmpty(weiboScreenName)) {
                UserPreference.saveWeiboScreenName(SignInActivity.this, weiboScreenName);
              }
            }
            // The Weibo client is initialized again only after all credentials are stored, and the
            // main tabs open last.
            WeiboApi.initializeWeiboClient(SignInActivity.this, null);
            LoginMailUtils.startMainTabActivity(SignInActivity.this);
          }

          @Override
          public void onFailure(JSONObject jsonData) {
            loadingDialog.cancel();
            APIErrorHandler.showErrorMsg(getApplicationContext(), jsonData,
                getString(R.string.signin_failed));
          }
        });
  }

  /**
   * Asks the server to reset the password of an email or mobile account; the mail or the SMS
   * tells the user how. The account typed on the form is offered.
   */
  private void showFindPasswordDialog() {
    View v = LayoutInflater.from(this).inflate(R.layout.alert_dialog_find_password, null);
    final EditText recipientEdit = (EditText) v.findViewById(R.id.recipient);
    // Prefilled with the trimmed account text from the sign-in form, which may be empty.
    recipientEdit.setText(getString((EditText) findViewById(R.id.txt_email_mobile)));

    Dialog dlg = new AlertDialog.Builder(this)
        .setTitle(R.string.reset_password_title)
        .setView(v)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int whichButton) {
            UIUtilities.collapseSoftKeyboard(getApplicationContext(), recipientEdit);
            resetPassword(getString(recipientEdit));
          }
        })
        .setNegativeButton(R.string.cancel, null)
        .create();
    dlg.show();
  }

  private void resetPassword(final String emailMobile) {
    final String provider;
    // Same classification as prepareSignIn: mobile first, then mail. Anything else never reaches
    // the server.
    if (ImportContactUtils.isValidMobliePhoneNumber(emailMobile)) {
      provider = "mobile";
    } else if (LoginMailUtils.isMailValid(this, emailMobile)) {
      provider = "email";
    } else {
      UIUtilities.showToast(getApplicationContext(), getString(R.string.email_or_mobile_invalid));
      return;
    }

    UserAPIClient.instance().resetEmailMobilePassword(provider, emailMobile,
        new ResponseHandler() {
          @Override
          public void onSuccess(JSONObject json) {
            // Both messages take the account as their format argument.
            int messageId = provider.equals("mobile") ? R.string.reset_mobile_password_message
                : R.string.reset_password_message;
            UIUtilities.showToast(getApplicationContext(), getString(messageId, emailMobile));
          }

          @Override
          public void onFailure(JSONObject json) {
            APIErrorHandler.showErrorMsg(getApplicationContext(), json,
                getString(R.string.reset_password_failed));
          }
        });
  }

  /**
   * Same steps as a registration that returns a token: native library, credentials, main tabs.
   */
  private void signedIn(LoginType type, JSONObject jsonData) {
    // Same _id default as the Weibo path: an empty string when the reply has none.
    String userId = Json.getValue(jsonData, "_id", "").toString();
    NativeLibInitializer.initialize(SignInActivity.this, userId,
        UserAPIClient.instance().getDefaultUserAgent());
    // Credentials are saved before the main tabs start, under the type the user signed in with.
    AccountUtils.saveUserCredentials(SignInActivity.this, userId, type, jsonData);
    WeiboApi.initializeWeiboClient(SignInActivity.this, null);
    LoginMailUtils.startMainTabActivity(SignInActivity.this);
  }

  /**
   * Trims the text, so whitespace-only input becomes an empty string.
   */
  private static String getString(TextView v) {
    return v.getText().toString().trim();
  }
}
