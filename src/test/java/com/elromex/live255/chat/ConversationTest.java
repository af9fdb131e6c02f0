/*
 * Runs the conversation screen end to end against the stub server. Each test creates accounts and
 * messages on the server, signs in, and waits for the inbox pull to show the conversation row. It
 * then opens that row through ChatTestCase's helpers. Assertions check both what the server holds,
 * parsed from StubServer.messages as JSON, and which rows the conversation list shows. The paging
 * tests rely on the newest page loading first and an older page coming with each
 * readOldMessageFromCache call; the main looper's clock is advanced so those delayed loads run.
 */
package com.elromex.live255.chat;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.elromex.live255.R;
import com.elromex.live255.activity.ConversationActivity;
import com.elromex.live255.emoji.EmojiParser;
import com.elromex.live255.model.PLTMessage;
import com.elromex.live255.widget.MessageSendView;
import com.elromex.stubserver.StubServer;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Read a conversation and page back, send text with an emoji, delete or copy a message. */
public class ConversationTest extends ChatTestCase {

    @Test
    public void sendTextWithEmojiShowsPictureAndServerHoldsIt() throws Exception {
        StubServer.Account alice = StubServer.createUser("Alice", "alice@example.com", "secret1");
        StubServer.Account bob = StubServer.createUser("Bob", "bob@example.com", "secret2");
        StubServer.makeFriends(alice.uid, bob.uid);
        // pid is the conversation id the server returns for the first message; the test later
        // reads the held messages back through it.
        int pid = StubServer.sendText(bob.uid, alice.uid, "hi alice");
        signInToInbox("alice@example.com", "secret1");
        waitFor("conversation row", () -> inbox().getListAdapter().getCount() == 1);
        ConversationActivity conversation = openFromInbox(0);

        MessageSendView sendView = (MessageSendView) conversation.findViewById(R.id.conversationMessageSendView);
        EditText field = find(sendView, EditText.class);
        field.setText("Wifi: Lakehouse_5G / pw brightfox, see you ");
        // the emoji button sits right after the text field
        ViewGroup bar = (ViewGroup) field.getParent();
        // The click goes to whichever child follows the field in its parent, so the test depends
        // on the bar keeping that child order.
        bar.getChildAt(bar.indexOfChild(field) + 1).performClick();
        // Robolectric's main looper runs a delayed post only once its clock is advanced, so
        // without this idle the panel never opens and the next wait times out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // the panel opens 300 ms later
        waitFor("emoji page", () -> find(sendView.findViewById(R.id.emojiViewPager), GridView.class) != null);
        GridView page = find(sendView.findViewById(R.id.emojiViewPager), GridView.class);
        // Item 0 of the first grid page is the first emoji of the "people" category; the next
        // statement derives the expected text from that same entry.
        page.performItemClick(null, 0, 0);
        // The expected character is built through the app's own parser, so the assertion follows
        // whatever conversion the parser applies.
        String emoji = EmojiParser.getInstance(conversation).convertUnicode(
                EmojiParser.getInstance(conversation).getEmoMap().get("people").get(0));
        assertEquals("Wifi: Lakehouse_5G / pw brightfox, see you " + emoji, field.getText().toString());
        find(sendView, Button.class).performClick();

        // A substring check on the raw JSON is used only as the wait condition; the exact text is
        // checked after parsing.
        waitFor("server holds the message", () -> StubServer.messages(pid).contains("see you"));
        JSONArray held = new JSONArray(StubServer.messages(pid));
        // The server appends in send order, so the last element of the held array is the message
        // just sent.
        assertEquals("Wifi: Lakehouse_5G / pw brightfox, see you " + emoji, held.getJSONObject(held.length() - 1).getString("text"));
        // getChildAt reads the laid-out child views, not the adapter, so this checks the row as it
        // is actually drawn.
        View sent = messages(conversation).getChildAt(messages(conversation).getChildCount() - 1); // as shown
        TextView content = (TextView) sent.findViewById(R.id.conversationTextMessageContent);
        assertEquals("Wifi: Lakehouse_5G / pw brightfox, see you " + emoji, content.getText().toString());
        // More than one line means the long text wrapped instead of being cut to a single line.
        assertTrue(content.getLineCount() > 1);
        assertShownWhole(content);
        // Exactly one ImageSpan means the emoji is drawn as a picture and the rest stays plain
        // text.
        assertEquals(1, ((Spanned) content.getText()).getSpans(0, content.length(), ImageSpan.class).length);
        // The right-aligned row id marks a message sent by the signed-in account.
        assertEquals(R.id.conversation_textmessage_rightalign_id, sent.getId());

        // The pull that brings Bob's answer would also bring the sent message back.
        StubServer.sendText(bob.uid, alice.uid, "Ferry leaves at 9:40");
        // The wait ends once the pulled answer is shown; by then the same pull has also returned
        // the sent message from the server.
        waitFor("answer shows", () -> shownTexts(conversation).contains("Ferry leaves at 9:40"));
        List<String> shown = shownTexts(conversation);
        // A frequency of one for each text means the pulled copy did not add a second row next to
        // the locally shown one.
        assertEquals(1, Collections.frequency(shown, "Wifi: Lakehouse_5G / pw brightfox, see you " + emoji));
        assertEquals(1, Collections.frequency(shown, "Ferry leaves at 9:40"));
    }

    /** Newest messages from the store, older pages from the store, then from the server. */
    @Test
    public void readConversationAndPageBackToTheFirstMessage() {
        // With 25 messages, the first page holds 10, so rows 0 to 9 are messages 16 to 25.
        ConversationActivity conversation = openBobsMessages(25);
        assertEquals(10, messageCount(conversation));
        assertEquals("message 25", text(messageRow(conversation, 9)));
        // The left-aligned id marks a message from the other party.
        assertEquals(R.id.conversation_textmessage_leftalign_id, messageRow(conversation, 9).getId());

        // The pull only brought the newest 20: the next 10 come from the store ...
        messages(conversation).readOldMessageFromCache();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The second page adds 10 rows: 20 rows ending at message 25 start at message 6.
        assertEquals(20, messageCount(conversation));
        assertEquals("message 6", text(messageRow(conversation, 0)));
        // ... and the oldest 5 from the server.
        messages(conversation).readOldMessageFromCache();
        // The server fetch finishes asynchronously, so the clock is advanced on every poll until
        // rows for messages 1 to 25 are present.
        waitFor("older page", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            return messageCount(conversation) == 25;
        });
        assertEquals("message 1", text(messageRow(conversation, 0)));
    }

    /** Delete a message (server and store), copy a message's text. */
    @Test
    public void copyThenDeleteAMessage() throws Exception {
        StubServer.Account alice = StubServer.createUser("Alice", "alice@example.com", "secret1");
        StubServer.Account bob = StubServer.createUser("Bob", "bob@example.com", "secret2");
        StubServer.makeFriends(alice.uid, bob.uid);
        // Both sends go into the same conversation, so pid also covers "second".
        int pid = StubServer.sendText(bob.uid, alice.uid, "first");
        StubServer.sendText(bob.uid, alice.uid, "second");
        signInToInbox("alice@example.com", "secret1");
        waitFor("conversation row", () -> inbox().getListAdapter().getCount() == 1);
        ConversationActivity conversation = openFromInbox(0);

        // Rows run oldest first, so index 1 is "second".
        longPressMessage(conversation, 1);
        clickMenuItem(conversation.getString(R.string.message_copy));
        ClipboardManager clipboard = (ClipboardManager) conversation.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("second", clipboard.getText().toString());

        longPressMessage(conversation, 1);
        clickMenuItem(conversation.getString(R.string.message_delete));
        // Waiting is needed because the row disappears only after the delete completes.
        waitFor("row removed", () -> messageCount(conversation) == 1);
        JSONArray held = new JSONArray(StubServer.messages(pid));
        // Element 1 is "second"; the server keeps the message but lists only the signed-in
        // account's uid in hidden_for.
        assertEquals("[" + alice.uid + "]", held.getJSONObject(1).getJSONArray("hidden_for").toString());
        // The store returns messages newest first, so element 0 is "second".
        assertTrue(PLTMessage.readFromCache(pid, 10).get(0).isDeleted()); // newest first
    }

    /** Older messages that load while the menu is open leave delete on the pressed message. */
    @Test
    public void deleteAfterOlderMessagesLoadedRemovesThePressedMessage() {
        // 15 messages with a first page of 10 put messages 6 to 15 in rows 0 to 9.
        ConversationActivity conversation = openBobsMessages(15);

        // Row 9 is message 15; the menu opens before any older page is loaded.
        longPressMessage(conversation, 9);
        // Loading messages 1 to 5 shifts message 15 to row 14 and puts message 10 at row 9, so a
        // delete bound to the old position would hit message 10.
        messages(conversation).readOldMessageFromCache();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(15, messageCount(conversation));
        clickMenuItem(conversation.getString(R.string.message_delete));
        waitFor("row removed", () -> messageCount(conversation) == 14);
        // After the delete, 14 rows remain, ending with message 14, and message 10 is still shown.
        assertEquals("message 14", text(messageRow(conversation, 13)));
        assertTrue(shownTexts(conversation).contains("message 10"));
    }

    /** Bob sends Alice "message 1" to "message n"; Alice signs in and opens the conversation. */
    private ConversationActivity openBobsMessages(int n) {
        StubServer.Account alice = StubServer.createUser("Alice", "alice@example.com", "secret1");
        StubServer.Account bob = StubServer.createUser("Bob", "bob@example.com", "secret2");
        StubServer.makeFriends(alice.uid, bob.uid);
        // Messages are sent in number order, so message i is the i-th oldest in the conversation.
        for (int i = 1; i <= n; i++) {
            StubServer.sendText(bob.uid, alice.uid, "message " + i);
        }
        signInToInbox("alice@example.com", "secret1");
        waitFor("conversation row", () -> inbox().getListAdapter().getCount() == 1);
        return openFromInbox(0);
    }

    /**
     * index counts messages only; messageRow adds the list's header rows.
     */
    private static void longPressMessage(ConversationActivity conversation, int index) {
        // a text row's content answers a long press
        messageRow(conversation, index).findViewById(R.id.conversationTextMessageContent).performLongClick();
    }

    /**
     * Acts on the most recently shown dialog and matches each item's toString against the label;
     * an AssertionError names the missing label.
     */
    private static void clickMenuItem(String label) {
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        android.widget.ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (label.equals(items.getItem(i).toString())) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("no menu item " + label);
    }

    /**
     * Every shown message row is read as a text row, so this is only used in tests that send text
     * messages.
     */
    private static List<String> shownTexts(ConversationActivity conversation) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < messageCount(conversation); i++) {
            texts.add(text(messageRow(conversation, i)));
        }
        return texts;
    }

    /**
     * Reads the content view that text message rows hold.
     */
    private static String text(View row) {
        return ((TextView) row.findViewById(R.id.conversationTextMessageContent)).getText().toString();
    }
}
