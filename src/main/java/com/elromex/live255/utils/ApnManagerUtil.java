/*
 * Switches remote push messages on or off on the server for the stored push token, and records the
 * outcome of the last request in mApnStatus so that repeated calls send nothing. Each call first
 * requires the user setting that allows remote messages, and the reply callbacks then move the
 * status to success or failure. The status is kept per instance, so callers must reuse one
 * instance to get this suppression.
 */
package com.elromex.live255.utils;

import com.elromex.live255.api.MessageAPIClient;
import com.elromex.live255.api.ResponseHandler;
import com.elromex.live255.preference.GlobalPreference;
import com.elromex.live255.service.AppContext;

import org.json.JSONObject;

public class ApnManagerUtil {

    /**
     * Unknown lets the first call in either direction go through.
     */
    private ApnStatus mApnStatus = ApnStatus.Unknown;

    private enum ApnStatus {
        Unknown,
        CloseApn_Success,
        CloseApn_Closing,
        CloseApn_Failure,
        OpenApn_Success,
        OpenApn_Opening,
        OpenApn_Failure
    }

    public void openApn() {
        if (GlobalPreference.getAllowReceiveRemoteMessage(AppContext.getContext())) {
            // Opening is allowed only from Unknown, a failed open or a completed close. The call
            // does nothing while a request is pending (Opening or Closing) or after a successful
            // open.
            if (mApnStatus == ApnStatus.Unknown
                || mApnStatus == ApnStatus.OpenApn_Failure
                || mApnStatus == ApnStatus.CloseApn_Success) {

                if (mApnStatus != ApnStatus.OpenApn_Opening) {
                    mApnStatus = ApnStatus.OpenApn_Opening;
                    String apnToken = GlobalPreference.getApnToken(AppContext.getContext());
                    // Sends 1 for opening, while closeApn sends 0, both with the stored token.
                    MessageAPIClient.instance().messageSetting(apnToken,
                                                              1,
                                                              new ResponseHandler() {
                                                                  @Override
                                                                  public void onSuccess(JSONObject response) {
                                                                      // Runs when the server replies; until then the
                                                                      // status stays Opening and blocks further open and
                                                                      // close calls.
                                                                      mApnStatus = ApnStatus.OpenApn_Success;
                                                                  }

                                                                  @Override
                                                                  public void onFailure(JSONObject error) {
                                                                      mApnStatus = ApnStatus.OpenApn_Failure;
                                                                  }
                                                              });
                }
            }
        }
    }

    public void closeApn() {
        if (GlobalPreference.getAllowReceiveRemoteMessage(AppContext.getContext())) {
            // Closing mirrors opening: it is allowed from Unknown, a successful open or a failed
            // close, and ignored while any request is pending or after a successful close.
            if (mApnStatus == ApnStatus.Unknown
                    || mApnStatus == ApnStatus.OpenApn_Success
                    || mApnStatus == ApnStatus.CloseApn_Failure) {
                if (mApnStatus != ApnStatus.CloseApn_Closing) {
                    mApnStatus = ApnStatus.CloseApn_Closing;
                    String apnToken = GlobalPreference.getApnToken(AppContext.getContext());
                    MessageAPIClient.instance().messageSetting(apnToken,
                                                              0,
                                                              new ResponseHandler() {
                                                                  @Override
                                                                  public void onSuccess(JSONObject response) {
                                                                      mApnStatus = ApnStatus.CloseApn_Success;
                                                                  }

                                                                  @Override
                                                                  public void onFailure(JSONObject error) {
                                                                      mApnStatus = ApnStatus.CloseApn_Failure;

                                                                  }
                                                              });
                }
            }
        }
    }
}
