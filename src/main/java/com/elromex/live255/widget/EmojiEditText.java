/*
 * Replaces the context-menu paste with a conversion of the clipboard text through EmojiParser,
 * while every other menu item keeps the default behaviour.
 */
package com.elromex.live255.widget;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Canvas;
import android.widget.EditText;

import com.elromex.live255.emoji.EmojiParser;

public class EmojiEditText extends EditText {

    public EmojiEditText(Context context) {
        super(context);
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        boolean consume = false;
        ClipboardManager clip = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (id == android.R.id.paste) {
            // The selection may run backwards, so it is ordered before the replace.
            int start = Math.min(getSelectionStart(), getSelectionEnd());
            int end = Math.max(getSelectionStart(), getSelectionEnd());
            CharSequence pasted = EmojiParser.getInstance(getContext()).convetToHtml(
                    clip.getText().toString(), getContext());
            int length = getText().length();
            getText().replace(start, end, pasted);
            // Places the cursor after the inserted text. For example, in "abcd" with 1..3
            // selected, a 5-character result changes the length from 4 to 7, and the cursor goes
            // to 3 + 3 = 6.
            setSelection(end + getText().length() - length);
            consume = true;
        } else {
            consume = super.onTextContextMenuItem(id);
        }
        return consume;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

}
