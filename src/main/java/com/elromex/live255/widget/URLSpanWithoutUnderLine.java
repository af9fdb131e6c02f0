/*
 * A link span that keeps URLSpan's drawing state, such as the link colour, but turns the underline
 * off afterwards.
 */
package com.elromex.live255.widget;

import android.text.TextPaint;
import android.text.style.URLSpan;

/**
 * Link span drawn without an underline.
 */
public class URLSpanWithoutUnderLine extends URLSpan {

    public URLSpanWithoutUnderLine(String url) {
        super(url);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setUnderlineText(false);
    }
}
