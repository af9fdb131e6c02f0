/*
 * Audio message item whose play URL, publish URL and duration are read and written straight
 * through the wrapped message's media object, so the item keeps no copy of them.
 */
package com.elromex.live255.model;

public class AudioMessageItem extends BaseMessageItem {
    public static int InvalidTime = -1;

    /**
     * Playing state is held on the item itself, unlike the media fields above.
     */
    public boolean mIsPlaying = false;

    public AudioMessageItem(PLTMessage msg) {
        super(msg);
    }

    public void setPlayUrl(String audioUrl) {
        mPLTMessage.getMedia().setSource(audioUrl);
    }

    public String getPlayUrl() {
        return mPLTMessage.getMedia().getSource();
    }

    public void setPublishUrl(String publishUrl) {
        mPLTMessage.getMedia().setPublishUrl(publishUrl);
    }

    public String getPublishUrl() {
        return mPLTMessage.getMedia().getPublishUrl();
    }

    public void setDuration(int duration) {
        mPLTMessage.getMedia().setDuration(duration);
    }

    public int getDuration() {
        return mPLTMessage.getMedia().getDuration();
    }
}
