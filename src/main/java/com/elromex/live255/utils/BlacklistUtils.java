package com.elromex.live255.utils;

import android.text.TextUtils;

import com.elromex.libbridge.ContactModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The local black list, kept in ContactModel (memory and cache store). ContactModel must be open,
 * as it is while MainTabActivity runs.
 */
public class BlacklistUtils {

    /**
     * False while the list is not loaded or for an empty id. Ids are compared as strings, so "42"
     * matches only an item stored as "42".
     */
    public static boolean userIsInBlacklist(String userId) {
        ContactModel.BlackList blacklist = ContactModel.getBlackList();
        if (blacklist == null || TextUtils.isEmpty(userId)) {
            return false;
        }

        int count = blacklist.getBlackItemsCount();
        for (int i = 0; i < count; i++) {
            if (TextUtils.equals(blacklist.getBlackItem(i).getBlackId(), userId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds one user after the server accepted the blacklisting; an item with the same id is
     * replaced, so each user is listed once.
     */
    public static void addBlackList(int userId, String screenName, String avatarUrl) {
        ContactModel.BlackItem item = new ContactModel.BlackItem();
        item.setBlackId(String.valueOf(userId));
        item.setScreenName(screenName);
        item.setPinyinScreenName(PinYin.getPinYin(screenName));
        item.setAvatar(avatarUrl);

        appendBlackItem(item);
    }

    /**
     * Adds the users of a GET /api/user/blacklist reply. The reply has the contact list's shape,
     * {"friend_list":[{"_id", "login_meta":{"screen_name","avatar_url"}, "bindings":[...]}]}; a
     * missing list adds nothing. Items already present are replaced, not doubled.
     */
    public static void addBlacklist(JSONObject json) {
        JSONArray jUsers = Json.getJSONArray(json, "friend_list");

        try {
            int length = (jUsers != null) ? jUsers.length() : 0;
            for (int i = 0; i < length; i++) {
                JSONObject jUser = jUsers.getJSONObject(i);
                JSONObject jLoginMeta = Json.getJSONObject(jUser, "login_meta");

                ContactModel.BlackItem item = new ContactModel.BlackItem();
                // Stored as the decimal string of the integer id, the same form addBlackList(int,
                // ...) uses.
                item.setBlackId(String.valueOf(Json.getInteger(jUser, "_id")));
                item.setAvatar(Json.getString(jLoginMeta, "avatar_url"));
                item.setScreenName(Json.getString(jLoginMeta, "screen_name"));
                item.setPinyinScreenName(PinYin.getPinYin(Json.getString(jLoginMeta, "screen_name")));

                JSONArray jBindings = Json.getJSONArray(jUser, "bindings");
                // A user without "bindings" is added with no bind items.
                for (int n = 0; jBindings != null && n < jBindings.length(); n++) {
                    JSONObject jBind = jBindings.getJSONObject(n);
                    ContactModel.BindItem bindItem = new ContactModel.BindItem();

                    bindItem.setAvatar(Json.getString(jBind, "avatar_url"));
                    bindItem.setIdentity(Json.getString(jBind, "identity"));
                    bindItem.setProvider(Json.getString(jBind, "provider"));
                    bindItem.setScreenName(Json.getString(jBind, "screen_name"));
                    item.addBindItem(bindItem);
                }

                appendBlackItem(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static ContactModel.BlackList getBlacklist() {
        return ContactModel.getBlackList();
    }

    /**
     * Nothing happens when the user is not in the list.
     */
    public static void removeBlackItem(String userId) {
        ContactModel.removeBlackItem(userId);
    }

    /**
     * Removing first keeps one item per id. Adding the same user twice replaces the item instead
     * of doubling it.
     */
    private static void appendBlackItem(ContactModel.BlackItem item) {
        ContactModel.removeBlackItem(item.getBlackId());
        ContactModel.appendBlackItem(item);
    }
}
