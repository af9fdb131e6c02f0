package com.elromex.stubserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The whole in-memory state of the stand-in backend, and the JSON shapes the app's parsers read.
 * Every access happens while holding the Store's monitor (see StubServer).
 *
 * Ids: users, groups, conversations and broadcasts all take their id from ONE counter
 * (nextId), so a single id in a conversation's party is unambiguous (a user or a group).
 * Message and comment "mid"s count from 1 inside their conversation/broadcast.
 * Timestamps are seconds; now() never returns the same second twice (it runs ahead of the wall
 * clock when many things happen in one second), so "after=<ts>" cursors never skip an item.
 * Pull versions: every change that a /api/msg/pull reply reports takes version = ++version.
 */
final class Store {
    static final String MEDIA_BASE = "https://app.livehost.example/media/";
    static final int CONTACTS_LIMIT = 150;
    static final int LIST_SIZE = 20;

    int nextId;
    long version;
    long lastTs;
    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<String, Integer> tokens = new HashMap<>();
    final Map<Integer, Group> groups = new LinkedHashMap<>();
    final Map<Integer, Conversation> conversations = new LinkedHashMap<>();
    final Map<Integer, Broadcast> broadcasts = new LinkedHashMap<>();
    final List<Notification> notifications = new ArrayList<>();
    final Map<String, Media> media = new HashMap<>();
    String latestVersion;
    String latestDesc;
    String latestDownload;

    Store() {
        clear();
    }

    void clear() {
        nextId = 1000;
        version = 0;
        lastTs = 0;
        users.clear();
        tokens.clear();
        groups.clear();
        conversations.clear();
        broadcasts.clear();
        notifications.clear();
        media.clear();
        latestVersion = null;
        latestDesc = "";
        latestDownload = "";
    }

    int newId() {
        return ++nextId;
    }

    long newVersion() {
        return ++version;
    }

    long now() {
        long wall = System.currentTimeMillis() / 1000;
        lastTs = Math.max(wall, lastTs + 1);
        return lastTs;
    }

    // ---------------------------------------------------------------- entities

    static final class User {
        int uid;
        String email = "";
        String mobile = "";
        String password = "";
        String screenName = "";
        String introduction = "";
        String avatarUrl = "";
        String gender = "";
        String birthday = "";
        boolean activated = true;
        long uv;
        /** People I added, in order, with the pull version of each add. */
        final LinkedHashMap<Integer, Long> friends = new LinkedHashMap<>();
        final LinkedHashSet<Integer> blacklist = new LinkedHashSet<>();
        String getuiId = "";
        boolean push = true;
        String weiboId = "";
        String weiboToken = "";
        String weiboExpired = "";
        String weiboName = "";
        String weiboAvatar = "";
        /** ts of the newest notification handed out by /api/bc/unread. */
        long notificationsReadTs;
        /** id of the newest broadcast handed out by the first page of /api/bc/timeline. */
        int timelineSeenId;
    }

    static final class Group {
        int gid;
        String name = "";
        int creator;
        String avatar = "";
        boolean virtual;
        final List<Integer> members = new ArrayList<>();
    }

    static final class Conversation {
        int pid;
        int owner;
        String audience = "p";
        /** Participant uids, or for a contact-group conversation just [gid]. */
        final List<Integer> party = new ArrayList<>();
        int gid;
        String title = "";
        long ts;
        int nextMid = 1;
        final List<Message> messages = new ArrayList<>();
        final Set<Integer> muted = new HashSet<>();
    }

    /** Media fields shared by chat messages, broadcasts and audio comments. */
    static class MediaFields {
        String urlR = "";
        String urlW = "";
        int width;
        int height;
        int orientation;
        String latitude = "";
        String longitude = "";
    }

    static final class Message extends MediaFields {
        int pid;
        int mid;
        int uid;
        String mtype = "t";
        String text = "";
        long ts;
        long version;
        final Set<Integer> hiddenFor = new HashSet<>();
    }

    static final class Broadcast extends MediaFields {
        int id;
        int owner;
        int delegator;
        String audience = "a";
        String mtype = "t";
        String title = "";
        String text = "";
        long ts;
        long version;
        int nextMid = 1;
        final List<Comment> comments = new ArrayList<>();
        final Set<Integer> watchers = new HashSet<>();
    }

    static final class Comment {
        int pid;
        int mid;
        int uid;
        String mtype = "t";
        String text = "";
        String urlR = "";
        String urlW = "";
        long ts;
    }

    static final class Notification {
        int target;
        int actor;
        int pid;
        int mid;
        String mtype = "";
        String text = "";
        String pictureUrl = "";
        long ts;
        long version;
    }

    static final class Media {
        String id;
        int owner;
        String contentType = "image/jpeg";
        byte[] data;
        final List<byte[]> segments = new ArrayList<>();
        final List<Double> durations = new ArrayList<>();
        boolean ended;
    }

    // ---------------------------------------------------------------- lookups

    User userByToken(String token) {
        Integer uid = token == null || token.isEmpty() ? null : tokens.get(token);
        User u = uid == null ? null : users.get(uid);
        if (u == null) {
            throw ApiError.unauthorized("invalid access token");
        }
        return u;
    }

    User user(int uid) {
        User u = users.get(uid);
        if (u == null) {
            throw ApiError.notFound("no such user");
        }
        return u;
    }

    User userByIdentity(String provider, String identity) {
        for (User u : users.values()) {
            if (provider.equals("email") && !u.email.isEmpty() && u.email.equalsIgnoreCase(identity)) {
                return u;
            }
            if (provider.equals("mobile") && !u.mobile.isEmpty() && u.mobile.equals(identity)) {
                return u;
            }
            if (provider.equals("weibo") && !u.weiboId.isEmpty() && u.weiboId.equals(identity)) {
                return u;
            }
        }
        return null;
    }

    String issueToken(User u) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, u.uid);
        return token;
    }

    boolean isFriend(User u, int other) {
        return u.friends.containsKey(other);
    }

    /** Users who added u but whom u has not added (and has not blacklisted): the "new friends". */
    List<User> friendRequests(User u) {
        List<User> result = new ArrayList<>();
        for (User other : users.values()) {
            if (other.uid != u.uid && other.friends.containsKey(u.uid)
                    && !u.friends.containsKey(other.uid) && !u.blacklist.contains(other.uid)) {
                result.add(other);
            }
        }
        return result;
    }

    /** Current member uids of a conversation: the group's members for a group conversation. */
    List<Integer> members(Conversation c) {
        if (c.gid > 0) {
            Group g = groups.get(c.gid);
            return g == null ? new ArrayList<>() : g.members;
        }
        return c.party;
    }

    boolean canSee(User u, Broadcast b) {
        if (b.owner == u.uid || b.delegator == u.uid) {
            return true;
        }
        Group g = groups.get(b.owner);
        if (g != null) {
            return b.audience.equals("a") || g.members.contains(u.uid);
        }
        if (b.audience.equals("a")) {
            return true;
        }
        // friends-only: the people the owner has added
        User owner = users.get(b.owner);
        return owner != null && isFriend(owner, u.uid) && !owner.blacklist.contains(u.uid);
    }

    /** The home timeline: own broadcasts, those of people I added (that I may see), of my service groups. */
    boolean onTimeline(User u, Broadcast b) {
        if (b.owner == u.uid || b.delegator == u.uid) {
            return true;
        }
        Group g = groups.get(b.owner);
        if (g != null) {
            return g.members.contains(u.uid);
        }
        return isFriend(u, b.owner) && canSee(u, b);
    }

    Media newMedia(int owner, String contentType, byte[] data) {
        Media m = new Media();
        m.id = "m" + newId();
        m.owner = owner;
        m.contentType = contentType;
        m.data = data;
        media.put(m.id, m);
        return m;
    }

    /** A picture or avatar upload: served back at MEDIA_BASE + id + ".jpg". */
    String storePicture(int owner, byte[] data) {
        if (data == null || data.length == 0) {
            throw ApiError.badRequest("missing payload");
        }
        return MEDIA_BASE + newMedia(owner, "image/jpeg", data).id + ".jpg";
    }

    /** An audio/video stream: url_r = MEDIA_BASE + id (+".m3u8"), url_w = url_r + "/w". */
    void newStream(int owner, MediaFields f) {
        Media m = newMedia(owner, "video/mp2t", null);
        f.urlR = MEDIA_BASE + m.id;
        f.urlW = f.urlR + "/w";
    }

    // ---------------------------------------------------------------- JSON shapes

    static JSONObject json() {
        return new JSONObject();
    }

    static void put(JSONObject o, String k, Object v) {
        try {
            o.put(k, v);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** {uid, name, avatar, uv} (PLTUser) written into o; a group id gives the group's name/avatar. */
    void putAuthor(JSONObject o, int uid) {
        put(o, "uid", uid);
        User u = users.get(uid);
        Group g = groups.get(uid);
        if (u != null) {
            put(o, "name", u.screenName);
            put(o, "avatar", u.avatarUrl);
            put(o, "uv", u.uv);
        } else if (g != null) {
            put(o, "name", g.name);
            put(o, "avatar", g.avatar);
            put(o, "uv", 0);
        }
    }

    JSONObject snapshot(int uid) {
        JSONObject o = json();
        putAuthor(o, uid);
        return o;
    }

    static JSONObject loginMeta(User u) {
        JSONObject meta = json();
        put(meta, "screen_name", u.screenName);
        put(meta, "avatar_url", u.avatarUrl);
        return meta;
    }

    /** Bindings as the app reads them; withSecrets adds the Weibo token (own login reply only). */
    static JSONArray bindings(User u, boolean withSecrets) {
        JSONArray arr = new JSONArray();
        if (!u.email.isEmpty()) {
            arr.put(binding("email", u.email, u.screenName, ""));
        }
        if (!u.mobile.isEmpty()) {
            arr.put(binding("mobile", u.mobile, u.screenName, ""));
        }
        if (!u.weiboId.isEmpty()) {
            JSONObject b = binding("weibo", u.weiboId, u.weiboName, u.weiboAvatar);
            if (withSecrets) {
                put(b, "access_token", u.weiboToken);
                put(b, "expired_time", u.weiboExpired);
            }
            arr.put(b);
        }
        return arr;
    }

    private static JSONObject binding(String provider, String identity, String name, String avatar) {
        JSONObject b = json();
        put(b, "provider", provider);
        put(b, "identity", identity);
        put(b, "screen_name", name);
        put(b, "avatar_url", avatar);
        return b;
    }

    /** The friend item of the contact list: {_id, login_meta{avatar_url, screen_name}, bindings[]}. */
    static JSONObject friendItem(User u) {
        JSONObject o = json();
        put(o, "_id", u.uid);
        put(o, "login_meta", loginMeta(u));
        put(o, "bindings", bindings(u, false));
        return o;
    }

    static JSONObject groupItem(Group g) {
        JSONObject o = json();
        put(o, "gid", g.gid);
        put(o, "creator", g.creator);
        put(o, "avatar", g.avatar);
        put(o, "name", g.name);
        put(o, "virtual", g.virtual ? "y" : "n");
        put(o, "members", new JSONArray(g.members));
        return o;
    }

    static void putMedia(JSONObject o, MediaFields f, String mtype) {
        if (!mtype.equals("a") && !mtype.equals("v") && !mtype.equals("p")) {
            return;
        }
        put(o, "url_r", f.urlR);
        put(o, "url_w", f.urlW);
        put(o, "width", f.width);
        put(o, "height", f.height);
        put(o, "orientation", f.orientation);
        put(o, "latitude", f.latitude);
        put(o, "longitude", f.longitude);
    }

    JSONObject messageJson(Message m) {
        JSONObject o = json();
        put(o, "pid", m.pid);
        put(o, "mid", m.mid);
        putAuthor(o, m.uid);
        put(o, "ts", m.ts);
        put(o, "mtype", m.mtype);
        put(o, "text", m.text);
        put(o, "status", "n");
        putMedia(o, m, m.mtype);
        return o;
    }

    JSONObject broadcastJson(Broadcast b) {
        JSONObject o = json();
        put(o, "_id", b.id);
        put(o, "pid", b.id);
        putAuthor(o, b.owner);
        put(o, "title", b.title);
        put(o, "text", b.text);
        put(o, "mtype", b.mtype);
        put(o, "ts", b.ts);
        put(o, "public", b.audience);
        put(o, "delegator", b.delegator);
        putCounters(o, b);
        putMedia(o, b, b.mtype);
        return o;
    }

    static void putCounters(JSONObject o, Broadcast b) {
        int likes = 0;
        for (Comment c : b.comments) {
            if (c.mtype.equals("l")) {
                likes++;
            }
        }
        put(o, "total_watcher_counter", b.watchers.size());
        put(o, "liker_counter", likes);
        put(o, "comment_counter", b.comments.size() - likes);
    }

    JSONObject commentJson(Comment c) {
        JSONObject o = json();
        put(o, "pid", c.pid);
        put(o, "mid", c.mid);
        putAuthor(o, c.uid);
        put(o, "mtype", c.mtype);
        put(o, "text", c.text);
        put(o, "ts", c.ts);
        if (c.mtype.equals("a")) {
            put(o, "url_r", c.urlR);
            put(o, "url_w", c.urlW);
        }
        return o;
    }

    JSONObject notificationJson(Notification n) {
        JSONObject o = json();
        putAuthor(o, n.actor);
        put(o, "pid", n.pid);
        put(o, "m_mtype", n.mtype);
        put(o, "m_text", n.text);
        put(o, "p_url_r", n.pictureUrl);
        put(o, "ts", n.ts);
        return o;
    }

    /** The conversation name: the group's name, else the participants' screen names. */
    String partyStamp(Conversation c) {
        if (c.gid > 0) {
            Group g = groups.get(c.gid);
            return g == null ? "" : g.name;
        }
        List<String> names = new ArrayList<>();
        for (int uid : c.party) {
            User u = users.get(uid);
            if (u != null) {
                names.add(u.screenName);
            }
        }
        return String.join(", ", names);
    }
}
