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

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import static com.elromex.live255.account.StartAndSignInTest.signInToMainTabs;
import static com.elromex.live255.testing.AppTestCase.launch;
import static com.elromex.live255.testing.AppTestCase.waitFor;
import static org.robolectric.Shadows.shadowOf;

/** Ways into a conversation the app itself takes, and the device's part in recording. */
final class ChatScreens {
    private ChatScreens() {
    }

    /**
     * As after a fresh install and start of the app process, which Robolectric does not give
     * between tests of one JVM: it ends every background looper when a test ends (the streaming
     * service's thread is a static singleton), and each test has new data directories while the
     * app keeps the first one's path (and the native libraries' one-time setup) in statics; a
     * download whose result was still queued on the old main looper never ends in its map.
     */
    static void newProcess() {
        ReflectionHelpers.setStaticField(com.elromex.libbridge.StreamServiceHandler.class, "sHandler", null);
        ReflectionHelpers.setStaticField(com.elromex.live255.service.NativeLibInitializer.class, "sInitialized", false);
        ReflectionHelpers.setStaticField(com.elromex.live255.utils.StorageUtils.class, "sRootDirectory", null);
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(
                com.elromex.live255.utils.M3u8DurationUtils.class, "sDownloadingUrlMap")).clear();
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(
                com.elromex.live255.utils.TimelineUtils.class, "sDownloadingUrlMap")).clear();
    }

    /** Signs in and opens a new conversation with one person, as a profile's "send message" does. */
    static ConversationActivity newConversationWith(String identity, String password, int otherUid) {
        signInToMainTabs(identity, password);
        PLTConversation conversation = new PLTConversation();
        ArrayList<Integer> ids = new ArrayList<Integer>();
        ids.add(otherUid);
        conversation.setParticipantIds(ConversationUtils.normalizeParticipants(ids));
        conversation.setOwner(PLTUser.getCurrentUser());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConversationActivity.class);
        intent.putExtra(ConversationActivity.EXTRA_CONVERSATION, conversation);
        return launch(ConversationActivity.class, intent);
    }

    /** Signs in, lets the inbox sync, and taps the conversation pid in the inbox list. */
    static ConversationActivity openFromInbox(String identity, String password, final int pid) {
        Intent mainIntent = signInToMainTabs(identity, password);
        MainTabActivity main = launch(MainTabActivity.class, mainIntent);
        final ListView[] inbox = new ListView[1];
        final int[] row = new int[] {-1};
        waitFor("conversation " + pid + " in the inbox", () -> {
            inbox[0] = (ListView) main.findViewById(android.R.id.list);
            if (inbox[0] == null) {
                return false;
            }
            for (int i = 0; i < inbox[0].getAdapter().getCount(); i++) {
                Object item = inbox[0].getAdapter().getItem(i);
                if (item instanceof PLTConversation && ((PLTConversation) item).getObjectId() == pid) {
                    row[0] = i;
                    return true;
                }
            }
            return false;
        });
        inbox[0].performItemClick(null, row[0], row[0]);
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (open != null && !ConversationActivity.class.getName().equals(open.getComponent().getClassName())) {
            open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        return launch(ConversationActivity.class, open);
    }

    /**
     * Like waitFor, but the clock runs too (50 ms a step): the streaming engine is polled on its
     * own thread every 50 ms of the device clock.
     */
    static void waitRunning(String what, java.util.concurrent.Callable<Boolean> condition) {
        waitFor(what, () -> {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            return condition.call();
        });
    }

    /** A private field of an app object (views built in code have no id). */
    static <T> T field(Object owner, String name) {
        return ReflectionHelpers.getField(owner, name);
    }

    static MessageSendView sendView(Activity chat) {
        return (MessageSendView) chat.findViewById(R.id.conversationMessageSendView);
    }

    static void touch(View v, int action) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, 10, 10, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** What a microphone would have written into the file the recorder was given. */
    static void deviceWrites(String file, int bytes) {
        try (FileOutputStream out = new FileOutputStream(file, true)) {
            out.write(new byte[bytes]);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
