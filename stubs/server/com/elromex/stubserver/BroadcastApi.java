package com.elromex.stubserver;

import static com.elromex.stubserver.Store.json;
import static com.elromex.stubserver.Store.put;

import com.elromex.stubserver.Store.Broadcast;
import com.elromex.stubserver.Store.Comment;
import com.elromex.stubserver.Store.Group;
import com.elromex.stubserver.Store.Notification;
import com.elromex.stubserver.Store.User;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

/** Host app.service.example: broadcasts, comments, likes, counters, notifications. */
final class BroadcastApi {
    /** A comment page; a page of 100 after "after" tells the app there is a gap. */
    static final int COMMENT_PAGE = 100;
    static final int NOTIFICATION_PAGE = 100;

    private final Store s;

    BroadcastApi(Store store) {
        this.s = store;
    }

    Object handle(Request r) {
        User me = s.userByToken(r.token);
        String route = r.method + " " + r.path;
        switch (route) {
            case "GET /api/bc/timeline": return timeline(me, r);
            case "GET /api/bc/studio": return studio(me, r);
            case "GET /api/bc/channel": return channel(me, r);
            case "GET /api/bc/broadcast": return broadcast(me, r);
            case "DELETE /api/bc/broadcast": return deleteBroadcast(me, r);
            case "DELETE /api/bc/broadcast/msg": return deleteComment(me, r);
            case "GET /api/bc/specific": return counters(me, r);
            case "GET /api/bc/unread": return unread(me, r);
            case "POST /api/msg/publish": return publish(me, r);
            default: throw ApiError.notFound("no such endpoint " + route);
        }
    }

    // ------------------------------------------------------------------ lists

    /** Newest first; before/after are broadcast ids; one page of LIST_SIZE. */
    private JSONArray page(Request r, Predicate<Broadcast> filter, Comparator<Broadcast> order) {
        int before = r.intParam("before", 0);
        int after = r.intParam("after", 0);
        List<Broadcast> list = new ArrayList<>();
        for (Broadcast b : s.broadcasts.values()) {
            if ((before <= 0 || b.id < before) && (after <= 0 || b.id > after) && filter.test(b)) {
                list.add(b);
            }
        }
        list.sort(order);
        JSONArray arr = new JSONArray();
        for (int i = 0; i < list.size() && i < Store.LIST_SIZE; i++) {
            arr.put(s.broadcastJson(list.get(i)));
        }
        return arr;
    }

    private static final Comparator<Broadcast> NEWEST_FIRST = (a, b) -> Integer.compare(b.id, a.id);

    private Object timeline(User me, Request r) {
        JSONArray arr = page(r, b -> s.onTimeline(me, b), NEWEST_FIRST);
        if (!r.has("before") && arr.length() > 0) {
            me.timelineSeenId = Math.max(me.timelineSeenId, arr.optJSONObject(0).optInt("_id"));
        }
        return arr;
    }

    private Object studio(User me, Request r) {
        int uid = r.intParam("uid", 0);
        if (!s.users.containsKey(uid) && !s.groups.containsKey(uid)) {
            throw ApiError.notFound("no such user");
        }
        return page(r, b -> b.owner == uid && s.canSee(me, b), NEWEST_FIRST);
    }

    /** The public discover feed; sort=hot orders by likes + comments + watchers. */
    private Object channel(User me, Request r) {
        Comparator<Broadcast> order = NEWEST_FIRST;
        if (r.param("sort", "").equals("hot")) {
            order = Comparator.comparingInt((Broadcast b) -> -(b.comments.size() + b.watchers.size()))
                    .thenComparing(NEWEST_FIRST);
        }
        return page(r, b -> b.audience.equals("a"), order);
    }

    private Broadcast visible(User me, int pid) {
        Broadcast b = s.broadcasts.get(pid);
        if (b == null) {
            throw ApiError.notFound("this broadcast has been deleted");
        }
        if (!s.canSee(me, b)) {
            throw ApiError.forbidden("this broadcast is private");
        }
        return b;
    }

    /** The broadcast's fields plus "messages": its comments and likes, newest first, paged by mid. */
    private Object broadcast(User me, Request r) {
        Broadcast b = visible(me, r.intParam("pid", 0));
        if (b.owner != me.uid) {
            b.watchers.add(me.uid);
        }
        int before = r.intParam("before", 0);
        int after = r.intParam("after", 0);
        JSONArray messages = new JSONArray();
        for (int i = b.comments.size() - 1; i >= 0 && messages.length() < COMMENT_PAGE; i--) {
            Comment c = b.comments.get(i);
            if ((before <= 0 || c.mid < before) && (after <= 0 || c.mid > after)) {
                messages.put(s.commentJson(c));
            }
        }
        JSONObject o = s.broadcastJson(b);
        put(o, "messages", messages);
        return o;
    }

    private Object counters(User me, Request r) {
        JSONArray arr = new JSONArray();
        for (String id : r.params("pid[]")) {
            Broadcast b = s.broadcasts.get(AccountApi.parseId(id));
            if (b != null && s.canSee(me, b)) {
                JSONObject o = json();
                put(o, "_id", b.id);
                Store.putCounters(o, b);
                arr.put(o);
            }
        }
        return arr;
    }

    /** Others' comments and likes on my broadcasts with ts > after, newest first. */
    private Object unread(User me, Request r) {
        long after = r.longParam("after", 0);
        JSONArray arr = new JSONArray();
        for (int i = s.notifications.size() - 1; i >= 0 && arr.length() < NOTIFICATION_PAGE; i--) {
            Notification n = s.notifications.get(i);
            if (n.target == me.uid && n.ts > after) {
                arr.put(s.notificationJson(n));
                me.notificationsReadTs = Math.max(me.notificationsReadTs, n.ts);
            }
        }
        return arr;
    }

    // ------------------------------------------------------------------ deletes

    private Object deleteBroadcast(User me, Request r) {
        Broadcast b = s.broadcasts.get(r.intParam("pid", 0));
        if (b == null) {
            throw ApiError.notFound("already deleted");
        }
        if (!mayManage(me, b)) {
            throw ApiError.forbidden("not your broadcast");
        }
        s.broadcasts.remove(b.id);
        s.notifications.removeIf(n -> n.pid == b.id);
        return json();
    }

    private boolean mayManage(User me, Broadcast b) {
        if (b.owner == me.uid || b.delegator == me.uid) {
            return true;
        }
        Group g = s.groups.get(b.owner);
        return g != null && g.creator == me.uid;
    }

    private Object deleteComment(User me, Request r) {
        Broadcast b = s.broadcasts.get(r.intParam("pid", 0));
        int mid = r.intParam("mid", 0);
        Comment c = null;
        for (Comment each : b == null ? new ArrayList<Comment>() : b.comments) {
            if (each.mid == mid) {
                c = each;
            }
        }
        if (c == null) {
            throw ApiError.notFound("already deleted");
        }
        if (c.uid != me.uid && !mayManage(me, b)) {
            throw ApiError.forbidden("not your comment");
        }
        b.comments.remove(c);
        final Comment gone = c;
        s.notifications.removeIf(n -> n.pid == gone.pid && n.mid == gone.mid);
        return json();
    }

    // ------------------------------------------------------------------ publish (ptype b)

    private Object publish(User me, Request r) {
        JSONObject obj = r.obj();
        if (!obj.optString("ptype").equals("b")) {
            throw ApiError.badRequest("ptype must be b on this host");
        }
        String mtype = obj.optString("mtype");
        int pid = obj.optInt("pid", 0);
        if (mtype.equals("l")) {
            return comment(me, visible(me, pid), "l", "");
        }
        if (pid > 0 && (mtype.equals("t") || mtype.equals("a"))) {
            return comment(me, visible(me, pid), mtype, obj.optString("text", ""));
        }
        if (!mtype.equals("t") && !mtype.equals("p") && !mtype.equals("a") && !mtype.equals("v")) {
            throw ApiError.badRequest("unknown mtype " + mtype);
        }
        Broadcast b = new Broadcast();
        b.owner = me.uid;
        int gid = obj.optInt("gid", 0);
        if (gid > 0) {
            Group g = s.groups.get(gid);
            if (g == null || !g.virtual || !g.members.contains(me.uid)) {
                throw ApiError.forbidden("cannot post as this account");
            }
            b.owner = gid;
            b.delegator = me.uid;
        }
        b.audience = obj.optString("public", "a").equals("p") ? "p" : "a";
        b.mtype = mtype;
        b.text = obj.optString("text", "");
        b.title = obj.optString("title", "");
        b.orientation = obj.optInt("orientation", 0);
        b.width = obj.optInt("width", 0);
        b.height = obj.optInt("height", 0);
        b.latitude = obj.optString("latitude", "");
        b.longitude = obj.optString("longitude", "");
        if (mtype.equals("t") && b.text.trim().isEmpty()) {
            throw ApiError.badRequest("empty text");
        }
        if (mtype.equals("p")) {
            b.urlR = s.storePicture(me.uid, r.payload);
        } else if (mtype.equals("a") || mtype.equals("v")) {
            s.newStream(me.uid, b);
        }
        b.id = s.newId();
        b.ts = s.now();
        b.version = s.newVersion();
        s.broadcasts.put(b.id, b);
        return s.broadcastJson(b);
    }

    /** A comment (t/a) or like (l); others' ones notify the broadcast's owner. A second like is not added. */
    private Object comment(User me, Broadcast b, String mtype, String text) {
        if (mtype.equals("l")) {
            for (Comment c : b.comments) {
                if (c.mtype.equals("l") && c.uid == me.uid) {
                    return s.commentJson(c);
                }
            }
        }
        if (mtype.equals("t") && text.trim().isEmpty()) {
            throw ApiError.badRequest("empty comment");
        }
        Comment c = new Comment();
        c.pid = b.id;
        c.mid = b.nextMid++;
        c.uid = me.uid;
        c.mtype = mtype;
        c.text = text;
        c.ts = s.now();
        if (mtype.equals("a")) {
            Store.MediaFields f = new Store.MediaFields();
            s.newStream(me.uid, f);
            c.urlR = f.urlR;
            c.urlW = f.urlW;
        }
        b.comments.add(c);
        int target = b.owner;
        if (s.groups.containsKey(b.owner)) {
            target = b.delegator;
        }
        if (target != me.uid && s.users.containsKey(target)) {
            Notification n = new Notification();
            n.target = target;
            n.actor = me.uid;
            n.pid = b.id;
            n.mid = c.mid;
            n.mtype = mtype;
            n.text = text;
            n.pictureUrl = b.urlR;
            n.ts = c.ts;
            n.version = s.newVersion();
            s.notifications.add(n);
        }
        return s.commentJson(c);
    }
}
