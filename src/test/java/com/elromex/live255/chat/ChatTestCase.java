package com.elromex.live255.chat;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.elromex.live255.R;
import com.elromex.live255.activity.ActivityInTab;
import com.elromex.live255.activity.ConversationActivity;
import com.elromex.live255.activity.MainTabActivity;
import com.elromex.live255.widget.ConversationListView;
import com.elromex.live255.fragment.InboxFragment;
import com.elromex.live255.testing.AppTestCase;

import static org.robolectric.Shadows.shadowOf;

/** Chat tests start from the main tabs as sign-in leaves them, on the inbox tab. */
public abstract class ChatTestCase extends AppTestCase {

    protected MainTabActivity tabs;
    protected ActivityInTab inboxTab;

    /** Signs in through the sign-in screen, then shows the main tabs with the inbox tab. */
    protected MainTabActivity signInToInbox(String identity, String password) {
        tabs = signInToTabs(identity, password);
        // Sign-in leaves the inbox tab current, so the current tab's activity is the inbox's. This
        // must run before any other tab is selected.
        inboxTab = (ActivityInTab) tabs.getCurrentActivity();
        return tabs;
    }

    protected InboxFragment inbox() {
        return (InboxFragment) inboxTab.getSupportFragmentManager().findFragmentById(R.id.layout_container_main);
    }

    /**
     * Builds a fresh row view from the adapter with no view to reuse, so it works for positions
     * that are not laid out on screen.
     */
    protected static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** Taps the inbox row at this position and opens the conversation it starts. */
    protected ConversationActivity openFromInbox(int position) {
        InboxFragment inbox = inbox();
        // The position also serves as the row id. The click records the started intent rather than
        // running it, so the conversation is launched here from that intent.
        inbox.getListView().performItemClick(row(inbox.getListView(), position), position, position);
        Intent intent = shadowOf(inboxTab).getNextStartedActivity();
        return launch(ConversationActivity.class, intent);
    }

    protected static ConversationListView messages(ConversationActivity conversation) {
        return (ConversationListView) conversation.findViewById(R.id.conversationListView);
    }

    /** The row view of a message (the list's position 0 is the pull-to-refresh header). */
    protected static View messageRow(ConversationActivity conversation, int index) {
        ConversationListView list = messages(conversation);
        // Message indexes skip the header rows, so index 0 is the oldest loaded message.
        return row(list, index + list.getHeaderViewsCount());
    }

    protected static int messageCount(ConversationActivity conversation) {
        ConversationListView list = messages(conversation);
        // Counts only message rows. For example, 12 adapter items with one header and one footer
        // give 10.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return (T) root;
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
