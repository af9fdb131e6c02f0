package com.elromex.stubserver;

import static com.elromex.stubserver.Store.json;
import static com.elromex.stubserver.Store.put;

import com.elromex.stubserver.Store.Broadcast;
import com.elromex.stubserver.Store.Conversation;
import com.elromex.stubserver.Store.Group;
import com.elromex.stubserver.Store.Message;
import com.elromex.stubserver.Store.Notification;
import com.elromex.stubserver.Store.User;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Hosts chat-backend.example (chat, pull, message settings, version check) and videoapi.example. */
final class ChatApi {
    /** At most this many new messages per conversation in one pull; older ones are paged in. */
    static final int PULL_PAGE = 20;

    private final Store s;

    ChatApi(Store store) {
        this.s = store;
    }

    Object handle(Request r) {
        User me = s.userByToken(r.token);
        String route = r.method + " " + r.path;
        switch (route) {
            case "GET /api/msg/pull": return pull(me, r);
            case "POST /api/msg/publish": return publish(me, r);
            case "GET /api/im/conversation": return conversationMessages(me, r);
            case "POST /api/im/conversation": return mute(me, r);
            case "DELETE /api/im/conversation/msg": return deleteMessage(me, r);
            case "GET /api/im/conversation/party": return participants(me, r);
            case "GET /api/message/setting": return getSetting(me);
            case "POST /api/message/setting": return setSetting(me, r);
            case "GET /api/user/version": return version(r);
            default: throw ApiError.notFound("no such endpoint " + route);
        }
    }

    /** videoapi.example */
    Object handleVideo(Request r) {
        s.userByToken(r.token);
        if ((r.method + " " + r.path).equals("GET /api/video/settings")) {
            JSONObject o = json();
            put(o, "list_size", Store.LIST_SIZE);
            return o;
        }
        throw ApiError.notFound("no such endpoint " + r.path);
    }

    // ------------------------------------------------------------------ pull

    /**
     * Everything for me newer than "version": new messages per conversation, broadcast badge
     * counts and new-friend requests. The reply's version is the newest change for me, so it
     * only grows when there is something new (unchanged → same version, empty inbox). The app
     * shows and stores what it sends itself, so only the first pull (version 0) carries my own
     * messages.
     */
    private Object pull(User me, Request r) {
        long since = r.longParam("version", 0);
        long latest = since;
        JSONArray inbox = new JSONArray();
        for (Conversation c : s.conversations.values()) {
            if (!s.members(c).contains(me.uid)) {
                continue;
            }
            List<Message> fresh = new ArrayList<>();
            int unread = 0;
            for (Message m : c.messages) {
                if (m.version > since && !m.hiddenFor.contains(me.uid) && (since == 0 || m.uid != me.uid)) {
                    fresh.add(m);
                    latest = Math.max(latest, m.version);
                    if (m.uid != me.uid) {
                        unread++;
                    }
                }
            }
            if (fresh.isEmpty()) {
                continue;
            }
            JSONArray messages = new JSONArray();
            for (int i = fresh.size() - 1; i >= 0 && messages.length() < PULL_PAGE; i--) {
                messages.put(s.messageJson(fresh.get(i)));
            }
            JSONObject conv = conversationJson(me, c);
            put(conv, "unread", unread);
            put(conv, "messages", messages);
            inbox.put(conv);
        }
        int unreadNotifications = 0;
        for (Notification n : s.notifications) {
            if (n.target == me.uid) {
                latest = Math.max(latest, n.version);
                if (n.ts > me.notificationsReadTs) {
                    unreadNotifications++;
                }
            }
        }
        int unseenTimeline = 0;
        for (Broadcast b : s.broadcasts.values()) {
            if (b.owner != me.uid && b.delegator != me.uid && s.onTimeline(me, b)) {
                latest = Math.max(latest, b.version);
                if (b.id > me.timelineSeenId) {
                    unseenTimeline++;
                }
            }
        }
        int newRequests = 0;
        for (User other : s.friendRequests(me)) {
            long added = other.friends.get(me.uid);
            latest = Math.max(latest, added);
            if (added > since) {
                newRequests++;
            }
        }
        JSONObject bc = json();
        put(bc, "unread", unreadNotifications);
        put(bc, "timeline", unseenTimeline);
        JSONObject o = json();
        put(o, "version", latest);
        put(o, "inbox", latest > since ? inbox : new JSONArray());
        put(o, "bc", bc);
        put(o, "contacts", newRequests);
        return o;
    }

    private JSONObject conversationJson(User me, Conversation c) {
        JSONObject o = json();
        put(o, "_id", c.pid);
        put(o, "party_stamp", s.partyStamp(c));
        put(o, "title", c.title);
        s.putAuthor(o, c.owner);
        put(o, "party", new JSONArray(c.party));
        put(o, "ts", c.ts);
        put(o, "public", c.audience);
        put(o, "mute", c.muted.contains(me.uid));
        int total = 0;
        for (Message m : c.messages) {
            if (!m.hiddenFor.contains(me.uid)) {
                total++;
            }
        }
        put(o, "total", total);
        put(o, "tag", c.gid > 0 ? "group" : "");
        return o;
    }

    // ------------------------------------------------------------------ conversations

    private Conversation memberConversation(User me, int pid) {
        Conversation c = s.conversations.get(pid);
        if (c == null) {
            throw ApiError.notFound("no such conversation");
        }
        if (!s.members(c).contains(me.uid)) {
            throw ApiError.forbidden("not in this conversation");
        }
        return c;
    }

    /** Messages with mid < before, newest first, at most num. */
    private Object conversationMessages(User me, Request r) {
        Conversation c = memberConversation(me, r.intParam("pid", 0));
        int before = r.intParam("before", Integer.MAX_VALUE);
        int num = Math.max(1, Math.min(r.intParam("num", PULL_PAGE), 100));
        JSONArray arr = new JSONArray();
        for (int i = c.messages.size() - 1; i >= 0 && arr.length() < num; i--) {
            Message m = c.messages.get(i);
            if ((before <= 0 || m.mid < before) && !m.hiddenFor.contains(me.uid)) {
                arr.put(s.messageJson(m));
            }
        }
        JSONObject o = conversationJson(me, c);
        put(o, "messages", arr);
        return o;
    }

    /** apn=n mutes push for me in this conversation, apn=y unmutes. */
    private Object mute(User me, Request r) {
        Conversation c = memberConversation(me, r.intParam("pid", 0));
        String apn = r.param("apn", "");
        if (apn.equals("n")) {
            c.muted.add(me.uid);
        } else if (apn.equals("y")) {
            c.muted.remove(me.uid);
        } else {
            throw ApiError.badRequest("apn must be y or n");
        }
        JSONObject o = json();
        put(o, "mute", c.muted.contains(me.uid));
        return o;
    }

    /** Deletes a message from my view of the conversation; already deleted → 404. */
    private Object deleteMessage(User me, Request r) {
        Conversation c = memberConversation(me, r.intParam("pid", 0));
        int mid = r.intParam("mid", 0);
        for (Message m : c.messages) {
            if (m.mid == mid && !m.hiddenFor.contains(me.uid)) {
                m.hiddenFor.add(me.uid);
                return json();
            }
        }
        throw ApiError.notFound("already deleted");
    }

    private Object participants(User me, Request r) {
        Conversation c = memberConversation(me, r.intParam("pid", 0));
        JSONArray arr = new JSONArray();
        for (int uid : s.members(c)) {
            arr.put(s.snapshot(uid));
        }
        return arr;
    }

    // ------------------------------------------------------------------ publish (ptype i)

    private Object publish(User me, Request r) {
        JSONObject obj = r.obj();
        if (!obj.optString("ptype").equals("i")) {
            throw ApiError.badRequest("ptype must be i on this host");
        }
        String mtype = obj.optString("mtype");
        Conversation c = target(me, obj, mtype);
        Message m = new Message();
        m.uid = me.uid;
        m.mtype = mtype;
        m.text = obj.optString("text", "");
        switch (mtype) {
            case "t":
                if (m.text.trim().isEmpty()) {
                    throw ApiError.badRequest("empty message");
                }
                break;
            case "p":
                m.urlR = s.storePicture(me.uid, r.payload);
                m.width = obj.optInt("width", 0);
                m.height = obj.optInt("height", 0);
                break;
            case "a":
            case "v":
                s.newStream(me.uid, m);
                m.orientation = obj.optInt("orientation", 0);
                m.latitude = obj.optString("latitude", "");
                m.longitude = obj.optString("longitude", "");
                if (mtype.equals("v") && !obj.optString("title", "").isEmpty()) {
                    m.text = obj.optString("title", "");
                }
                break;
            case "n":
                card(m.text);
                break;
            case "f":
                forward(me, m, m.text);
                break;
            case "ut":
                c.title = m.text.trim();
                break;
            case "ap":
            case "rp":
                changeParty(me, c, m);
                break;
            default:
                throw ApiError.badRequest("unknown mtype " + mtype);
        }
        return s.messageJson(append(c, m));
    }

    Message append(Conversation c, Message m) {
        m.pid = c.pid;
        m.mid = c.nextMid++;
        m.ts = s.now();
        m.version = s.newVersion();
        c.messages.add(m);
        return m;
    }

    /** The conversation a publish goes to: its pid, or the one for its party (created if new). */
    private Conversation target(User me, JSONObject obj, String mtype) {
        int pid = obj.optInt("pid", 0);
        if (pid > 0) {
            Conversation c = memberConversation(me, pid);
            checkNotBlocked(me, c);
            return c;
        }
        if (mtype.equals("ut") || mtype.equals("ap") || mtype.equals("rp")) {
            throw ApiError.notFound("no such conversation");
        }
        JSONArray partyJson = obj.optJSONArray("party");
        if (partyJson == null || partyJson.length() == 0) {
            throw ApiError.badRequest("new conversation without party");
        }
        TreeSet<Integer> ids = new TreeSet<>();
        for (int i = 0; i < partyJson.length(); i++) {
            ids.add(partyJson.optInt(i, 0));
        }
        ids.remove(0);
        Group group = null;
        if (ids.size() == 1 && s.groups.containsKey(ids.first())) {
            group = s.groups.get(ids.first());
            if (!group.members.contains(me.uid)) {
                throw ApiError.forbidden("not a member of this group");
            }
        } else {
            for (int uid : ids) {
                // a service group the sender belongs to stands for the sender
                Group service = s.groups.get(uid);
                if (service == null || !service.virtual || !service.members.contains(me.uid)) {
                    s.user(uid);
                }
            }
            ids.add(me.uid);
        }
        String audience = obj.optString("public", "");
        boolean isPrivate = group == null && ids.size() <= 2 && !audience.equals("a");
        // a group, or a private conversation of the same people, continues the existing one
        for (Conversation c : s.conversations.values()) {
            if (group != null && c.gid == group.gid) {
                return c;
            }
            if (isPrivate && c.gid == 0 && c.audience.equals("p") && new TreeSet<>(c.party).equals(ids)) {
                checkNotBlocked(me, c);
                return c;
            }
        }
        Conversation c = new Conversation();
        c.pid = s.newId();
        c.owner = me.uid;
        c.ts = s.now();
        if (group != null) {
            c.gid = group.gid;
            c.party.add(group.gid);
            c.audience = "a";
        } else {
            c.party.addAll(ids);
            c.audience = isPrivate ? "p" : "a";
        }
        checkNotBlocked(me, c);
        s.conversations.put(c.pid, c);
        return c;
    }

    /** Someone who blacklisted me cannot be written to in a private conversation. */
    private void checkNotBlocked(User me, Conversation c) {
        if (c.gid > 0 || c.party.size() != 2) {
            return;
        }
        for (int uid : c.party) {
            User other = s.users.get(uid);
            if (other != null && other != me && other.blacklist.contains(me.uid)) {
                throw ApiError.forbidden("you are in this user's blacklist");
            }
        }
    }

    private static JSONObject parse(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw ApiError.badRequest("text is not JSON");
        }
    }

    private void card(String text) {
        JSONObject card = parse(text);
        s.user(AccountApi.parseId(card.optString("uid", "")));
    }

    /** A forward becomes a copy of the source chat message or broadcast, with the source's real type. */
    private void forward(User me, Message m, String text) {
        JSONObject src = parse(text);
        JSONObject chat = src.optJSONObject("i");
        JSONObject bc = src.optJSONObject("b");
        Store.MediaFields from;
        if (chat != null) {
            Conversation sc = memberConversation(me, chat.optInt("pid", 0));
            Message original = null;
            for (Message each : sc.messages) {
                if (each.mid == chat.optInt("mid", 0) && !each.hiddenFor.contains(me.uid)) {
                    original = each;
                }
            }
            if (original == null || original.mtype.equals("ap") || original.mtype.equals("rp")
                    || original.mtype.equals("ut")) {
                throw ApiError.notFound("the message is gone");
            }
            m.mtype = original.mtype;
            m.text = original.text;
            from = original;
        } else if (bc != null) {
            Broadcast b = s.broadcasts.get(bc.optInt("pid", 0));
            if (b == null || !s.canSee(me, b)) {
                throw ApiError.notFound("the broadcast is gone");
            }
            m.mtype = b.mtype;
            m.text = b.mtype.equals("t") ? b.text : (b.title.isEmpty() ? b.text : b.title);
            from = b;
        } else {
            throw ApiError.badRequest("nothing to forward");
        }
        m.urlR = from.urlR;
        m.urlW = from.urlW;
        m.width = from.width;
        m.height = from.height;
        m.orientation = from.orientation;
        m.latitude = from.latitude;
        m.longitude = from.longitude;
    }

    /** ap/rp: text is a JSON array of {uid, name, avatar}; the party changes, the message records who. */
    private void changeParty(User me, Conversation c, Message m) {
        JSONArray people;
        try {
            people = new JSONArray(m.text);
        } catch (JSONException e) {
            throw ApiError.badRequest("text is not a JSON array");
        }
        if (c.gid > 0) {
            throw ApiError.badRequest("group conversations follow the group's members");
        }
        JSONArray recorded = new JSONArray();
        for (int i = 0; i < people.length(); i++) {
            JSONObject p = people.optJSONObject(i);
            int uid = p == null ? 0 : AccountApi.parseId(p.optString("uid", "0"));
            s.user(uid);
            if (m.mtype.equals("ap") && !c.party.contains(uid)) {
                c.party.add(uid);
            } else if (m.mtype.equals("rp")) {
                if (uid != me.uid && c.owner != me.uid) {
                    throw ApiError.forbidden("only the owner can remove people");
                }
                c.party.remove(Integer.valueOf(uid));
            }
            JSONObject snapshot = s.snapshot(uid);
            put(snapshot, "uid", String.valueOf(uid));
            recorded.put(snapshot);
        }
        if (m.mtype.equals("ap") && c.audience.equals("p") && c.party.size() > 2) {
            c.audience = "a";
        }
        m.text = recorded.toString();
    }

    // ------------------------------------------------------------------ settings, version

    private Object getSetting(User me) {
        JSONObject o = json();
        put(o, "switch", me.push);
        put(o, "getui_id", me.getuiId);
        return o;
    }

    private Object setSetting(User me, Request r) {
        if (r.has("getui_id")) {
            me.getuiId = r.param("getui_id");
        }
        if (r.has("switch")) {
            String sw = r.param("switch");
            if (!sw.equals("0") && !sw.equals("1")) {
                throw ApiError.badRequest("switch must be 0 or 1");
            }
            me.push = sw.equals("1");
        }
        return getSetting(me);
    }

    /** The newest release (set by StubServer.setLatestVersion); none set → the caller's own version. */
    private Object version(Request r) {
        String current = r.param("version", "");
        JSONObject o = json();
        boolean known = s.latestVersion != null;
        put(o, "version", known ? s.latestVersion : current);
        put(o, "desc", known ? s.latestDesc : "");
        put(o, "download", known ? s.latestDownload : "");
        return o;
    }
}
