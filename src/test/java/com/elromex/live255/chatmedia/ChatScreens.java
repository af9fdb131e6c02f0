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

import android.support.v4.content.LocalBroadcastManager;

import com.elromex.live255.activity.ActivityInTab;
import com.elromex.live255.fragment.InboxFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowTabHost;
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
    private ChatScreens() {
    }

    /**
     * As after a fresh install and start of the app process, which Robolectric does not give
     * between tests of one JVM: it ends every background looper when a test ends (the streaming
     * service's thread is a static singleton), and each test has new data directories while the
     * app keeps the first one's path (support-v4's LocalBroadcastManager the first application) (and the native libraries' one-time setup) in statics; a
     * download whose result was still queued on the old main looper never ends in its map.
     */
    static void newProcess() {
        ReflectionHelpers.setStaticField(com.elromex.libbridge.StreamServiceHandler.class, "sHandler", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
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
        return open(ConversationActivity.class, intent);
    }

    /** Controllers of the activities a test started through these helpers; closed after it. */
    static final List<ActivityController<?>> STARTED = new ArrayList<>();

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        STARTED.add(controller);
        return controller.setup().get();
    }

    /**
     * Signs in and shows the main tabs with the inbox tab, whose list the sync service fills.
     * Robolectric's TabHost neither runs a tab's activity nor puts the indicators in the
     * TabWidget: both are done here as the real TabHost does, with the intent MainTabActivity
     * gives its inbox tab.
     */
    static InboxFragment signInToInbox(String identity, String password) {
        Intent mainIntent = signInToMainTabs(identity, password);
        ActivityController<MainTabActivity> controller = Robolectric.buildActivity(MainTabActivity.class, mainIntent);
        STARTED.add(controller);
        MainTabActivity tabs = controller.get();
        ShadowActivityGroup group = Shadow.extract(tabs);
        group.setCurrentActivity(tabs);
        controller.create();
        ShadowTabHost host = Shadow.extract(tabs.getTabHost());
        for (String tag : new String[] {"inbox", "contact", "broadcast", "settings"}) {
            View indicator = shadowOf(host.getSpecByTag(tag)).getIndicatorAsView();
            tabs.getTabHost().removeView(indicator);
            tabs.getTabWidget().addView(indicator);
        }
        ActivityInTab inboxTab = open(ActivityInTab.class, shadowOf(host.getSpecByTag("inbox")).getContentAsIntent());
        group.setCurrentActivity(inboxTab);
        controller.start().postCreate(null).resume().visible();
        return (InboxFragment) inboxTab.getSupportFragmentManager().findFragmentById(R.id.layout_container_main);
    }

    /** Signs in, lets the inbox sync, and taps the conversation pid in the inbox list. */
    static ConversationActivity openFromInbox(String identity, String password, final int pid) {
        return openFromInbox(signInToInbox(identity, password), pid);
    }

    /** Taps the conversation pid in the inbox list once the sync has brought it. */
    static ConversationActivity openFromInbox(final InboxFragment inbox, final int pid) {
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
        list.performItemClick(list.getAdapter().getView(row[0], null, list), row[0], row[0]);
        return open(ConversationActivity.class, shadowOf(inbox.getActivity()).getNextStartedActivity());
    }

    static void closeAll() {
        for (int i = STARTED.size() - 1; i >= 0; i--) {
            try {
                STARTED.get(i).pause().stop().destroy();
            } catch (RuntimeException e) {
                // already finished by the app
            }
        }
        STARTED.clear();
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

    /** The nth (0-based) view of a type under root, depth first, or null. */
    static <T extends View> T find(View root, Class<T> type, int nth) {
        List<T> all = new ArrayList<>();
        collect(root, type, all);
        return nth < all.size() ? all.get(nth) : null;
    }

    private static <T extends View> void collect(View v, Class<T> type, List<T> into) {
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
        button.getChildAt(0).performClick();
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
