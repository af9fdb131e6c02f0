// Stand-in for the old WeChat open SDK, com.tencent.mm.sdk.openapi, which no registry serves. Not the real library.
package com.tencent.mm.sdk.openapi;

/**
 * Stand-in for the old WeChat (Weixin) open SDK, com.tencent.mm.sdk.openapi, which no registry serves:
 * the answer WeChat gives to a request (IWXAPIEventHandler.onResp).
 */
public abstract class BaseResp {
    public interface ErrCode {
        int ERR_OK = 0;
    }

    public int errCode;
}
