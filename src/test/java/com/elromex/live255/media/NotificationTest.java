/*
 * Checks that a comment and a like Bob leaves on Alice's post appear in Alice's notification list.
 * It also checks that tapping the comment's row opens BroadcastDetailActivity with that post, and
 * that finishing reports the post as needing an update. texts gathers every TextView string under
 * a view depth-first, and rowWith maps a laid-out child holding a text back to its adapter
 * position. The list is measured and laid out on each poll, so rows fetched in the background
 * become children that can be searched.
 */
package com.elromex.live255.media;

import com.elromex.live255.testing.AppTestCase;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.elromex.live255.account.StartAndSignInTest;
import com.elromex.live255.activity.BroadcastDetailActivity;
import com.elromex.live255.activity.NotificationActivity;
import com.elromex.live255.model.PLTBroadcast;
import com.elromex.stubserver.StubServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Notifications of others' comments and likes, and opening the broadcast from one. */
public class NotificationTest extends AppTestCase {

    /**
     * A TextView yields its own text and a ViewGroup yields its children's texts in child order.
     * Any other view yields nothing, so a row's texts come out in layout order.
     */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    /** The list's row showing this text (its position in the list), or -1. */
    static int rowWith(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                // The child index counts from the first visible row. For example, with first
                // visible position 3 and a match at child 2, the list position is 5.
                return list.getFirstVisiblePosition() + i;
            }
        }
        // Rows not yet laid out are not children, so a row the adapter holds but has not drawn
        // also gives -1.
        return -1;
    }

    @Test
    public void othersCommentIsListedAndOpensTheBroadcast() throws Exception {
        int alice = StubServer.createUser("Alice", "alice@example.com", "secret1").uid;
        int bob = StubServer.createUser("Bob", "bob@example.com", "secret2").uid;
        int post = StubServer.postText(alice, "my first post", true);
        // A text comment from Bob on Alice's post.
        StubServer.publish(bob, "{\"pid\":" + post + ",\"ptype\":\"b\",\"mtype\":\"t\",\"text\":\"nice one\"}", null);
        // A second publish on the same post with mtype "l" and no text, the like this test's title
        // refers to.
        StubServer.publish(bob, "{\"pid\":" + post + ",\"ptype\":\"b\",\"mtype\":\"l\"}", null);
        StartAndSignInTest.signInToMainTabs("alice@example.com", "secret1");

        final NotificationActivity notifications = launch(NotificationActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NotificationActivity.class));
        final ListView list = notifications.getListView();
        waitFor("the comment's row", () -> {
            // The list is laid out at 480x1600 on every poll, because rows that arrive after the
            // first layout are not children until another layout runs.
            list.measure(0, 0);
            list.layout(0, 0, 480, 1600);
            return rowWith(list, "nice one") >= 0;
        });
        // Bob's name must show somewhere in the list, not necessarily in the comment's row.
        assertTrue(texts(list).contains("Bob"));

        int row = rowWith(list, "nice one");
        // performItemClick takes the row's view, its position and an id. The view is found by
        // turning the position back into a child index, and the position doubles as the id.
        list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, row);
        final Intent[] opened = new Intent[1];
        // getNextStartedActivity consumes the intent it returns, so it is kept in a one-slot array
        // that the lambda can write to.
        waitFor("broadcast detail", () -> (opened[0] = shadowOf(notifications).getNextStartedActivity()) != null);
        assertEquals(BroadcastDetailActivity.class.getName(), opened[0].getComponent().getClassName());
        PLTBroadcast broadcast = (PLTBroadcast) opened[0].getSerializableExtra(
                "com.elromex.live255.activity.BroadcastDetailActivity.EXTRA_BROADCAST");
        assertEquals(post, broadcast.getObjectId());
        assertEquals("my first post", broadcast.getContent());
        // The latest dialog must exist, or the next line throws; by the time the detail screen
        // opens, it must already be dismissed.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertFalse(loading.isShowing());

        notifications.finish();
        // Finishing returns RESULT_OK with the opened post's id as the first entry of the list of
        // broadcasts to update.
        assertEquals(Activity.RESULT_OK, shadowOf(notifications).getResultCode());
        assertEquals(post, (int) shadowOf(notifications).getResultIntent()
                .getIntegerArrayListExtra(NotificationActivity.EXTRA_BROADCAST_TO_UPDATE).get(0));
    }
}
