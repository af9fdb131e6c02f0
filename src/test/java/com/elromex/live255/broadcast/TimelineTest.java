/*
 * Checks the home timeline: which broadcasts appear, their newest-first order, paging, and the
 * header's notification button. The first test seeds more posts than one page holds, then
 * refreshes by dispatching a pull-down gesture and loads the next page by scrolling near the end.
 * The second test sends the local broadcast the sync service emits and checks that the header
 * shows the count and opens the notifications screen. pullDown builds the touch gesture from raw
 * MotionEvents.
 */
package com.elromex.live255.broadcast;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.elromex.live255.R;
import com.elromex.live255.activity.ActivityInTab;
import com.elromex.live255.activity.NotificationActivity;
import com.elromex.live255.testing.AppTestCase;
import com.elromex.stubserver.StubServer;

import org.junit.Test;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Home timeline: friends' and own broadcasts, pull to refresh, load more, header buttons. */
public class TimelineTest extends AppTestCase {

    @Test
    public void timelineShowsFriendsAndOwnNewestFirstRefreshesAndLoadsOlder() {
        StubServer.Account alice = StubServer.createUser("Alice", "alice@example.com", "secret1");
        StubServer.Account bob = StubServer.createUser("Bob", "bob@example.com", "secret2");
        StubServer.Account carol = StubServer.createUser("Carol", "carol@example.com", "secret3");
        StubServer.makeFriends(alice.uid, bob.uid);
        // Carol is no friend of Alice, so this post must never show on her timeline.
        StubServer.postText(carol.uid, "carol private", false);
        StubServer.postText(alice.uid, "alice own", false);
        // Twenty posts by Bob plus Alice's own make 21 visible broadcasts, one more than the first
        // page holds.
        for (int i = 1; i <= 20; i++) {
            StubServer.postText(bob.uid, "bob " + i, false);
        }

        final ListView list = BroadcastTestSupport.list(BroadcastTestSupport.openBroadcastTab("alice@example.com", "secret1"));
        // The first page stops at 20 rows, leaving the oldest visible post for later.
        waitFor("first page", () -> BroadcastTestSupport.texts(list).size() == 20);
        List<String> texts = BroadcastTestSupport.texts(list);
        assertEquals(Arrays.asList("bob 20", "bob 19"), texts.subList(0, 2));
        // Row 19 is the last on the page, so "alice own", posted earlier, is not loaded yet.
        assertEquals("bob 1", texts.get(19));

        // Pull down at the top and let go: the new broadcast comes in on top.
        StubServer.postText(bob.uid, "bob new", true);
        // Only the new post is added on top; the 20 rows already loaded stay.
        pullDown(list);
        waitFor("refresh", () -> BroadcastTestSupport.texts(list).size() == 21);
        assertEquals("bob new", BroadcastTestSupport.texts(list).get(0));

        // Scroll to the end: the older ones follow (own yes, a stranger's friends-only post no).
        list.setSelection(list.getCount() - 2);
        // Moving the selection near the end alone does not load; the clock must run so the list's
        // scroll handling can ask for the next page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // 22 rows are the 21 before plus Alice's own post; Carol's post stays out.
        waitFor("older page", () -> BroadcastTestSupport.texts(list).size() == 22);
        assertEquals("alice own", BroadcastTestSupport.texts(list).get(21));
    }

    @Test
    public void newMessagesButtonShowsSyncCountAndOpensNotifications() {
        StubServer.createUser("Alice", "alice@example.com", "secret1");
        ActivityInTab tab = BroadcastTestSupport.openBroadcastTab("alice@example.com", "secret1");
        View container = tab.findViewById(R.id.headerViewContainer);
        Button newMessages = (Button) tab.findViewById(R.id.newMessagesButton);
        // With no unread notifications the header is hidden.
        assertEquals(View.GONE, container.getVisibility());

        // What PLTSyncService sends when the server reports unread notifications.
        Bundle userInfo = new Bundle();
        // 3 unread notifications, 0 new timeline items: only the notification count should show.
        userInfo.putInt("unread", 3);
        userInfo.putInt("timeline", 0);
        Intent sync = new Intent("com.elromex.live255.sync.BROADCAST_UPDATED_NOTIFICATION");
        sync.putExtra("userInfo", userInfo);
        LocalBroadcastManager.getInstance(tab).sendBroadcast(sync);
        // LocalBroadcastManager delivers through a main-thread handler, so the looper must be
        // idled before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals("3 new notifications", newMessages.getText().toString());

        newMessages.performClick();
        // The tap both hides the header and starts NotificationActivity.
        assertEquals(View.GONE, container.getVisibility());
        assertEquals(NotificationActivity.class.getName(),
                shadowOf(tab).getNextStartedActivity().getComponent().getClassName());
    }

    /** A finger pulls the list down from its top well past the threshold and lets go. */
    static void pullDown(ListView list) {
        // All events share the down time t; each event's own time increases so the gesture runs
        // forward.
        long t = SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f;
        // Starts 10 pixels from the top, so the list is at its top when the pull begins.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        // Twelve moves, 50 pixels apart, from y 50 down to y 600.
        for (int y = 50; y <= 600; y += 50) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // Lets go at y 600, 700 ms after the touch began.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, x, 600, 0));
    }
}
