/*
 * Keeps the shared ContactModel store of contact groups and friends in step with the server, and
 * answers lookups against it. syncHostContacts chains two requests, groups first and friends
 * second, and each clears its part of the store before refilling it from the JSON response. The
 * lookup helpers scan the cached lists linearly. getContactGroupMembers refreshes one group from
 * the server, then resolves its member ids to users: it uses the local user store first and one
 * batch request for the rest. Results come back through callbacks, not return values.
 */
package com.elromex.live255.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.elromex.libbridge.ContactModel;
import com.elromex.live255.R;
import com.elromex.live255.api.ContactAPIClient;
import com.elromex.live255.api.ResponseHandler;
import com.elromex.live255.api.UserAPIClient;
import com.elromex.live255.model.PLTUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactUtils {
    static final String TAG = ContactUtils.class.getSimpleName();

    /**
     * Each sync path ends by calling one of these.
     */
    public interface SyncContactsHandler {
        public void onSuccess();
        public void onFailure();
    }

    public static void syncHostContacts(Context context, boolean isBlockInteraction, final SyncContactsHandler syncHandler) {
        // With isBlockInteraction the dialog is indeterminate and not cancelable by the user, so
        // it stays up until one of the callbacks below cancels it.
        final ProgressDialog loadingDialog = (isBlockInteraction ? ProgressDialog.show(context, "", context.getString(R.string.user_contact_update_contact) + "...", true, false) : null);
        // Friends are fetched only after groups succeed. A group failure ends the sync with
        // onFailure and skips the friend request.
        syncHostContactGroups(new SyncContactsHandler() {
            @Override
            public void onSuccess() {
                syncHostContactUsers(new SyncContactsHandler() {
                    @Override
                    public void onSuccess() {
                        // The dialog is cancelled on every outcome, before the caller's handler
                        // runs.
                        if (loadingDialog != null) {
                            loadingDialog.cancel();
                        }
                        if (syncHandler != null) {
                            syncHandler.onSuccess();
                        }
                    }

                    @Override
                    public void onFailure() {
                        if (loadingDialog != null) {
                            loadingDialog.cancel();
                        }
                        if (syncHandler != null) {
                            syncHandler.onFailure();
                        }
                    }
                });
            }

            @Override
            public void onFailure() {
                if (loadingDialog != null) {
                    loadingDialog.cancel();
                }
                if (syncHandler != null) {
                    syncHandler.onFailure();
                }
            }
        });
    }

    private static void syncHostContactGroups(final SyncContactsHandler syncHandler) {
        ContactAPIClient.instance().getAllContactGroups(new ResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                // The stored groups are cleared only once a successful response has arrived, so a
                // failed request leaves the previous groups in place.
                ContactModel.removeAllContactGroups();
                addContactGroupItems(response);

                if (syncHandler != null) {
                    syncHandler.onSuccess();
                }
            }

            @Override
            public void onFailure(JSONObject response) {
                Log.d(TAG, "get contact group failed");

                if (syncHandler != null) {
                    syncHandler.onFailure();
                }
            }
        });
    }

    private static void syncHostContactUsers(final SyncContactsHandler syncHandler) {
        UserAPIClient.instance().getContacts(new ResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                // As with groups, friends are cleared only on success.
                ContactModel.removeAllContactItems();
                addContactFriendList(response);

                if (syncHandler != null) {
                    syncHandler.onSuccess();
                }
            }

            @Override
            public void onFailure(JSONObject response) {
                Log.d(TAG, "get contacts failure");

                if (syncHandler != null) {
                    syncHandler.onFailure();
                }
            }
        });
    }

    private static void addContactGroupItems(JSONObject jsonContact) {
        try {
            JSONArray jGroups = Json.getJSONArray(jsonContact, "result");
            // A null array counts as zero groups. If an entry throws, the loop stops there, and
            // groups appended before it stay in the store.
            int jGroupsLength = (jGroups != null) ? jGroups.length() : 0;
            for (int i = 0; i < jGroupsLength; i++) {
                ContactModel.ContactGroupItem item = new ContactModel.ContactGroupItem(jGroups.getJSONObject(i));
                ContactModel.appendContactGroupItem(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Merges a response's "friend_list" into the stored friends without clearing them itself. The
     * sync clears the store just before calling it. When it is called on its own, an entry whose
     * id is already stored replaces the old item.
     */
    public static void addContactFriendList(JSONObject jsonContacts)   {
        JSONArray jUsers = Json.getJSONArray(jsonContacts, "friend_list");

        try
        {
            int jUserslength = (jUsers!=null) ? jUsers.length() : 0;
            for(int i = 0; i < jUserslength ; i++) {
                ContactModel.FriendItem item = new ContactModel.FriendItem() ;
                JSONObject jUser = jUsers.getJSONObject(i);
                JSONObject jLoginMeta = Json.getJSONObject(jUser, "login_meta");

                item.setFriendId(String.valueOf(Json.getInteger(jUser, "_id")));
                item.setAvatar(Json.getString(jLoginMeta, "avatar_url"));
                item.setScreenName(Json.getString(jLoginMeta, "screen_name"));
                // The pinyin form is what ContactIndexerUtils reads to group friends by first
                // character.
                item.setPinyinScreenName(PinYin.getPinYin(Json.getString(jLoginMeta, "screen_name")));

                JSONArray jBindings =  Json.getJSONArray(jUser, "bindings");
                // The null check sits in the loop condition, so an entry with no bindings array
                // gets no bind items.
                for (int n = 0 ; jBindings!= null && n<jBindings.length(); n++ ) {
                    JSONObject jBind = jBindings.getJSONObject(n);
                    ContactModel.BindItem bindItem = new ContactModel.BindItem() ;

                    bindItem.setAvatar(Json.getString(jBind, "avatar_url"));
                    bindItem.setIdentity(Json.getString(jBind, "identity"));
                    bindItem.setProvider(Json.getString(jBind, "provider"));
                    bindItem.setScreenName(Json.getString(jBind, "screen_name"));
                    item.addBindItem(bindItem);
                }

                // Removing by id first keeps one item per friend id. The replacement is appended,
                // so that friend moves to the end of the list.
                ContactModel.removeFriendItem(String.valueOf(Json.getInteger(jUser, "_id")));
                ContactModel.appendFriendItem(item);

                //get contacts will remove user from blacklist if he's there
                BlacklistUtils.removeBlackItem(String.valueOf(Json.getInteger(jUser, "_id")));
            }
        } catch (JSONException e) {
            // A JSONException stops the whole loop, and friends processed before the bad entry
            // stay added.
            e.printStackTrace();
        }
    }

    public static ContactModel.ContactList getContactList() {
        return ContactModel.getContactList();
    }
    public static int getFriendsCount() {
        ContactModel.ContactList contactList = ContactModel.getContactList();

        return contactList.getFriendItemsCount();
    }

    /**
     * Maps a binding provider to its localized source label. Null or any provider other than the
     * three listed gives an empty string.
     */
    public static String getChannel(String provider, Context context) {

        if (provider == null)
            return "";

        if (provider.equals("weibo"))
            return context.getString( R.string.user_contact_from_weibo );
        else if (provider.equals("mobile"))
            return context.getString(R.string.user_contact_from_book_address);
        else if (provider.equals("renren"))
            return context.getString(R.string.user_contact_from_renren);
        else
            return "";
    }


    /**
     * Returns true at the first friend matching identity on the given channel. For weibo and
     * mobile it scans every binding of every friend; for other channels it compares friend ids
     * only.
     */
    public static boolean isFriend(ContactModel.ContactList contactList, String provider, String identity) {

        if (!TextUtils.isEmpty(provider) && (provider.equals("weibo") || provider.equals("mobile"))) {
            // for weibo and mobile, the identity is matched against the friends' bindings
            int cFriendLen = contactList.getFriendItemsCount();
            for (int i = 0; i < cFriendLen ; i ++ ) {
                ContactModel.FriendItem item = contactList.getFriendItem(i);

                int bindLen = item.getBindItemsCount();
                for (int n = 0; n < bindLen ; n ++ ) {
                    ContactModel.BindItem bindItem = item.getBindItem(n);
                    if ( bindItem.getProvider().equals(provider) && bindItem.getIdentity().equals(identity))
                        return true;
                }
            }
        } else { // for any other channel, the identity is the friend id
            int cFriendLen = contactList.getFriendItemsCount();
            for (int i = 0; i < cFriendLen; i++) {
                ContactModel.FriendItem item = contactList.getFriendItem(i);
                if (item.getFriendId().equals(identity))
                    return true;
            }
        }
        return false;
    }

    /**
     * Finds the first row whose "id" equals identify and whose "screenName" or "avatar" differs
     * from the given values, updates that row in place and stops. Only non-empty new values are
     * written, so an empty value never clears a stored one. Example: row {id "7", screenName "Li",
     * avatar "u1"} with ("7", "Li", "u2") gets avatar "u2" and returns true. It returns false when
     * no row matches or the matching row already holds both values.
     */
    public static boolean contactItemDataUpdated(ArrayList<HashMap<String, Object>> data, String identify, String screenName, String avatar)
    {
        boolean updated = false;
        for ( int i=0; i<data.size(); i++ ) {
            Map<String, Object> item = data.get(i);
            if (TextUtils.equals((String)item.get("id"), identify) && (TextUtils.equals((String)item.get("screenName"), screenName) == false || TextUtils.equals((String)item.get("avatar"), avatar) == false ) ) {
                if ( !TextUtils.isEmpty(screenName) )
                    item.put("screenName", screenName);

                if ( !TextUtils.isEmpty(avatar) )
                    item.put("avatar", avatar);

                updated = true;
                break;
            }
        }

        return updated;
    }

    public static ContactModel.FriendItem getFriendItem(String identity)
    {
        ContactModel.ContactList contactList = ContactModel.getContactList();
        ContactModel.FriendItem item = null;

        int cFriendLen = contactList.getFriendItemsCount();
        for ( int i = 0; i < cFriendLen ; i ++ ) {
            item = contactList.getFriendItem(i);
            // item is reset to null on every miss, so the result is null when the list is empty or
            // no id matches. TextUtils.equals also lets a null identity match a null friend id.
            if ( TextUtils.equals(identity, item.getFriendId()) )
                break;
            else
                item = null;
        }

        return item;
    }

    /**
     * Linear search of the cached groups by numeric id; returns null when the group is not cached.
     */
    public static ContactModel.ContactGroupItem findContactGroup(int id) {
        ContactModel.ContactList contactList = ContactModel.getContactList();

        ContactModel.ContactGroupItem retItem = null;

        int cGroupLen = contactList.getGroupItemsCount();
        for ( int i = 0; i < cGroupLen ; i ++ ) {
            ContactModel.ContactGroupItem item = contactList.getGroupItem(i);
            if ( item.getGroupId() == id ) {
                retItem = item;
                break;
            }
        }

        return retItem;
    }


    public interface RequestUserHandler {
        public void onSuccess(List<PLTUser> usersData);
        public void onFailure();
    }

    /**
     * Same as the three-argument form, with no avatar callback.
     */
    public static void getContactGroupMembers(final int cgId, final RequestUserHandler requestUserHandler)
    {
        getContactGroupMembers(cgId, requestUserHandler, null);
    }

   public static void getContactGroupMembers(final int cgId, final RequestUserHandler requestUserHandler, final TimelineUtils.NetImageHandler imageHandler)
    {
        // Looked up before the request so that the failure path can still fall back to the cached
        // group.
        final ContactModel.ContactGroupItem originGroup = findContactGroup(cgId);
        ContactAPIClient.instance().getContactGroup(cgId, new ResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                ContactModel.ContactGroupItem contactGroup;
                boolean update = false;

                if (originGroup != null) {
                    String orgAvatar = originGroup.getAvatar();
                    // The cached object is updated in place, so anyone holding it sees the new
                    // data. The old avatar is kept to tell whether the image must be reloaded.
                    originGroup.resetWithJsonData(response);
                    contactGroup = originGroup;
                    if (!TextUtils.equals(orgAvatar, contactGroup.getAvatar())) {
                        update = true;
                    }
                } else {
                    contactGroup = new ContactModel.ContactGroupItem(response);
                    ContactModel.appendContactGroupItem(contactGroup);
                    update = true;
                }

                // The avatar is reloaded only for a new group or a changed avatar URL. The load
                // runs alongside member population, so the member callback may fire before or
                // after the image callback.
                if (update) {
                    TimelineUtils.loadBuddyAvatarImage(contactGroup.getAvatar(), String.valueOf(cgId), new TimelineUtils.NetImageHandler() {
                        @Override
                        public void onSuccess(Bitmap resBitmap) {
                            if (imageHandler != null) {
                                imageHandler.onSuccess(resBitmap);
                            }
                        }

                        @Override
                        public void onFailure(int errCode) {
                            if (imageHandler != null) {
                                imageHandler.onFailure(errCode);
                            }
                            Log.d(TAG, "Get contact group avatar failed");
                        }
                    });
                }
                populateGroupMembers(contactGroup, requestUserHandler);
            }

            @Override
            public void onFailure(JSONObject response) {
                Log.d(TAG, "getContactGroup failed");

                // On failure, a cached group still yields members from its stored member ids. Only
                // an uncached group reports failure.
                if (originGroup != null)
                    populateGroupMembers(originGroup, requestUserHandler);
                else
                    requestUserHandler.onFailure();
            }
        });
    }

    /**
     * Resolves a group's member ids to users. Users already in the local store are used directly,
     * and the other ids go to the server in one batch request. Each returned user is saved before
     * it is added. The list holds the local users first, then the fetched ones in response order,
     * not the group's member order.
     */
    private static void populateGroupMembers(ContactModel.ContactGroupItem contactGroup, final RequestUserHandler requestUserHandler)
    {
        if ( contactGroup == null ) {
            requestUserHandler.onFailure();
            return;
        }

        //populate user icons, nicks
        ArrayList<Integer> ids = new ArrayList<Integer>();
        final ArrayList<PLTUser> pltUsers = new ArrayList<PLTUser>();

        //use users already stored locally, collect the ids of the rest
        for (int i =0; i<contactGroup.getMembersCount(); i++ ) {
            int id = contactGroup.getMemberId(i);
            PLTUser pltUser = PLTUser.findUser(id);
            if (pltUser != null)
                pltUsers.add(pltUser);
            else
                ids.add(id);
        }

        //fetch other user info from server
        if (ids.size() == 0) {
            requestUserHandler.onSuccess(pltUsers);
        } else {
            UserAPIClient.instance().getBunchOfUsers(ids, new ResponseHandler() {

                @Override
                public void onSuccess(JSONObject response) {

                    try {
                        JSONArray jMembers = Json.getJSONArray(response, "result");
                        int jMembersLen = (jMembers != null) ? jMembers.length() : 0;

                        for (int i = 0; i < jMembersLen; i++) {
                            PLTUser pltUser = new PLTUser();
                            pltUser.setValuesFromJson(jMembers.getJSONObject(i));
                            // Saved so that later calls find this user locally and skip the
                            // request.
                            pltUser.save();
                            pltUsers.add(pltUser);
                        }
                        requestUserHandler.onSuccess(pltUsers);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        requestUserHandler.onFailure();
                    }
                }

                @Override
                public void onFailure(JSONObject response) {
                    Log.d(TAG, "getBunchOfUsers failed");
                    requestUserHandler.onFailure();
                }

            });
        }
    }

}
