/*
 * A plain ImageView that also stores a URL string for its image; the shown code does no loading.
 */
package com.elromex.live255.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

public class NetworkImageView extends ImageView {

    private String mImageUrl;

    public NetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NetworkImageView(Context context) {
        super(context);
    }

    
    /**
     * Returns the empty string when the stored URL is null or empty, so callers never receive
     * null.
     */
    public String getImageUrl() {
        if (!TextUtils.isEmpty(mImageUrl)) {
            return mImageUrl;
        }

        return "";
    }

    /**
     * Stores the value as given, including null.
     */
    public void setImageUrl(String url) {
        mImageUrl = url;
    }
}
