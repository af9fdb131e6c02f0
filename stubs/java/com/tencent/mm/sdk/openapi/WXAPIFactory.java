// Stand-in for the old WeChat open SDK, com.tencent.mm.sdk.openapi, which no registry serves. Not the real library.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Stand-in for the old WeChat (Weixin) open SDK, com.tencent.mm.sdk.openapi, which no registry serves.
 * Nothing leaves the device. The client it makes:
 * - isWXAppInstalled() and isWXAppSupportAPI() answer whether the WeChat app (package
 *   com.tencent.mm) is installed, asking the PackageManager;
 * - registerApp(appId) keeps the app id and answers whether WeChat is installed;
 * - sendReq(req) keeps req as the last sent request (getLastSentReq(), for tests: what would have
 *   been shared) and answers whether WeChat would have received it: installed, app registered.
 */
public class WXAPIFactory {

    private static final String WEIXIN_PACKAGE = "com.tencent.mm";

    private static volatile BaseReq sLastSentReq;

    /**
     * checkSignature is ignored here; the WeChat SDK uses it to check the WeChat app's signature.
     */
    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new WXApi(context.getApplicationContext(), appId);
    }

    /** The request last handed to sendReq of any client made here, or null. */
    public static BaseReq getLastSentReq() {
        return sLastSentReq;
    }

    public static void clearLastSentReq() {
        sLastSentReq = null;
    }

    private static class WXApi implements IWXAPI {
        private final Context mContext;
        private String mAppId;

        WXApi(Context context, String appId) {
            mContext = context;
            mAppId = appId;
        }

        @Override
        public boolean registerApp(String appId) {
            mAppId = appId;
            return isWXAppInstalled();
        }

        @Override
        public boolean isWXAppInstalled() {
            try {
                mContext.getPackageManager().getPackageInfo(WEIXIN_PACKAGE, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        @Override
        public boolean isWXAppSupportAPI() {
            // Only installation counts here, unlike the WeChat SDK, which also checks the
            // installed WeChat version.
            return isWXAppInstalled();
        }

        @Override
        public boolean sendReq(BaseReq req) {
            sLastSentReq = req;
            return req != null && mAppId != null && isWXAppInstalled();
        }
    }
}
