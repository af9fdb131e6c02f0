/*
 * Shown after a mobile registration or login comes back without an access token. The main text
 * comes from an intent extra, and the button retries a mobile login with the account and password
 * that RegisterActivity passed along. If a token arrives, the app starts the native library, saves
 * the credentials and opens the main tabs. If there is still no token, it requests reactivation
 * for that number, throttled per activity instance, then reveals the alert text and shakes it. A
 * failed login shows an error through APIErrorHandler, with the generic registration-failed text
 * as the fallback.
 */
package com.elromex.live255.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.elromex.live255.R;
import com.elromex.live255.activity.SignInActivity.LoginType;
import com.elromex.live255.api.APIErrorHandler;
import com.elromex.live255.api.ResponseHandler;
import com.elromex.live255.api.UserAPIClient;
import com.elromex.live255.service.NativeLibInitializer;
import com.elromex.live255.utils.AccountUtils;
import com.elromex.live255.utils.Json;
import com.elromex.live255.utils.LoginMailUtils;
import com.elromex.live255.utils.UIUtilities;
import com.elromex.live255.widget.ActionBarView;

import org.json.JSONObject;

public class RegisterPromoteActivity extends Activity {
  /**
   * Minimum gap between reactivation requests, in seconds, because it is compared against epoch
   * seconds.
   */
  private static final long kReactiveMobileIntervalTime = 30;
  private TextView mMainPromote;
  private Button mReactiveButton;
  /**
   * Starting at 0 lets the first request through, since current epoch seconds far exceed the
   * interval. The value lives only in this instance.
   */
  private long mLastReactiveMobileContactTimeStamp = 0;
  private TextView mAlertPromote;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.promote_register);
    setUpViews();
  }


  private void setUpViews() {
    View signinLayout = findViewById(R.id.register_promote);
    signinLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        UIUtilities.collapseSoftKeyboard(getApplicationContext(), signinLayout);
      }
    });
    initActionBarView();
    initComponentView();
  }

  private void initActionBarView() {

    ActionBarView actionBarView =
        (ActionBarView) findViewById(R.id.registerPromoteActionBarView);
    // The right button is hidden, so the left button, which finishes the activity, is the only
    // action bar control.
    actionBarView.mRightButton.setVisibility(View.INVISIBLE);
    ImageView titleIcon = new ImageView(this);
    titleIcon.setBackgroundResource(R.drawable.action_bar_title_logo);
    actionBarView.mTitleTextView.setText(getString(R.string.reactive_promote));
    actionBarView.mLeftButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
  }

  private void initComponentView() {
    Bundle bundle = getIntent().getExtras();
    // Expects the launching intent to carry extras. RegisterActivity's launches set all three
    // keys.
    String textString = bundle.getString(RegisterActivity.INTENT_DATA_IS_OR_NOTFIRST);
    mMainPromote = (TextView) findViewById(R.id.main_promote_textview);
    mMainPromote.setText(textString);

    mAlertPromote = (TextView) findViewById(R.id.alert_promote_textview);
    mAlertPromote.setText(R.string.reactive_in_message);
    // The alert stays hidden until a retried login returns without a token.
    mAlertPromote.setVisibility(View.INVISIBLE);

    mReactiveButton = (Button) findViewById(R.id.reactive_button);
    mReactiveButton.setText(getString(R.string.next_step));

    mReactiveButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // A click does nothing unless both the account and the password extras are present.
        if (getIntent().hasExtra(RegisterActivity.INTENT_DATA_REGISTER_ACCOUNT)
            && getIntent()
                .hasExtra(RegisterActivity.INTENT_DATA_REGISTER_PASSWORD)) {
          String emailMobile = getIntent().getStringExtra(
              RegisterActivity.INTENT_DATA_REGISTER_ACCOUNT);
          String password = getIntent().getStringExtra(
              RegisterActivity.INTENT_DATA_REGISTER_PASSWORD);

          startLogin(emailMobile, password);

        }

      }
    });
  }

  private void startLogin(final String emailMobile, final String password) {
    final ProgressDialog loadingDialog =
        ProgressDialog.show(this, "",
            getString(R.string.try_connect_media_server), true, false);
    // GONE hides the alert during a retry and frees its layout space. It becomes VISIBLE again if
    // the token is still missing.
    mAlertPromote.setVisibility(View.GONE);

    // The provider is fixed to mobile whatever the account looks like, and credentials are saved
    // as LoginType.MOBILE.
    UserAPIClient.instance().emailMobileLogin("mobile", emailMobile, password,
        new ResponseHandler() {
          @Override
          public void onSuccess(JSONObject jsonData) {
            loadingDialog.cancel();
            String yuncaiAccessToken =
                Json.getString(Json.getJSONObject(jsonData, "login_meta"), "token");
            if (!TextUtils.isEmpty(yuncaiAccessToken)) {
              String userId = Json.getValue(jsonData, "_id", "").toString();
              NativeLibInitializer.initialize(RegisterPromoteActivity.this, userId,
                  UserAPIClient.instance().getDefaultUserAgent());
              AccountUtils.saveUserCredentials(RegisterPromoteActivity.this, userId, LoginType.MOBILE,
                  jsonData);
              LoginMailUtils.startMainTabActivity(RegisterPromoteActivity.this);
            } else {
              String account = getIntent().getStringExtra(RegisterActivity.INTENT_DATA_REGISTER_ACCOUNT);
              reactivateMobile(account);
              mAlertPromote.setVisibility(View.VISIBLE);
              showAnimation();
            }
          }

          @Override
          public void onFailure(JSONObject jsonData) {
            loadingDialog.cancel();
            APIErrorHandler.showErrorMsg(RegisterPromoteActivity.this.getApplicationContext(),
                jsonData, getString(R.string.register_failed));
          }
        });
  }

  private void reactivateMobile(String mobileNum) {
    // Works in whole seconds. If the last request was at 1000 and now is 1020, the gap of 20 is
    // under 30 and the call returns. At 1030 it sends. The timestamp is stored before the request,
    // so a failed request still blocks retries for the full window.
    long currentTs = System.currentTimeMillis() / 1000;
    if (currentTs - mLastReactiveMobileContactTimeStamp < kReactiveMobileIntervalTime) {
      return;
    }
    mLastReactiveMobileContactTimeStamp = currentTs;

    // Success is ignored and failure is only logged, so the user sees no result of the
    // reactivation itself.
    UserAPIClient.instance().reActive("mobile", mobileNum, new ResponseHandler() {
      @Override
      public void onSuccess(JSONObject json) {}

      @Override
      public void onFailure(JSONObject json) {
        Log.v("Register", "reactive mobile failure");
      }
    });
  }

  private void showAnimation() {
    // Moves the view between -1 and +1 pixels on both axes. CycleInterpolator(2) gives two
    // back-and-forth swings per 200 ms run, and three repeats make four runs, roughly 800 ms of
    // shaking.
    TranslateAnimation ta = new TranslateAnimation(-1, 1, -1, 1);

    ta.setInterpolator(new CycleInterpolator(2));
    ta.setDuration(200);
    ta.setRepeatCount(3);
    mAlertPromote.startAnimation(ta);
  }
}
