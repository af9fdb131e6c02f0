// Stand-in for the old Sina Weibo SDK, com.weibo.net, which no registry serves. Not the real library.
package com.weibo.net;

import android.os.Bundle;

/**
 * Stand-in for the old Sina Weibo SDK's com.weibo.net.WeiboDialogListener: hears how a Weibo
 * authorization ended. onComplete's values carry "uid", "access_token", "expires_in" (seconds
 * left) and, if known, "screen_name".
 */
public interface WeiboDialogListener {
    void onComplete(Bundle values);

    void onWeiboException(WeiboException e);

    void onCancel();
}
