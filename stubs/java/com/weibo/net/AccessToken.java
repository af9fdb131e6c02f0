// Stand-in for the old Sina Weibo SDK, com.weibo.net, which no registry serves. Not the real library.
package com.weibo.net;

/**
 * Stand-in for the old Sina Weibo SDK's com.weibo.net.AccessToken, which no registry serves: an
 * OAuth token and secret with an expiry time. No network.
 * getExpiresIn() is the expiry as milliseconds since 1970, 0 when it has none.
 */
public class AccessToken {
    private final String mToken;
    private final String mSecret;
    private long mExpiresIn;

    public AccessToken(String token, String secret) {
        mToken = token;
        mSecret = secret;
    }

    public String getToken() {
        return mToken;
    }

    public String getSecret() {
        return mSecret;
    }

    /**
     * expiresIn is the time left, in milliseconds (as AccountUtils hands it over); null or empty
     * leaves the expiry as it is.
     */
    public void setExpiresIn(String expiresIn) {
        if (expiresIn != null && expiresIn.length() > 0) {
            setExpiresIn(System.currentTimeMillis() + Long.parseLong(expiresIn));
        }
    }

    /** expiresIn is the expiry time itself, in milliseconds since 1970 (0: none). */
    public void setExpiresIn(long expiresIn) {
        mExpiresIn = expiresIn;
    }

    public long getExpiresIn() {
        return mExpiresIn;
    }
}
