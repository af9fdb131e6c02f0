package com.elromex.stubserver;

import static com.elromex.stubserver.Store.json;
import static com.elromex.stubserver.Store.put;

import com.elromex.stubserver.Store.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Host app.livehost.example: accounts, profile, contacts, blacklist, users, search, settings. */
final class AccountApi {
    private final Store s;

    AccountApi(Store store) {
        this.s = store;
    }

    Object handle(Request r) {
        String route = r.method + " " + r.path;
        switch (route) {
            case "POST /api/auth/register": return register(r);
            case "POST /api/auth/login": return login(r);
            case "POST /api/auth/sns": return sns(r);
            case "POST /api/auth/reactivate": return reactivate(r);
            case "POST /api/auth/resetpw": return resetPassword(r);
            default: break;
        }
        User me = s.userByToken(r.token);
        switch (route) {
            case "POST /api/user/binding": return bind(me, r, false);
            case "POST /api/user/binding/refresh": return bind(me, r, true);
            case "POST /api/user/profile": return profile(me, r);
            case "POST /api/user/upload": return upload(me, r);
            case "GET /api/user/contacts": return contacts(me);
            case "POST /api/user/contacts": return addContacts(me, r);
            case "DELETE /api/user/contacts": return removeContact(me, r);
            case "GET /api/user/contacts/msg": return newFriends(me);
            case "GET /api/user/blacklist": return blacklist(me);
            case "POST /api/user/blacklist": return addBlacklist(me, r);
            case "DELETE /api/user/blacklist": return removeBlacklist(me, r);
            case "GET /api/user": return userData(r);
            case "GET /api/user/snapshots": return snapshots(r);
            case "GET /api/user/search": return search(me, r);
            case "GET /api/user/settings": return settings();
            default: throw ApiError.notFound("no such endpoint " + route);
        }
    }

    // ------------------------------------------------------------------ auth

    private static String provider(Request r) {
        String provider = r.param("provider", "");
        if (!provider.equals("email") && !provider.equals("mobile")) {
            throw ApiError.badRequest("provider must be email or mobile");
        }
        return provider;
    }

    static boolean validIdentity(String provider, String identity) {
        if (provider.equals("mobile")) {
            return identity.matches("1\\d{10}");
        }
        return identity.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    private static void checkPassword(String password) {
        if (password.length() < 6 || password.length() > 25) {
            throw ApiError.badRequest("password must have 6 to 25 characters");
        }
    }

    private Object register(Request r) {
        String provider = provider(r);
        String identity = r.param("identity", "").trim();
        String password = r.param("password", "");
        String name = r.param("screen_name", "").trim();
        if (!validIdentity(provider, identity)) {
            throw ApiError.badRequest("invalid " + provider);
        }
        checkPassword(password);
        if (name.isEmpty() || name.length() > 20) {
            throw ApiError.badRequest("screen name must have 1 to 20 characters");
        }
        if (s.userByIdentity(provider, identity) != null) {
            throw ApiError.conflict("account already exists");
        }
        User u = createUser(name);
        u.password = password;
        if (provider.equals("email")) {
            u.email = identity.toLowerCase(Locale.ROOT);
        } else {
            u.mobile = identity;
            u.activated = false; // activated by /api/auth/reactivate (the SMS link)
        }
        return loginReply(u);
    }

    User createUser(String screenName) {
        User u = new User();
        u.uid = s.newId();
        u.screenName = screenName;
        u.uv = s.now();
        s.users.put(u.uid, u);
        return u;
    }

    private Object login(Request r) {
        String provider = provider(r);
        String identity = r.param("identity", "").trim();
        User u = s.userByIdentity(provider, identity);
        if (u == null || !u.password.equals(r.param("password", ""))) {
            throw ApiError.unauthorized("wrong account or password");
        }
        return loginReply(u);
    }

    /** Sign in with a Weibo identity; an unknown identity creates the account. */
    private Object sns(Request r) {
        String provider = r.param("provider", "");
        String identity = r.param("identity", "");
        if (!provider.equals("weibo") || identity.isEmpty()) {
            throw ApiError.badRequest("provider must be weibo with an identity");
        }
        User u = s.userByIdentity("weibo", identity);
        if (u == null) {
            String name = r.param("screen_name", "");
            u = createUser(name.isEmpty() ? "weibo_" + identity : name);
            u.avatarUrl = r.param("avatar_url", "");
            u.weiboId = identity;
        }
        setWeibo(u, r);
        return loginReply(u);
    }

    private void setWeibo(User u, Request r) {
        u.weiboId = r.param("identity", u.weiboId);
        u.weiboToken = r.param("access_token", u.weiboToken);
        u.weiboExpired = r.param("expired_time", u.weiboExpired);
        u.weiboName = r.param("screen_name", u.weiboName);
        u.weiboAvatar = r.param("avatar_url", u.weiboAvatar);
    }

    private Object reactivate(Request r) {
        User u = s.userByIdentity("mobile", r.param("identity", "").trim());
        if (u == null) {
            throw ApiError.notFound("no account with this mobile");
        }
        u.activated = true;
        JSONObject o = json();
        put(o, "activated", true);
        return o;
    }

    /** "Forgot password": there is no mail or SMS here, so it only checks that the account exists. */
    private Object resetPassword(Request r) {
        String provider = provider(r);
        if (s.userByIdentity(provider, r.param("identity", "").trim()) == null) {
            throw ApiError.notFound("no account with this " + provider);
        }
        JSONObject o = json();
        put(o, "sent", true);
        return o;
    }

    /**
     * The login object that the sign-in and account replies carry; a not yet activated mobile
     * account gets an empty token.
     */
    JSONObject loginReply(User u) {
        String token = u.activated ? s.issueToken(u) : "";
        JSONObject meta = json();
        put(meta, "token", token);
        put(meta, "screen_name", u.screenName);
        put(meta, "introduction", u.introduction);
        put(meta, "avatar_url", u.avatarUrl);
        put(meta, "gender", u.gender);
        put(meta, "birthday", u.birthday);
        put(meta, "home_url", "http://bc.livehost.example/u/" + u.uid);
        JSONObject o = json();
        put(o, "_id", u.uid);
        put(o, "login_meta", meta);
        put(o, "profile", profileJson(u));
        put(o, "bindings", Store.bindings(u, true));
        return o;
    }

    private static JSONObject profileJson(User u) {
        JSONObject p = json();
        put(p, "screen_name", u.screenName);
        put(p, "introduction", u.introduction);
        put(p, "avatar_url", u.avatarUrl);
        put(p, "gender", u.gender);
        put(p, "birthday", u.birthday);
        return p;
    }

    // ------------------------------------------------------------------ profile

    /** Binds (or with refresh: changes the password / token of) an email, mobile or Weibo identity. */
    private Object bind(User me, Request r, boolean refresh) {
        String provider = r.param("provider", "");
        String identity = r.param("identity", "").trim();
        if (provider.equals("weibo")) {
            User owner = s.userByIdentity("weibo", identity);
            if (identity.isEmpty() || (owner != null && owner != me)) {
                throw ApiError.conflict("this weibo account is bound to another user");
            }
            if (refresh && !identity.equals(me.weiboId)) {
                throw ApiError.notFound("weibo account not bound");
            }
            setWeibo(me, r);
        } else if (provider.equals("email") || provider.equals("mobile")) {
            if (!validIdentity(provider, identity)) {
                throw ApiError.badRequest("invalid " + provider);
            }
            String current = provider.equals("email") ? me.email : me.mobile;
            String password = r.param("password");
            if (refresh) {
                if (!current.equalsIgnoreCase(identity)) {
                    throw ApiError.notFound(provider + " not bound");
                }
            } else {
                User owner = s.userByIdentity(provider, identity);
                if (owner != null && owner != me) {
                    throw ApiError.conflict("this " + provider + " is bound to another user");
                }
                if (provider.equals("email")) {
                    me.email = identity.toLowerCase(Locale.ROOT);
                } else {
                    me.mobile = identity;
                }
            }
            if (password != null) {
                checkPassword(password);
                me.password = password;
            }
        } else {
            throw ApiError.badRequest("unknown provider");
        }
        me.uv = s.now();
        JSONObject o = json();
        put(o, "bindings", Store.bindings(me, true));
        return o;
    }

    private Object profile(User me, Request r) {
        String name = r.param("screen_name");
        String intro = r.param("introduction");
        String gender = r.param("gender");
        String birthday = r.param("birthday");
        if (name != null && (name.trim().isEmpty() || name.length() > 20)) {
            throw ApiError.badRequest("screen name must have 1 to 20 characters");
        }
        if (intro != null && intro.length() > 30) {
            throw ApiError.badRequest("introduction is longer than 30 characters");
        }
        if (gender != null && !gender.equals("M") && !gender.equals("F")) {
            throw ApiError.badRequest("gender must be M or F");
        }
        if (birthday != null && !birthday.matches("\\d{4}/\\d{2}/\\d{2}")) {
            throw ApiError.badRequest("birthday must be yyyy/MM/dd");
        }
        if (r.has("avatar_url")) {
            me.avatarUrl = r.param("avatar_url");
        }
        if (name != null) {
            me.screenName = name.trim();
        }
        if (intro != null) {
            me.introduction = intro;
        }
        if (gender != null) {
            me.gender = gender;
        }
        if (birthday != null) {
            me.birthday = birthday;
        }
        me.uv = s.now();
        return profileJson(me);
    }

    /** Avatar upload (multipart, desc=avatar, payload): stored, becomes the avatar, URL returned. */
    private Object upload(User me, Request r) {
        String url = s.storePicture(me.uid, r.payload);
        if (r.param("desc", "avatar").equals("avatar")) {
            me.avatarUrl = url;
            me.uv = s.now();
        }
        JSONObject o = json();
        put(o, "url", url);
        return o;
    }

    // ------------------------------------------------------------------ contacts

    private Object contacts(User me) {
        JSONArray list = new JSONArray();
        for (int uid : me.friends.keySet()) {
            User f = s.users.get(uid);
            if (f != null) {
                list.put(Store.friendItem(f));
            }
        }
        JSONObject o = json();
        put(o, "friend_list", list);
        return o;
    }

    private Object addContacts(User me, Request r) {
        List<User> added = new ArrayList<>();
        for (String id : r.params("internal[]")) {
            User f = s.user(parseId(id));
            if (f == me) {
                throw ApiError.badRequest("cannot add yourself");
            }
            added.add(f);
        }
        if (added.isEmpty()) {
            throw ApiError.badRequest("no contact given");
        }
        int newCount = me.friends.size();
        for (User f : added) {
            if (!me.friends.containsKey(f.uid)) {
                newCount++;
            }
        }
        if (newCount > Store.CONTACTS_LIMIT) {
            throw ApiError.forbidden("contact limit reached");
        }
        JSONArray list = new JSONArray();
        for (User f : added) {
            if (!me.friends.containsKey(f.uid)) {
                me.friends.put(f.uid, s.newVersion());
            }
            me.blacklist.remove(f.uid);
            list.put(Store.friendItem(f));
        }
        JSONObject o = json();
        put(o, "friend_list", list);
        return o;
    }

    private Object removeContact(User me, Request r) {
        List<String> ids = r.params("internal[]");
        if (ids.isEmpty()) {
            throw ApiError.badRequest("no contact given");
        }
        for (String id : ids) {
            if (me.friends.remove(parseId(id)) == null) {
                throw ApiError.notFound("not a contact");
            }
        }
        return json();
    }

    private Object newFriends(User me) {
        JSONArray arr = new JSONArray();
        for (User u : s.friendRequests(me)) {
            arr.put(s.snapshot(u.uid));
        }
        return arr;
    }

    // ------------------------------------------------------------------ blacklist

    /** Same item shape as the contact list: {"friend_list":[{_id, login_meta, bindings}]}. */
    private Object blacklist(User me) {
        JSONArray list = new JSONArray();
        for (int uid : me.blacklist) {
            User b = s.users.get(uid);
            if (b != null) {
                list.put(Store.friendItem(b));
            }
        }
        JSONObject o = json();
        put(o, "friend_list", list);
        return o;
    }

    private Object addBlacklist(User me, Request r) {
        User other = s.user(r.intParam("uid", 0));
        if (other == me) {
            throw ApiError.badRequest("cannot blacklist yourself");
        }
        me.blacklist.add(other.uid);
        me.friends.remove(other.uid);
        return json();
    }

    private Object removeBlacklist(User me, Request r) {
        if (!me.blacklist.remove(r.intParam("uid", 0))) {
            throw ApiError.notFound("not in blacklist");
        }
        return json();
    }

    // ------------------------------------------------------------------ users

    private Object userData(Request r) {
        User u = s.user(r.intParam("uid", 0));
        JSONObject profile = json();
        put(profile, "gender", u.gender);
        put(profile, "introduction", u.introduction);
        put(profile, "birthday", u.birthday);
        JSONObject o = json();
        put(o, "_id", u.uid);
        put(o, "login_meta", Store.loginMeta(u));
        put(o, "profile", profile);
        put(o, "uv", u.uv);
        return o;
    }

    private Object snapshots(Request r) {
        JSONArray arr = new JSONArray();
        for (String id : r.params("uid[]")) {
            int uid = parseId(id);
            if (s.users.containsKey(uid)) {
                arr.put(s.snapshot(uid));
            }
        }
        return arr;
    }

    /** By exact id, exact mobile, or screen-name substring; no argument: people I have not added. */
    private Object search(User me, Request r) {
        JSONArray arr = new JSONArray();
        String uid = r.param("uid");
        String mobile = r.param("mobile");
        String name = r.param("screen_name");
        for (User u : s.users.values()) {
            if (u == me) {
                continue;
            }
            boolean match;
            if (uid != null) {
                match = String.valueOf(u.uid).equals(uid.trim());
            } else if (mobile != null) {
                match = !u.mobile.isEmpty() && u.mobile.equals(mobile.trim());
            } else if (name != null) {
                String needle = name.trim().toLowerCase(Locale.ROOT);
                match = !needle.isEmpty() && u.screenName.toLowerCase(Locale.ROOT).contains(needle);
            } else {
                match = !me.friends.containsKey(u.uid) && !me.blacklist.contains(u.uid)
                        && arr.length() < Store.LIST_SIZE;
            }
            if (match) {
                JSONObject o = json();
                put(o, "_id", u.uid);
                put(o, "login_meta", Store.loginMeta(u));
                arr.put(o);
            }
        }
        return arr;
    }

    private Object settings() {
        JSONObject o = json();
        put(o, "contacts_limit", Store.CONTACTS_LIMIT);
        return o;
    }

    static int parseId(String id) {
        try {
            return Integer.parseInt(id.trim());
        } catch (NumberFormatException e) {
            throw ApiError.badRequest("bad id " + id);
        }
    }
}
