/*
 * StubServer: a stand-in for live255's backend, which cannot be had. It runs inside the test JVM
 * and serves the six API host names the app has as constants (app.livehost.example,
 * bc.livehost.example, app.service.example, app.groups.example, chat-backend.example,
 * videoapi.example): HTTPS on 127.0.0.1:443 with the keystore named by -Dstub.keystore
 * (PKCS12, password "changeit") and HTTP on 127.0.0.1:80. The app reaches it through the JVM
 * hosts file (-Djdk.net.hosts.file) and trust store; nothing in src/main points at it.
 * Requests are dispatched by their Host header. All state is in memory (see Store); the endpoint,
 * parameter and reply shapes are those that the app's API clients send and its parsers read.
 * Tests call start() once and reset() between tests, and set up / inspect state with the static
 * helpers below, which run the same code as the HTTP endpoints. Helpers hand JSON back as text
 * (not org.json objects), so they work across Robolectric's sandbox class loader boundary.
 */
package com.elromex.stubserver;

import com.elromex.stubserver.Store.Broadcast;
import com.elromex.stubserver.Store.Comment;
import com.elromex.stubserver.Store.Conversation;
import com.elromex.stubserver.Store.Group;
import com.elromex.stubserver.Store.Message;
import com.elromex.stubserver.Store.Notification;
import com.elromex.stubserver.Store.User;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StubServer {
    private static final Store STORE = new Store();
    private static final AccountApi ACCOUNTS = new AccountApi(STORE);
    private static final BroadcastApi BROADCASTS = new BroadcastApi(STORE);
    private static final GroupApi GROUPS = new GroupApi(STORE);
    private static final ChatApi CHAT = new ChatApi(STORE);
    private static final MediaApi MEDIA = new MediaApi(STORE);

    private static HttpsServer https;
    private static HttpServer http;

    private StubServer() {
    }

    /** A created account: its uid and a valid access token. */
    public static final class Account {
        public final int uid;
        public final String token;

        Account(int uid, String token) {
            this.uid = uid;
            this.token = token;
        }
    }

    /** Starts HTTPS on 127.0.0.1:443 and HTTP on 127.0.0.1:80; a second call does nothing. */
    public static synchronized void start() {
        if (https != null) {
            return;
        }
        String keystore = System.getProperty("stub.keystore");
        if (keystore == null || keystore.isEmpty()) {
            throw new IllegalStateException("-Dstub.keystore=<PKCS12 file> is not set");
        }
        try {
            char[] password = "changeit".toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keystore)) {
                ks.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);

            InetAddress loopback = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
            ExecutorService pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            });
            HttpsServer secure = HttpsServer.create(new InetSocketAddress(loopback, 443), 64);
            secure.setHttpsConfigurator(new HttpsConfigurator(ssl));
            secure.createContext("/", StubServer::serve);
            secure.setExecutor(pool);
            HttpServer plain = HttpServer.create(new InetSocketAddress(loopback, 80), 64);
            plain.createContext("/", StubServer::serve);
            plain.setExecutor(pool);
            // The servers' dispatcher threads inherit "daemon" from the thread that starts them,
            // so they are started from a daemon thread and never keep the JVM alive.
            Thread starter = new Thread(() -> {
                secure.start();
                plain.start();
            }, "stub-server-start");
            starter.setDaemon(true);
            starter.start();
            starter.join();
            https = secure;
            http = plain;
        } catch (Exception e) {
            throw new IllegalStateException("stub server cannot start: " + e, e);
        }
    }

    /** Forgets every user, token, group, conversation, broadcast and upload. */
    public static void reset() {
        synchronized (STORE) {
            STORE.clear();
        }
    }

    // ------------------------------------------------------------------ HTTP

    private static void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        String contentType = "application/json; charset=utf-8";
        byte[] out;
        try {
            Request r = new Request(exchange);
            Object reply;
            synchronized (STORE) {
                reply = dispatch(r);
            }
            if (reply instanceof MediaApi.Blob) {
                contentType = ((MediaApi.Blob) reply).contentType;
                out = ((MediaApi.Blob) reply).data;
            } else if (reply instanceof String) {
                contentType = "text/html; charset=utf-8";
                out = ((String) reply).getBytes(StandardCharsets.UTF_8);
            } else {
                out = reply.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (ApiError e) {
            status = e.status;
            out = error(e.code, e.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            out = error(500, "server error: " + e);
        }
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static byte[] error(int code, String msg) {
        JSONObject o = new JSONObject();
        Store.put(o, "code", code);
        Store.put(o, "msg", msg == null ? "" : msg);
        return o.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static Object dispatch(Request r) {
        switch (r.host) {
            case "app.livehost.example":
                return r.path.startsWith("/media/") ? MEDIA.handle(r) : ACCOUNTS.handle(r);
            case "app.service.example":
                return BROADCASTS.handle(r);
            case "app.groups.example":
                return GROUPS.handle(r);
            case "chat-backend.example":
                return CHAT.handle(r);
            case "videoapi.example":
                return CHAT.handleVideo(r);
            case "bc.livehost.example":
                return webPage(r);
            default:
                throw ApiError.notFound("unknown host " + r.host);
        }
    }

    /** bc.livehost.example: the public web page of a broadcast ("/<pid>") or a user ("/u/<uid>"). */
    private static Object webPage(Request r) {
        if (r.path.matches("/\\d+")) {
            Broadcast b = STORE.broadcasts.get(Integer.parseInt(r.path.substring(1)));
            if (b == null || !b.audience.equals("a")) {
                throw ApiError.notFound("no such broadcast");
            }
            String title = b.title.isEmpty() ? b.text : b.title;
            return "<html><body><h1>" + escape(title) + "</h1>"
                    + (b.urlR.isEmpty() ? "" : "<a href=\"" + escape(b.urlR) + "\">media</a>")
                    + "</body></html>";
        }
        if (r.path.matches("/u/\\d+")) {
            User u = STORE.user(Integer.parseInt(r.path.substring(3)));
            return "<html><body><h1>" + escape(u.screenName) + "</h1><p>" + escape(u.introduction)
                    + "</p></body></html>";
        }
        throw ApiError.notFound("no such page");
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ------------------------------------------------------------------ test helpers: set up

    /** Registers an activated account (identity: an email, or an 11-digit mobile starting with 1). */
    public static Account createUser(String screenName, String identity, String password) {
        synchronized (STORE) {
            String provider = identity.contains("@") ? "email" : "mobile";
            Map<String, String> form = new LinkedHashMap<>();
            form.put("provider", provider);
            form.put("identity", identity);
            form.put("password", password);
            form.put("screen_name", screenName);
            JSONObject reply = (JSONObject) ACCOUNTS.handle(
                    new Request("app.livehost.example", "POST", "/api/auth/register", "", form, null));
            User u = STORE.user(reply.optInt("_id"));
            u.activated = true;
            return new Account(u.uid, STORE.issueToken(u));
        }
    }

    /** Issues one more valid access token for the user (as a login would). */
    public static String newToken(int uid) {
        synchronized (STORE) {
            return STORE.issueToken(STORE.user(uid));
        }
    }

    /** Invalidates all of the user's tokens: their next call answers 401. */
    public static void revokeTokens(int uid) {
        synchronized (STORE) {
            STORE.tokens.values().removeIf(v -> v == uid);
        }
    }

    /** uid adds other as a contact (one way: other then sees uid as a new friend). */
    public static void addContact(int uid, int other) {
        synchronized (STORE) {
            User u = STORE.user(uid);
            STORE.user(other);
            if (!u.friends.containsKey(other)) {
                u.friends.put(other, STORE.newVersion());
            }
            u.blacklist.remove(other);
        }
    }

    /** a and b add each other as contacts. */
    public static void makeFriends(int a, int b) {
        addContact(a, b);
        addContact(b, a);
    }

    /** Creates a contact group (virtual = a service account that members may post broadcasts as); returns gid. */
    public static int createGroup(int creator, String name, boolean virtual, int... members) {
        synchronized (STORE) {
            STORE.user(creator);
            Group g = new Group();
            g.gid = STORE.newId();
            g.name = name;
            g.creator = creator;
            g.virtual = virtual;
            g.members.add(creator);
            for (int m : members) {
                STORE.user(m);
                if (!g.members.contains(m)) {
                    g.members.add(m);
                }
            }
            STORE.groups.put(g.gid, g);
            return g.gid;
        }
    }

    /**
     * Publishes as uid exactly like POST /api/msg/publish with this "obj" (ptype "i" = chat,
     * "b" = broadcast, comment or like) and an optional JPEG payload; returns the reply as JSON text.
     */
    public static String publish(int uid, String obj, byte[] payload) {
        synchronized (STORE) {
            String token = STORE.issueToken(STORE.user(uid));
            try {
                Map<String, String> form = new LinkedHashMap<>();
                form.put("obj", obj);
                boolean chat = new JSONObject(obj).optString("ptype").equals("i");
                Request r = new Request(chat ? "chat-backend.example" : "app.service.example", "POST",
                        "/api/msg/publish", token, form, payload);
                return (chat ? CHAT.handle(r) : BROADCASTS.handle(r)).toString();
            } catch (org.json.JSONException e) {
                throw new IllegalArgumentException("obj is not JSON: " + obj, e);
            } finally {
                STORE.tokens.remove(token);
            }
        }
    }

    /** Sends a text chat message from one user to another (their private conversation); returns its pid. */
    public static int sendText(int fromUid, int toUid, String text) {
        JSONObject obj = new JSONObject();
        Store.put(obj, "public", "p");
        Store.put(obj, "ptype", "i");
        Store.put(obj, "mtype", "t");
        Store.put(obj, "text", text);
        Store.put(obj, "party", new JSONArray(java.util.Arrays.asList(fromUid, toUid)));
        return parse(publish(fromUid, obj.toString(), null)).optInt("pid");
    }

    /** Posts a text broadcast as uid (public "a" or friends-only "p"); returns the broadcast id. */
    public static int postText(int uid, String text, boolean isPublic) {
        JSONObject obj = new JSONObject();
        Store.put(obj, "public", isPublic ? "a" : "p");
        Store.put(obj, "ptype", "b");
        Store.put(obj, "mtype", "t");
        Store.put(obj, "text", text);
        return parse(publish(uid, obj.toString(), null)).optInt("_id");
    }

    /** Makes the version check offer this release. */
    public static void setLatestVersion(String version, String desc, String downloadUrl) {
        synchronized (STORE) {
            STORE.latestVersion = version;
            STORE.latestDesc = desc;
            STORE.latestDownload = downloadUrl;
        }
    }

    /** Writes one segment to an audio/video stream as the app's uploader would (url = its url_w); last ends it. */
    public static void addMediaSegment(String urlW, byte[] data, double seconds, boolean last) {
        synchronized (STORE) {
            MEDIA.appendSegment(MEDIA.find(mediaId(urlW)), data, seconds, last);
        }
    }

    // ------------------------------------------------------------------ test helpers: inspect

    /** The uid registered with this email / mobile / Weibo identity, or 0. */
    public static int findUser(String identity) {
        synchronized (STORE) {
            for (String provider : new String[] {"email", "mobile", "weibo"}) {
                User u = STORE.userByIdentity(provider, identity);
                if (u != null) {
                    return u.uid;
                }
            }
            return 0;
        }
    }

    /** JSON text of a user's stored fields: uid, screen_name, introduction, avatar_url, gender, birthday, email,
     *  mobile, password, activated, weibo_id, friends[], blacklist[], push, getui_id. */
    public static String user(int uid) {
        synchronized (STORE) {
            User u = STORE.user(uid);
            JSONObject o = new JSONObject();
            Store.put(o, "uid", u.uid);
            Store.put(o, "screen_name", u.screenName);
            Store.put(o, "introduction", u.introduction);
            Store.put(o, "avatar_url", u.avatarUrl);
            Store.put(o, "gender", u.gender);
            Store.put(o, "birthday", u.birthday);
            Store.put(o, "email", u.email);
            Store.put(o, "mobile", u.mobile);
            Store.put(o, "password", u.password);
            Store.put(o, "activated", u.activated);
            Store.put(o, "weibo_id", u.weiboId);
            Store.put(o, "friends", new JSONArray(u.friends.keySet()));
            Store.put(o, "blacklist", new JSONArray(u.blacklist));
            Store.put(o, "push", u.push);
            Store.put(o, "getui_id", u.getuiId);
            return o.toString();
        }
    }

    /** JSON array text: the conversations uid takes part in, oldest first: {_id, title, uid, party[], public, mute}. */
    public static String conversations(int uid) {
        synchronized (STORE) {
            JSONArray arr = new JSONArray();
            for (Conversation c : STORE.conversations.values()) {
                if (STORE.members(c).contains(uid)) {
                    JSONObject o = Store.json();
                    Store.put(o, "_id", c.pid);
                    Store.put(o, "title", c.title);
                    Store.put(o, "uid", c.owner);
                    Store.put(o, "party", new JSONArray(c.party));
                    Store.put(o, "public", c.audience);
                    Store.put(o, "mute", c.muted.contains(uid));
                    arr.put(o);
                }
            }
            return arr.toString();
        }
    }

    /** JSON array text: every message of a conversation, oldest first (reply shape, plus "hidden_for": uids who deleted it). */
    public static String messages(int pid) {
        synchronized (STORE) {
            Conversation c = STORE.conversations.get(pid);
            JSONArray arr = new JSONArray();
            for (Message m : c == null ? new java.util.ArrayList<Message>() : c.messages) {
                JSONObject o = STORE.messageJson(m);
                Store.put(o, "hidden_for", new JSONArray(m.hiddenFor));
                arr.put(o);
            }
            return arr.toString();
        }
    }

    /** JSON array text: every broadcast, newest first, in the reply shape (_id, uid, mtype, text, counters, url_r …). */
    public static String broadcasts() {
        synchronized (STORE) {
            JSONArray arr = new JSONArray();
            java.util.List<Broadcast> list = new java.util.ArrayList<>(STORE.broadcasts.values());
            for (int i = list.size() - 1; i >= 0; i--) {
                arr.put(STORE.broadcastJson(list.get(i)));
            }
            return arr.toString();
        }
    }

    /** JSON array text: the comments and likes (mtype "l") of a broadcast, oldest first; [] if it is gone. */
    public static String comments(int broadcastId) {
        synchronized (STORE) {
            Broadcast b = STORE.broadcasts.get(broadcastId);
            JSONArray arr = new JSONArray();
            for (Comment c : b == null ? new java.util.ArrayList<Comment>() : b.comments) {
                arr.put(STORE.commentJson(c));
            }
            return arr.toString();
        }
    }

    /** JSON array text: the notifications (others' comments and likes) a user has, newest first. */
    public static String notifications(int uid) {
        synchronized (STORE) {
            JSONArray arr = new JSONArray();
            for (int i = STORE.notifications.size() - 1; i >= 0; i--) {
                Notification n = STORE.notifications.get(i);
                if (n.target == uid) {
                    arr.put(STORE.notificationJson(n));
                }
            }
            return arr.toString();
        }
    }

    /** JSON array text: the groups uid is a member of: {gid, creator, avatar, name, virtual, members[]}. */
    public static String groups(int uid) {
        synchronized (STORE) {
            JSONArray arr = new JSONArray();
            for (Group g : STORE.groups.values()) {
                if (g.members.contains(uid)) {
                    arr.put(Store.groupItem(g));
                }
            }
            return arr.toString();
        }
    }

    /** The bytes stored for an uploaded picture/avatar URL handed out by the server, or null. */
    public static byte[] media(String url) {
        synchronized (STORE) {
            Store.Media m = STORE.media.get(mediaId(url));
            return m == null ? null : m.data;
        }
    }

    private static JSONObject parse(String json) {
        try {
            return new JSONObject(json);
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String mediaId(String url) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("/media/(m\\d+)").matcher(url == null ? "" : url);
        if (!m.find()) {
            throw new IllegalArgumentException("not a media URL of this server: " + url);
        }
        return m.group(1);
    }
}
