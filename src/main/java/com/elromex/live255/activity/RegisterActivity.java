/*
 * Runs the registration screen: it reads an account that may be an email address or a mobile
 * number, a password typed twice and a screen name, validates them, and sends a registration
 * request. Both the action bar's next button and the GO key on the repeat-password field lead into
 * prepareRegister. If the response carries a login token, the app starts the native library, saves
 * the credentials and opens the main tabs. A mobile registration with no token goes to
 * RegisterPromoteActivity, and the account and password travel along as extras. A failed mobile
 * registration may turn into a login attempt, chosen by the server's error code.
 */
package com.elromex.live255.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elromex.live255.R;
import com.elromex.live255.activity.SignInActivity.LoginType;
import com.elromex.live255.api.ResponseHandler;
import com.elromex.live255.api.UserAPIClient;
import com.elromex.live255.service.NativeLibInitializer;
import com.elromex.live255.utils.AccountUtils;
import com.elromex.live255.utils.ImportContactUtils;
import com.elromex.live255.utils.Json;
import com.elromex.live255.utils.LoginMailUtils;
import com.elromex.live255.utils.UIUtilities;
import com.elromex.live255.widget.ActionBarView;

import org.json.JSONObject;

public class RegisterActivity extends Activity {
  /**
   * Extra keys shared with RegisterPromoteActivity, which shows the first-or-not text as its main
   * message and reads the account and password to retry the login.
   */
  public static final String INTENT_DATA_REGISTER_ACCOUNT = "RegisterAcount";
  public static final String INTENT_DATA_REGISTER_PASSWORD = "RegisterPassword";
  public static final String INTENT_DATA_IS_OR_NOTFIRST = "RegisterFirstOrNot";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.new_register);
    setUpViews();
  }


  private void setUpViews() {
    View registerLayout = findViewById(R.id.new_register_layout_view);
    // Tapping anywhere on the background layout hides the soft keyboard.
    registerLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        UIUtilities.collapseSoftKeyboard(getApplicationContext(), registerLayout);
      }
    });
    initActionBarView();
    initPasswordAgainEdutText();
    // Shows the keyboard on entry and resizes the window so the focused field stays visible above
    // it.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
  }

  private void initActionBarView() {
    ActionBarView actionBarView = (ActionBarView) findViewById(R.id.registerActionBarView);
    // nextButton clicked event
    actionBarView.mRightButton.setText(getResources().getString(R.string.next_step));
    actionBarView.mRightButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        prepareRegister();
      }
    });

    ImageView titleIcon = new ImageView(this);
    titleIcon.setBackgroundResource(R.drawable.action_bar_title_logo);
    actionBarView.mTitleTextView.setText(getResources().getString(R.string.register));
    actionBarView.mLeftButton.setText(getResources().getString(R.string.signin));
    // LeftButton clicked event
    actionBarView.mLeftButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The left button, labelled sign-in, only finishes this activity, which returns to
        // whatever screen started it.
        finish();
      }
    });
  }


  private void initPasswordAgainEdutText() {
    final EditText editText = (EditText) findViewById(R.id.register_password_again);
    editText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the GO action submits the form. Returning false leaves the event unconsumed, so the
        // editor's default handling still runs.
        if (actionId == EditorInfo.IME_ACTION_GO) {
          editText.clearFocus();
          prepareRegister();
        }
        return false;
      }
    });
  }

  /**
   * All fields are trimmed before validation. Nothing is sent unless LoginMailUtils accepts the
   * whole set.
   */
  private void prepareRegister() {
    String emailMobile = getString((EditText) findViewById(R.id.register_email_mobile));
    String password = getString((EditText) findViewById(R.id.register_password));
    String passwordAgain = getString((EditText) findViewById(R.id.register_password_again));
    String screenName = getString((EditText) findViewById(R.id.register_screen_name));
    if (LoginMailUtils.isMailMobilePasswordValid(this, emailMobile, screenName, password,
        passwordAgain)) {
      String provider = "email";
      LoginType type = LoginType.EMAIL;
      // One field takes either kind of account. Text accepted as a mobile number switches both the
      // provider string and the login type to mobile; anything else is treated as email.
      if (ImportContactUtils.isValidMobliePhoneNumber(emailMobile)) {
        provider = "mobile";
        type = LoginType.MOBILE;
      }
      startRegister(type, provider, emailMobile, password, screenName);
    }
  }

  private void startRegister(final LoginType type, final String provider,
      final String emailMobile, final String password,
      final String screenName) {
    final ActionBarView actionBarView = (ActionBarView) findViewById(R.id.registerActionBarView);
    // The next button stays unclickable while a request is in flight, which blocks duplicate
    // submissions. Both callbacks dismiss the non-cancelable dialog and make the button clickable
    // again.
    actionBarView.mRightButton.setClickable(false);
    final ProgressDialog loadingDialog = ProgressDialog.show(this, "",
        getString(R.string.registering), true, false);
    UserAPIClient.instance().emailMobileRegister(provider, emailMobile, password, screenName,
        new ResponseHandler() {
          @Override
          public void onSuccess(JSONObject jsonData) {
            loadingDialog.cancel();
            actionBarView.mRightButton.setClickable(true);
            String yuncaiAccessToken =
                Json.getString(Json.getJSONObject(jsonData, "login_meta"), "token");
            // Only a mobile registration that comes back without a token is sent to the promote
            // screen. Every other success, including an email registration with no token, takes
            // the else branch.
            if (TextUtils.isEmpty(yuncaiAccessToken) && provider.equals("mobile")) {
              Intent intent = new Intent(RegisterActivity.this, RegisterPromoteActivity.class);
              intent.putExtra(INTENT_DATA_IS_OR_NOTFIRST,
                  getString(R.string.mobile_register_first));
              intent.putExtra(INTENT_DATA_REGISTER_ACCOUNT, emailMobile);
              intent.putExtra(INTENT_DATA_REGISTER_PASSWORD, password);
              RegisterActivity.this.startActivity(intent);

            } else {
              // The user id comes from the response's _id field, with an empty string passed as
              // the fallback.
              String userId = Json.getValue(jsonData, "_id", "").toString();
              // The steps run in order: start the native library for this user, save the
              // credentials under the chosen login type, then open the main tabs.
              NativeLibInitializer.initialize(RegisterActivity.this, userId,
                  UserAPIClient.instance().getDefaultUserAgent());
              AccountUtils.saveUserCredentials(RegisterActivity.this, userId, type,
                  jsonData);
              LoginMailUtils.startMainTabActivity(RegisterActivity.this);
            }
          }

          @Override
          public void onFailure(JSONObject jsonData) {
            loadingDialog.cancel();
            actionBarView.mRightButton.setClickable(true);
            // The message stays null when the failure carries no JSON body.
            String errMsg = null;
            if (jsonData != null) {
              errMsg = Json.getString(jsonData, "msg");
            }
            // An email failure only shows a toast, using the server message if there is one. A
            // mobile failure with a body goes to mobileRegisterFailure, where it may be retried as
            // a login.
            if (!provider.equals("mobile")) {
              if (!TextUtils.isEmpty(errMsg)) {
                UIUtilities.showToast(getApplicationContext(), errMsg);
              } else {
                UIUtilities.showToast(getApplicationContext(),
                    getString(R.string.register_failed));
              }
            } else {
              if (jsonData != null) {
                mobileRegisterFailure(errMsg, jsonData);
              } else {
                UIUtilities.showToast(getApplicationContext(),
                    getString(R.string.register_failed));
              }
            }
          }
        });
  }

  /**
   * Re-reads the account and password from the fields rather than reusing the submitted values.
   * Code 400 tries a login with infoExist false; code 412 tries one with infoExist true. Any other
   * code shows the server message, or the generic failure text when there is none.
   */
  private void mobileRegisterFailure(String errMsg, JSONObject jsonData) {
    String emailMobile = getString((EditText) findViewById(R.id.register_email_mobile));
    String password = getString((EditText) findViewById(R.id.register_password));
    if (Json.getInteger(jsonData, "code").intValue() == 400) {
      startLogin(emailMobile, password, false);
    } else if (Json.getInteger(jsonData, "code").intValue() == 412) {
      startLogin(emailMobile, password, true);
    } else if (!TextUtils.isEmpty(errMsg)) {
      UIUtilities.showToast(getApplicationContext(), errMsg);
    } else if (TextUtils.isEmpty(errMsg)) {
      UIUtilities.showToast(getApplicationContext(), getString(R.string.register_failed));
    }
  }

  /**
   * Picks email or mobile again from the account text. Success with a token opens the main tabs;
   * success without one opens the promote screen. On failure, infoExist decides the outcome. For
   * example, after a 412 registration, a login that fails with 401 shows the info-exist toast,
   * while one that fails with 500 opens the promote screen. After a 400, every login failure shows
   * the generic toast.
   */
  private void startLogin(final String emailMobile, final String password,
      final boolean infoExist) {
    String provider = "email";
    LoginType type = LoginType.EMAIL;
    if (ImportContactUtils.isValidMobliePhoneNumber(emailMobile)) {
      provider = "mobile";
      type = LoginType.MOBILE;
    }

    // type is reassigned above, so the anonymous handler needs this final copy to capture it.
    final LoginType loginType = type;
    UserAPIClient.instance().emailMobileLogin(provider, emailMobile, password,
        new ResponseHandler() {
          @Override
          public void onSuccess(JSONObject jsonData) {
            String yuncaiAccessToken =
                Json.getString(Json.getJSONObject(jsonData, "login_meta"), "token");
            if (!TextUtils.isEmpty(yuncaiAccessToken)) {
              String userId = Json.getValue(jsonData, "_id", "").toString();
              NativeLibInitializer.initialize(RegisterActivity.this, userId,
                  UserAPIClient.instance().getDefaultUserAgent());
              AccountUtils.saveUserCredentials(RegisterActivity.this, userId, loginType,
                  jsonData);
              LoginMailUtils.startMainTabActivity(RegisterActivity.this);
            } else {
              Intent intent = new Intent(RegisterActivity.this, RegisterPromoteActivity.class);
              intent.putExtra(INTENT_DATA_IS_OR_NOTFIRST,
                  getString(R.string.mobile_register_first));
              intent.putExtra(INTENT_DATA_REGISTER_ACCOUNT, emailMobile);
              intent.putExtra(INTENT_DATA_REGISTER_PASSWORD, password);
              RegisterActivity.this.startActivity(intent);
            }
          }

          @Override
          public void onFailure(JSONObject jsonData) {
            if (infoExist && Json.getInteger(jsonData, "code").intValue() != 401) {
              Intent intent = new Intent(RegisterActivity.this, RegisterPromoteActivity.class);
              intent.putExtra(INTENT_DATA_IS_OR_NOTFIRST,
                  getString(R.string.mobile_register_first));
              intent.putExtra(INTENT_DATA_REGISTER_ACCOUNT, emailMobile);
              intent.putExtra(INTENT_DATA_REGISTER_PASSWORD, password);
              RegisterActivity.this.startActivity(intent);
            } else if(infoExist && Json.getInteger(jsonData, "code").intValue() == 401){
              UIUtilities.showToast(getApplicationContext(),
                  getString(R.string.register_info_exist));
            }else{
              UIUtilities.showToast(getApplicationContext(),
                  getString(R.string.register_failed));
            }
          }

        });

  }

  private static String getString(TextView v) {
    return v.getText().toString().trim();
  }

}
