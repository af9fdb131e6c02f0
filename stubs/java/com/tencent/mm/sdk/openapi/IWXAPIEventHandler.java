// Stand-in for the old WeChat open SDK, com.tencent.mm.sdk.openapi, which no registry serves. Not the real library.
package com.tencent.mm.sdk.openapi;

/**
 * Stand-in for the old WeChat (Weixin) open SDK, com.tencent.mm.sdk.openapi, which no registry serves:
 * receives WeChat's requests and answers.
 */
public interface IWXAPIEventHandler {
    void onReq(BaseReq req);

    void onResp(BaseResp resp);
}
