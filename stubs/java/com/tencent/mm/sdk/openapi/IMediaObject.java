// Stand-in for the old WeChat open SDK, com.tencent.mm.sdk.openapi, which no registry serves. Not the real library.
package com.tencent.mm.sdk.openapi;

/**
 * Stand-in for the old WeChat (Weixin) open SDK, com.tencent.mm.sdk.openapi, which no registry serves:
 * the content of a WXMediaMessage.
 */
public interface IMediaObject {
}
