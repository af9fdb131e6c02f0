package com.elromex.live255.chat;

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
import com.elromex.live255.widget.MessageSendView;
import com.elromex.stubserver.StubServer;

import org.json.JSONArray;
import org.junit.Test;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J11 read a conversation, J12 send text with an emoji. */
public class ConversationTest extends ChatTestCase {

    @Test
    public void sendTextWithEmojiShowsPictureAndServerHoldsIt() throws Exception {
        StubServer.Account alice = StubServer.createUser("Alice", "alice@example.com", "secret1");
        StubServer.Account bob = StubServer.createUser("Bob", "bob@example.com", "secret2");
        StubServer.makeFriends(alice.uid, bob.uid);
        int pid = StubServer.sendText(bob.uid, alice.uid, "hi alice");
        signInToInbox("alice@example.com", "secret1");
        waitFor("conversation row", () -> inbox().getListAdapter().getCount() == 1);
        ConversationActivity conversation = openFromInbox(0);

        MessageSendView sendView = (MessageSendView) conversation.findViewById(R.id.conversationMessageSendView);
        EditText field = find(sendView, EditText.class);
        field.setText("see you ");
        // the emoji button sits right after the text field
        ViewGroup bar = (ViewGroup) field.getParent();
        bar.getChildAt(bar.indexOfChild(field) + 1).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // the panel opens 300 ms later
        waitFor("emoji page", () -> find(sendView.findViewById(R.id.emojiViewPager), GridView.class) != null);
        GridView page = find(sendView.findViewById(R.id.emojiViewPager), GridView.class);
        page.performItemClick(null, 0, 0);
        String emoji = EmojiParser.getInstance(conversation).convertUnicode(
                EmojiParser.getInstance(conversation).getEmoMap().get("people").get(0));
        assertEquals("see you " + emoji, field.getText().toString());
        find(sendView, Button.class).performClick();

        waitFor("server holds the message", () -> StubServer.messages(pid).contains("see you"));
        JSONArray held = new JSONArray(StubServer.messages(pid));
        assertEquals("see you " + emoji, held.getJSONObject(held.length() - 1).getString("text"));
        View sent = messageRow(conversation, messageCount(conversation) - 1);
        TextView content = (TextView) sent.findViewById(R.id.conversationTextMessageContent);
        assertEquals("see you " + emoji, content.getText().toString());
        assertEquals(1, ((Spanned) content.getText()).getSpans(0, content.length(), ImageSpan.class).length);
        assertEquals(R.id.conversation_textmessage_rightalign_id, sent.getId());
    }
}
