/*
 * Pins down how the native CacheStore behaves as the app's model classes use it. It covers media
 * publish data keyed by uuid, the inbox order of conversations, comment and notification paging,
 * and a closed store answering empty and dropping writes. Before each test a store is opened for
 * one fixed user in a fresh temporary folder. After each test NativeLibInitializer is terminated
 * and the store closed, so every test starts empty. The private helpers build JSON and save
 * through PLTConversation, PLTComment and PLTNotification, and the asserts read back through the
 * same classes.
 */
package com.elromex.live255.store;

import com.elromex.libbridge.CacheStore;
import com.elromex.libbridge.CacheStore.PublishData;
import com.elromex.live255.model.PLTComment;
import com.elromex.live255.model.PLTConversation;
import com.elromex.live255.model.PLTNotification;
import com.elromex.live255.model.PLTUser;
import com.elromex.live255.service.NativeLibInitializer;
import com.elromex.live255.testing.LiveTestRunner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules of the native store (libcachestore), as the app's classes use it. */
@RunWith(LiveTestRunner.class)
public class CacheStoreRulesTest {
    /**
     * The store's owner id; it also appears as a conversation participant.
     */
    private static final int USER = 4242;

    /**
     * Each test gets its own empty folder as the store root, which JUnit deletes afterwards.
     */
    @Rule
    public TemporaryFolder root = new TemporaryFolder();

    @Before
    public void openStore() {
        // as NativeLibInitializer opens it for the signed-in user
        assertTrue(CacheStore.openStore(USER, root.getRoot().getPath()));
    }

    @After
    public void closeStore() {
        NativeLibInitializer.terminate();   // as MainTabActivity.onDestroy; the next start opens again
        CacheStore.closeStore();
    }

    @Test
    public void publishDataIsKeptByUuidUpdatedWithItsPublishIdAndPrunedByTheTaskFilter() {
        // CameraFragment (broadcast video, no location), ConversationActivity (chat small video)
        CacheStore.appendMediaPublishData(new PublishData("uuid-a", true, "Sunset", 2012, 2012, 90), 0);
        // The second argument is the media type that lookupMediaType returns, so uuid-b answers 3.
        CacheStore.appendMediaPublishData(new PublishData("uuid-b", false, "", 2012, 2012, 270), 3);
        CacheStore.appendMediaPublishData(new PublishData("uuid-c", false, "", 2012, 2012, 0), 4);
        // Sets publishId 55 on uuid-a's data; the other fields keep what the append stored.
        CacheStore.updatePublishIdForPublishData("uuid-a", 55);   // after the publish reply

        PublishData a = new PublishData();
        assertTrue(CacheStore.getMediaPublishData("uuid-a", a));
        // describe prints uuid, publish id, public flag, title, the two coordinates as doubles and
        // the rotation. Here the 55 comes from the update above.
        assertEquals("uuid-a 55 true Sunset 2012.0 2012.0 90", describe(a));
        assertEquals(3, CacheStore.lookupMediaType("uuid-b"));
        // On a miss, getMediaPublishData returns false and leaves the passed object as built. Its
        // publishId stays 0, because the constructor takes none.
        PublishData unknown = new PublishData("untouched", false, null, 1, 2, 3);
        assertFalse(CacheStore.getMediaPublishData("uuid-x", unknown));
        assertEquals("untouched 0 false null 1.0 2.0 3", describe(unknown));
        // An unknown uuid answers -1, while a known one answers its stored type, which can be 0.
        assertEquals(-1, CacheStore.lookupMediaType("uuid-x"));

        // StreamServiceHandler.removeUnusedMediaFiles: keep the uuids of the queued tasks only
        CacheStore.removeMediaPublishDataWithFilter(new String[] { "uuid-a", null });
        assertEquals(0, CacheStore.lookupMediaType("uuid-a"));
        assertEquals(-1, CacheStore.lookupMediaType("uuid-b"));
        assertEquals(-1, CacheStore.lookupMediaType("uuid-c"));
        // A null filter keeps nothing, so uuid-a is gone too.
        CacheStore.removeMediaPublishDataWithFilter(null);   // no task left
        assertFalse(CacheStore.getMediaPublishData("uuid-a", new PublishData()));
    }

    @Test
    public void inboxListsPinnedConversationsFirstThenTheLastModifiedAndKeepsThePinAcrossSync() throws Exception {
        // Last-message times are 11:100, 12:300, 13:200 and 14:50.
        syncConversation(11, 100);
        syncConversation(12, 300);
        syncConversation(13, 200);
        syncConversation(14, 50);
        pin(11, 1000);   // ManagerConversationParticipantActivity: priority = the time it was pinned
        // Pins are 11 at 1000 and 14 at 2000.
        pin(14, 2000);
        syncConversation(11, 400);   // a new message: PLTSyncService re-applies the server's JSON

        // Pinned conversations come first by higher priority (14 at 2000, then 11 at 1000).
        // Unpinned ones follow by newer modified time (12 at 300, then 13 at 200), so 14 leads
        // despite its time of 50.
        assertEquals("[14, 11, 12, 13]", ids(PLTConversation.readFromCache()));
        PLTConversation.findConversation(12).remove();   // InboxFragment: delete a conversation
        assertEquals("[14, 11, 13]", ids(PLTConversation.readFromCache()));
        PLTConversation pinned = PLTConversation.findConversation(11);
        // The re-sync did not clear the pin, since the sync JSON carries no priority.
        assertEquals(1000, pinned.getPriority());
        assertEquals("[" + USER + ", 7]", pinned.getParticipantIds().toString());
        // Each sync adds its JSON "unread" of 1; conversation 11 was synced twice, so the count is
        // 2.
        assertEquals(2, pinned.getUnreadCount());   // unread adds up from every sync
    }

    @Test
    public void commentsComeNewestFirstUpToTheLimitAndNotificationsPageToOlderTimes() throws Exception {
        for (int seq = 1; seq <= 4; seq++) {
            // Comments 1 to 4 go on broadcast 21, and one more goes on broadcast 22.
            saveComment(21, seq);   // BroadcastDetailActivity saves every comment it loads
        }
        saveComment(22, 5);
        List<String> comments = new ArrayList<>();
        for (PLTComment c : PLTComment.readFromCache(21, 3)) {
            comments.add(c.getSequenceNumber() + ":" + c.getContent());
        }
        // Only broadcast 21's comments are read, newest sequence first and cut at the limit of 3,
        // so comment 1 and broadcast 22's comment are left out.
        assertEquals("[4:comment 4, 3:comment 3, 2:comment 2]", comments.toString());

        for (long ts : new long[] { 1000, 3000, 2000, 3000 }) {
            // The times 1000, 3000, 2000 and 3000 are stored, and the second 3000 does not make
            // another entry.
            saveNotification(ts);   // NotificationActivity saves all it loads; a repeat is kept once
        }
        // A first argument of 0 reads from the newest with no upper bound, so a limit of 2 gives
        // 3000 and 2000.
        assertEquals("[3000, 2000]", times(PLTNotification.readFromCache(0, 2)));   // first page
        // Given 2000, only times strictly below it come back, so 2000 itself is not repeated on
        // the next page.
        assertEquals("[1000]", times(PLTNotification.readFromCache(2000, 5)));     // strictly older
    }

    @Test
    public void aClosedStoreAnswersEmptyAndKeepsNothing() throws Exception {
        CacheStore.appendMediaPublishData(new PublishData("uuid-kept", false, "", 2012, 2012, 0), 1);
        syncConversation(31, 100);
        // From here on, reads must answer empty or absent and writes must not persist.
        CacheStore.closeStore();   // as before OpenStore or after MainTabActivity.onDestroy

        assertEquals(-1, CacheStore.lookupMediaType("uuid-kept"));
        assertFalse(CacheStore.getMediaPublishData("uuid-kept", new PublishData()));
        assertNull(PLTConversation.findConversation(31));
        assertNull(PLTUser.findUser(7));
        assertTrue(PLTConversation.readFromCache().isEmpty());
        assertTrue(PLTComment.readFromCache(21, 100).isEmpty());
        assertTrue(PLTNotification.readFromCache(0, 5).isEmpty());
        CacheStore.appendMediaPublishData(new PublishData("uuid-lost", false, "", 2012, 2012, 0), 1);
        // Both of these writes go to the closed store and must be lost after reopening.
        syncConversation(32, 200);

        // Reopening the same user and folder brings back what was written before the close, and
        // nothing written while closed.
        assertTrue(CacheStore.openStore(USER, root.getRoot().getPath()));
        assertEquals(1, CacheStore.lookupMediaType("uuid-kept"));
        assertEquals(-1, CacheStore.lookupMediaType("uuid-lost"));
        assertEquals("[31]", ids(PLTConversation.readFromCache()));
    }

    /** What PLTSyncService does with a conversation of the sync reply whose last message is at ts. */
    private static void syncConversation(int id, long ts) throws Exception {
        // The JSON carries participants USER and 7 and an unread count of 1. Its own "ts" of 10 is
        // overridden below by setModifiedAt, so the ts argument decides the inbox order.
        JSONObject json = new JSONObject().put("_id", id).put("uid", 7).put("name", "Owner")
                .put("party", new JSONArray().put(USER).put(7)).put("ts", 10)
                .put("public", "p").put("unread", 1).put("total", 1).put("title", "t" + id);
        // Reusing the stored conversation when there is one keeps fields the JSON lacks, such as
        // the pin priority.
        PLTConversation conversation = PLTConversation.findConversation(id);
        if (conversation == null) {
            conversation = new PLTConversation();
        }
        conversation.setValuesFromJson(json);
        // ts is in seconds and Date takes milliseconds, so 100 becomes 100,000 ms.
        conversation.setModifiedAt(new Date(ts * 1000));
        conversation.save();
    }

    private static void pin(int id, long priority) {
        PLTConversation conversation = PLTConversation.findConversation(id);
        conversation.setPriority(priority);
        conversation.save();
    }

    private static void saveComment(int broadcast, int seq) throws Exception {
        PLTComment comment = new PLTComment();
        // Each comment's ts is 1000 plus its sequence, so sequence and time order agree.
        comment.setValuesFromJson(new JSONObject().put("mid", seq).put("mtype", "t")
                .put("text", "comment " + seq).put("uid", 7).put("url_r", "").put("pid", broadcast)
                .put("ts", 1000 + seq));
        comment.save();
    }

    private static void saveNotification(long ts) throws Exception {
        PLTNotification notification = new PLTNotification();
        notification.setValuesFromJson(new JSONObject().put("uid", 7).put("m_mtype", "t")
                .put("m_text", "hi").put("p_url_r", "").put("pid", 21).put("ts", ts));
        notification.save();
    }

    private static String ids(List<PLTConversation> conversations) {
        List<Integer> ids = new ArrayList<>();
        for (PLTConversation c : conversations) {
            ids.add(c.getObjectId());
        }
        return ids.toString();
    }

    private static String times(List<PLTNotification> notifications) {
        List<Long> times = new ArrayList<>();
        for (PLTNotification n : notifications) {
            // Turns the creation time back into seconds, so the list can be compared with the ts
            // values saved.
            times.add(n.getCreatedAt().getTime() / 1000);
        }
        return times.toString();
    }

    private static String describe(PublishData d) {
        return d.getUuid() + " " + d.getPublishId() + " " + d.getIsPublic() + " " + d.getTitle() + " "
                + d.getLongitude() + " " + d.getLatitude() + " " + d.getRotateDegree();
    }
}
