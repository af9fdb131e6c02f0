/*
 * Builds the plain share text for Weibo and SMS from string resources, an optional video title and
 * the video URL.
 */
package com.elromex.live255.share;

import android.content.Context;
import android.text.TextUtils;

import com.elromex.live255.R;

public class ShareHelper {
    static public String createWeiboStatusString(Context ctx, String title,
            String url) {
        String text = null;
        // With a null or empty title the result is the share text, ": " and the URL. Otherwise the
        // title is wrapped in the left and right title strings and followed by a space, then the
        // same text and URL. The "%s" format returns its argument unchanged.
        if (TextUtils.isEmpty(title)) {
            text = String.format("%s",
                    ctx.getString(R.string.share_my_video_weibo_text) + ": "
                            + url);
        } else {
            text = ctx.getResources().getString(
                    R.string.weibo_share_title_left)
                    + title
                    + ctx.getResources().getString(
                            R.string.weibo_share_title_right)
                    + " "
                    + ctx.getString(R.string.share_my_video_weibo_text)
                    + ": " + url;
        }
        return text;
    }

    static public String createTextMessageString(Context ctx, String url) {
        // The SMS text is the resource string, one space, then the URL.
        return ctx.getString(R.string.share_sms_text) + " " + url;
    }
}
