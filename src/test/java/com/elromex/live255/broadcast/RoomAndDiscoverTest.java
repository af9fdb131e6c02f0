/*
 * Tests two screens reached from the broadcast tab, all against the stub server. The first test
 * opens a user's own room from a timeline row's avatar and checks the room survives recreation.
 * The second test opens discover from the action bar and compares its new and hot tabs. The
 * helpers dig the shown list's fragment out of each screen so the tests can read rows and check
 * that closing or replacing a screen ends its voice player.
 */
package com.elromex.live255.broadcast;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.elromex.live255.R;
import com.elromex.live255.activity.ActivityInTab;
import com.elromex.live255.activity.BroadcastActivity;
import com.elromex.live255.activity.DiscoverActivity;
import com.elromex.live255.testing.AppTestCase;
import com.elromex.stubserver.StubServer;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A user's room opened from a timeline row's avatar; discover new and hot. */
public class RoomAndDiscoverTest extends AppTestCase {

    /**
     * Alice and Bob are friends, so Bob's public post joins Alice's timeline alongside both of
     * hers, giving three rows.
     */
    @Test
    public void ownRowAvatarOpensOwnRoomWithOnlyOwnBroadcasts() {
        StubServer.Account alice = StubServer.createUser("Alice", "alice@example.com", "secret1");
        StubServer.Account bob = StubServer.createUser("Bob", "bob@example.com", "secret2");
        StubServer.makeFriends(alice.uid, bob.uid);
        StubServer.postText(alice.uid, "alice private", false);
        StubServer.postText(alice.uid, "alice public", true);
        StubServer.postText(bob.uid, "bob post", true);
        ActivityInTab tab = BroadcastTestSupport.openBroadcastTab("alice@example.com", "secret1");
        final ListView timeline = BroadcastTestSupport.list(tab);
        // waitFor polls until the asynchronous timeline load has produced all three rows; reading
        // rows earlier would see an empty list.
        waitFor("timeline", () -> BroadcastTestSupport.rows(timeline).size() == 3);

        // Row index 1 is taken to be one of Alice's own rows; the room below must then list only
        // her two broadcasts, private included.
        BroadcastTestSupport.rows(timeline).get(1).findViewById(R.id.avatarView).performClick();
        Intent open = shadowOf(tab).getNextStartedActivity();
        // build(...).setup() keeps the controller, which the recreate step below needs; launch
        // would hand back only the activity.
        ActivityController<BroadcastActivity> controller = build(BroadcastActivity.class, open).setup();
        BroadcastActivity room = controller.get();
        final ListView list = BroadcastTestSupport.list(room);
        waitFor("room", () -> BroadcastTestSupport.rows(list).size() == 2);
        assertEquals(Arrays.asList("alice public", "alice private"), BroadcastTestSupport.texts(list));
        // An own room is titled "Me" rather than the user's name; the check is repeated after
        // recreation below.
        assertEquals("Me", ((android.widget.TextView) room.findViewById(R.id.action_bar_textview_title)).getText().toString());

        // Turning the screen keeps it the own room: its title and the inbox button. The list it
        // replaced let go of its voice player.
        MediaPlayer voice = voicePlayer(room);
        // recreate() runs a configuration-change cycle, so the old activity and fragment are torn
        // down and a new instance is returned.
        room = controller.recreate().get();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(voice).getState());
        assertEquals("Me", ((android.widget.TextView) room.findViewById(R.id.action_bar_textview_title)).getText().toString());
        // Exactly one child in the right-hand action bar container, the inbox button, marks the
        // recreated screen as the own room.
        assertEquals(1, ((ViewGroup) room.findViewById(R.id.action_bar_right_button_container)).getChildCount());
    }

    /**
     * Alice posts nothing; Bob and Carol supply two public posts and one non-public post, which
     * discover must leave out.
     */
    @Test
    public void discoverShowsPublicBroadcastsNewestFirstAndHotAsServerSorts() {
        StubServer.createUser("Alice", "alice@example.com", "secret1");
        StubServer.Account bob = StubServer.createUser("Bob", "bob@example.com", "secret2");
        StubServer.Account carol = StubServer.createUser("Carol", "carol@example.com", "secret3");
        int popular = StubServer.postText(bob.uid, "popular", true);
        StubServer.postText(carol.uid, "quiet", true);
        StubServer.postText(carol.uid, "friends only", false);
        // Carol's published event names Bob's popular post by its pid; the hot tab later expects
        // that post first.
        StubServer.publish(carol.uid, "{\"ptype\":\"b\",\"mtype\":\"l\",\"pid\":" + popular + "}", null);

        ActivityInTab tab = BroadcastTestSupport.openBroadcastTab("alice@example.com", "secret1");
        ((ViewGroup) tab.findViewById(R.id.action_bar_left_button_container)).getChildAt(0).performClick();
        DiscoverActivity discover = launch(DiscoverActivity.class, shadowOf(tab).getNextStartedActivity());
        final ListView fresh = discoverList(discover);
        waitFor("new", () -> BroadcastTestSupport.rows(fresh).size() == 2);
        // New lists public posts newest first: quiet was posted after popular, and friends only is
        // absent.
        assertEquals(Arrays.asList("quiet", "popular"), BroadcastTestSupport.texts(fresh));

        // Posted after new has loaded but before hot is shown, so only the hot tab's fetch can
        // include it.
        StubServer.postText(bob.uid, "newer quiet", true);
        // Tab 1 is hot; the list must be looked up again because discoverList reads whichever tab
        // activity is current.
        discover.getTabHost().setCurrentTab(1);
        final ListView hot = discoverList(discover);
        waitFor("hot", () -> BroadcastTestSupport.rows(hot).size() == 3);
        // Hot keeps the stub server's order, so popular leads even though newer quiet was posted
        // later.
        assertEquals(Arrays.asList("popular", "newer quiet", "quiet"), BroadcastTestSupport.texts(hot));

        // Closing discover lets go of the shown list's voice player.
        MediaPlayer voice = voicePlayer((FragmentActivity) discover.getCurrentActivity());
        closeActivities();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(voice).getState());
    }

    /** The voice player of the broadcast list a screen shows. */
    private static MediaPlayer voicePlayer(FragmentActivity screen) {
        // Walks private fields fragment, mAdapter, mAudioViewPlayer and player by name; renaming
        // any of them fails the test only at run time.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(ReflectionHelpers.getField(
                screen.getSupportFragmentManager().findFragmentById(R.id.layout_container_main), "mAdapter"), "mAudioViewPlayer"), "player");
    }

    /**
     * Discover hosts tabs; the current tab's activity is a FragmentActivity whose main container
     * holds a ListFragment, and its ListView is returned.
     */
    private static ListView discoverList(DiscoverActivity discover) {
        FragmentActivity tab = (FragmentActivity) discover.getCurrentActivity();
        return ((ListFragment) tab.getSupportFragmentManager().findFragmentById(R.id.layout_container_main)).getListView();
    }
}
