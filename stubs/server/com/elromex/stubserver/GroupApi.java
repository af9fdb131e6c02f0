package com.elromex.stubserver;

import static com.elromex.stubserver.Store.json;
import static com.elromex.stubserver.Store.put;

import com.elromex.stubserver.Store.Group;
import com.elromex.stubserver.Store.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Host app.groups.example: contact groups. */
final class GroupApi {
    private final Store s;

    GroupApi(Store store) {
        this.s = store;
    }

    Object handle(Request r) {
        User me = s.userByToken(r.token);
        String route = r.method + " " + r.path;
        switch (route) {
            case "GET /api/user/group": return r.has("gid") ? getGroup(me, r) : allGroups(me);
            case "POST /api/user/group": return post(me, r);
            case "POST /api/user/group/add": return addMembers(me, r);
            case "POST /api/user/group/remove": return removeMember(me, r);
            default: throw ApiError.notFound("no such endpoint " + route);
        }
    }

    private Object allGroups(User me) {
        JSONArray arr = new JSONArray();
        for (Group g : s.groups.values()) {
            if (g.members.contains(me.uid)) {
                arr.put(Store.groupItem(g));
            }
        }
        return arr;
    }

    private Group memberGroup(User me, int gid) {
        Group g = s.groups.get(gid);
        if (g == null) {
            throw ApiError.notFound("no such group");
        }
        if (!g.members.contains(me.uid)) {
            throw ApiError.forbidden("not a member of this group");
        }
        return g;
    }

    private Object getGroup(User me, Request r) {
        return Store.groupItem(memberGroup(me, r.intParam("gid", 0)));
    }

    /** Create (multipart, obj{name, members}), change avatar (multipart, obj{gid}), rename or change creator (form). */
    private Object post(User me, Request r) {
        JSONObject obj = r.obj();
        if (!obj.has("gid")) {
            return create(me, obj, r);
        }
        Group g = memberGroup(me, obj.optInt("gid", 0));
        if (r.payload != null) {
            g.avatar = s.storePicture(me.uid, r.payload);
            JSONObject o = json();
            put(o, "avatar", g.avatar);
            return o;
        }
        if (obj.has("name")) {
            String name = obj.optString("name", "").trim();
            if (name.isEmpty()) {
                throw ApiError.badRequest("empty group name");
            }
            g.name = name;
        } else if (obj.has("creator")) {
            if (g.creator != me.uid) {
                throw ApiError.forbidden("only the creator can hand the group over");
            }
            int creator = obj.optInt("creator", 0);
            if (!g.members.contains(creator)) {
                throw ApiError.badRequest("the new creator is not a member");
            }
            g.creator = creator;
        } else {
            throw ApiError.badRequest("nothing to change");
        }
        return Store.groupItem(g);
    }

    private Object create(User me, JSONObject obj, Request r) {
        String name = obj.optString("name", "").trim();
        if (name.isEmpty()) {
            throw ApiError.badRequest("empty group name");
        }
        Group g = new Group();
        g.name = name;
        g.creator = me.uid;
        g.members.add(me.uid);
        JSONArray members = obj.optJSONArray("members");
        for (int i = 0; members != null && i < members.length(); i++) {
            int uid = members.optInt(i, 0);
            s.user(uid);
            if (!g.members.contains(uid)) {
                g.members.add(uid);
            }
        }
        if (r.payload != null) {
            g.avatar = s.storePicture(me.uid, r.payload);
        }
        g.gid = s.newId();
        s.groups.put(g.gid, g);
        return Store.groupItem(g);
    }

    private Object addMembers(User me, Request r) {
        Group g = memberGroup(me, r.intParam("gid", 0));
        List<Integer> add = new ArrayList<>();
        for (String id : r.params("member[]")) {
            add.add(s.user(AccountApi.parseId(id)).uid);
        }
        for (int uid : add) {
            if (!g.members.contains(uid)) {
                g.members.add(uid);
            }
        }
        return Store.groupItem(g);
    }

    /** The creator removes anyone; a member removes only himself (quit). */
    private Object removeMember(User me, Request r) {
        Group g = s.groups.get(r.intParam("gid", 0));
        if (g == null) {
            throw ApiError.notFound("no such group");
        }
        for (String id : r.params("member[]")) {
            Integer uid = AccountApi.parseId(id);
            if (!g.members.contains(uid)) {
                throw ApiError.notFound("not a member");
            }
            if (uid != me.uid && g.creator != me.uid) {
                throw ApiError.forbidden("only the creator can remove members");
            }
            g.members.remove(uid);
            if (g.creator == uid && !g.members.isEmpty()) {
                g.creator = g.members.get(0);
            }
        }
        if (g.members.isEmpty()) {
            s.groups.remove(g.gid);
            return json();
        }
        return Store.groupItem(g);
    }
}
