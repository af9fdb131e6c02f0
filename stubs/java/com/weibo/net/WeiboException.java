// Stand-in for the old Sina Weibo SDK, com.weibo.net, which no registry serves. Not the real library.
package com.weibo.net;

/**
 * Stand-in for the old Sina Weibo SDK's com.weibo.net.WeiboException, which no registry serves: a
 * failed Weibo call, with the HTTP or Weibo error code.
 */
public class WeiboException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int mStatusCode;

    public WeiboException(String message, int statusCode) {
        super(message);
        mStatusCode = statusCode;
    }

    public int getStatusCode() {
        return mStatusCode;
    }
}
