// Stand-in for the old WeChat open SDK, com.tencent.mm.sdk.openapi, which no registry serves. Not the real library.
package com.tencent.mm.sdk.openapi;

/**
 * Stand-in for the old WeChat (Weixin) open SDK, com.tencent.mm.sdk.openapi, which no registry serves:
 * a message to share: its content object, title, description and thumbnail (image bytes).
 */
public class WXMediaMessage {
    public IMediaObject mediaObject;
    public String title;
    public String description;
    public byte[] thumbData;

    public WXMediaMessage(IMediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }
}
