package com.elromex.live255.chatmedia;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.elromex.live255.R;
import com.elromex.live255.activity.ConversationActivity;
import com.elromex.live255.activity.MainTabActivity;
import com.elromex.live255.model.PLTConversation;
import com.elromex.live255.model.PLTUser;
import com.elromex.live255.utils.ConversationUtils;
import com.elromex.live255.widget.MessageSendView;


import com.elromex.live255.activity.ActivityInTab;
import com.elromex.live255.fragment.InboxFragment;
import com.elromex.live255.testing.AppTestCase;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static com.elromex.live255.account.StartAndSignInTest.signInToMainTabs;
import static com.elromex.live255.testing.AppTestCase.waitFor;
import static org.robolectric.Shadows.shadowOf;

/** Ways into a conversation the app itself takes, and the device's part in recording. */
final class ChatScreens {
    /**
     * Holds static helpers only.
     */
    private ChatScreens() {
    }

    /** Signs in and opens a new conversation with one person, as a profile's "send message" does. */
    static ConversationActivity newConversationWith(String identity, String password, int otherUid) {
        signInToMainTabs(identity, password);
        PLTConversation conversation = new PLTConversation();
        ArrayList<Integer> ids = new ArrayList<Integer>();
        ids.add(otherUid);
        // Only the other person's uid goes in; normalizeParticipants shapes the list before it is
        // set.
        conversation.setParticipantIds(ConversationUtils.normalizeParticipants(ids));
        // Must follow sign-in, which provides the current user.
        conversation.setOwner(PLTUser.getCurrentUser());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConversationActivity.class);
        intent.putExtra(ConversationActivity.EXTRA_CONVERSATION, conversation);
        return open(ConversationActivity.class, intent);
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        return AppTestCase.launch(type, intent);
    }

    /** Signs in and shows the main tabs with the inbox tab, whose list the sync service fills. */
    static InboxFragment signInToInbox(String identity, String password) {
        MainTabActivity tabs = AppTestCase.signInToTabs(identity, password);
        ActivityInTab inboxTab = (ActivityInTab) tabs.getCurrentActivity();
        return (InboxFragment) inboxTab.getSupportFragmentManager().findFragmentById(R.id.layout_container_main);
    }

    /** Signs in, lets the inbox sync, and taps the conversation pid in the inbox list. */
    static ConversationActivity openFromInbox(String identity, String password, final int pid) {
        return openFromInbox(signInToInbox(identity, password), pid);
    }

    /** Taps the conversation pid in the inbox list once the sync has brought it. */
    static ConversationActivity openFromInbox(final InboxFragment inbox, final int pid) {
        // A one-element array lets the lambda hand the found row index out.
        final int[] row = new int[] {-1};
        waitFor("conversation " + pid + " in the inbox", () -> {
            ListView list = inbox.getListView();
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                Object item = list.getAdapter().getItem(i);
                if (item instanceof PLTConversation && ((PLTConversation) item).getObjectId() == pid) {
                    row[0] = i;
                    return true;
                }
            }
            return false;
        });
        ListView list = inbox.getListView();
        // A null convertView makes the adapter build a fresh row, so the tap works even if the row
        // is not laid out.
        list.performItemClick(list.getAdapter().getView(row[0], null, list), row[0], row[0]);
        // This consumes the intent the tap started.
        return open(ConversationActivity.class, shadowOf(inbox.getActivity()).getNextStartedActivity());
    }

    /**
     * Like waitFor, but the clock runs too (50 ms a step): the streaming engine is polled on its
     * own thread every 50 ms of the device clock.
     */
    static void waitRunning(String what, java.util.concurrent.Callable<Boolean> condition) {
        waitFor(what, () -> {
            // Each poll moves the main looper clock on by 50 ms, so 20 polls give 1 s of device
            // time.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            return condition.call();
        });
    }

    /** A private field of an app object (views built in code have no id). */
    static <T> T field(Object owner, String name) {
        return ReflectionHelpers.getField(owner, name);
    }

    /** The nth (0-based) view of a type under root, depth first, or null. */
    static <T extends View> T find(View root, Class<T> type, int nth) {
        List<T> all = new ArrayList<>();
        collect(root, type, all);
        // Gives null when there are fewer than nth + 1 matches.
        return nth < all.size() ? all.get(nth) : null;
    }

    private static <T extends View> void collect(View v, Class<T> type, List<T> into) {
        // The root itself counts, and a parent is added before its children.
        if (type.isInstance(v)) {
            into.add(type.cast(v));
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                collect(((android.view.ViewGroup) v).getChildAt(i), type, into);
            }
        }
    }

    /** Taps an action-bar button (its click listener sits on the inner Button). */
    static void press(com.elromex.live255.widget.TextImageButton button) {
        // Clicking the outer button would miss the listener.
        button.getChildAt(0).performClick();
    }

    static MessageSendView sendView(Activity chat) {
        return (MessageSendView) chat.findViewById(R.id.conversationMessageSendView);
    }

    static void touch(View v, int action) {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event at (10, 10) in the view's own coordinates, with no meta state;
        // down time and event time are both now.
        MotionEvent e = MotionEvent.obtain(now, now, action, 10, 10, 0);
        v.dispatchTouchEvent(e);
        // The event goes back to the pool and must not be used after this.
        e.recycle();
    }

    /** What a microphone would have written into the file the recorder was given. */
    static void deviceWrites(String file, int bytes) {
        // Append mode makes repeated calls add up: two calls of 100 bytes leave 200 zero bytes.
        try (FileOutputStream out = new FileOutputStream(file, true)) {
            out.write(new byte[bytes]);
        } catch (IOException e) {
            // An IOException becomes a test failure instead of a checked exception.
            throw new AssertionError(e);
        }
    }
}
