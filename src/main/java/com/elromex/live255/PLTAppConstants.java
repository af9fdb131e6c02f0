/*
 * Holds short string codes for message, media, audience and broadcast kinds, the action and extra
 * names used for app-wide broadcasts, and an enum of where media comes from. Several groups reuse
 * the same letters. A code alone does not say which group it belongs to, so compare a value only
 * against constants from the group its field belongs to.
 */
package com.elromex.live255;

public class PLTAppConstants {

    public static final String MESSAGE_TYPE_NONE = "";
    public static final String MESSAGE_TYPE_TEXT = "t";
    public static final String MESSAGE_TYPE_PICTURE = "p";
    public static final String MESSAGE_TYPE_AUDIO = "a";
    public static final String MESSAGE_TYPE_VIDEO = "v";
    public static final String MESSAGE_TYPE_NAMECARD = "n";
    /**
     * The operation codes from here down mark actions taken on a message rather than its content.
     * The delete code has the same text as MESSAGE_STATUS_DELETED, so do not compare type and
     * status fields with each other.
     */
    public static final String MESSAGE_TYPE_OP_DELETE = "d";
    public static final String MESSAGE_TYPE_OP_LIKE = "l";
    public static final String MESSAGE_TYPE_OP_ADDPEOPLE = "ap";
    public static final String MESSAGE_TYPE_OP_REMOVEPEOPLE = "rp";
    public static final String MESSAGE_TYPE_OP_CHANGETITLE = "ut";
    
    public static final String MESSAGE_STATUS_DELETED = "d";
    
    public static final String MEDIA_TYPE_NONE = "";
    public static final String MEDIA_TYPE_PICTURE = "p";
    public static final String MEDIA_TYPE_AUDIO = "a";
    public static final String MEDIA_TYPE_VIDEO = "v";
    
    public static final String AUDIENCE_ME = "p";
    public static final String AUDIENCE_FRIENDS = "f";
    public static final String AUDIENCE_EVERYONE = "a";
    
    public static final String BROADCAST_TYPE_NONE = "";
    public static final String BROADCAST_TYPE_TEXT = "t";
    public static final String BROADCAST_TYPE_PICTURE = "p";
    public static final String BROADCAST_TYPE_VIDEO = "v";
    public static final String BROADCAST_TYPE_AUDIO = "a";

    public static final String BROADCAST_USERINFODIDUPDATE_NOTIFICATION = "com.elromex.live255.BROADCAST_USERINFODIDUPDATE_NOTIFICATION";
    /**
     * The extra key is built from the action name. Renaming the action also renames the key that
     * senders and receivers must agree on.
     */
    public static final String BROADCAST_USERINFODIDUPDATE_NOTIFICATION_EXTRA = BROADCAST_USERINFODIDUPDATE_NOTIFICATION + ".Extra";

    public enum MediaSource {
        kMediaSource_Broadcast,
        kMediaSource_Chat,
        kMediaSource_All
    }

    public static final String BROADCAST_REMOVED_NOTIFICATION = "com.elromex.live255.BROADCAST_REMOVED_NOTIFICATION";
    public static final String REMOVED_BROADCAST_ID = "com.elromex.live255.REMOVED_BROADCAST_ID";
}
