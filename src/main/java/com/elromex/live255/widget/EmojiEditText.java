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
            setText(EmojiParser.getInstance(getContext()).convetToHtml(
                    getText().toString() + clip.getText().toString(), getContext()));
            setSelection(getText().length());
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
