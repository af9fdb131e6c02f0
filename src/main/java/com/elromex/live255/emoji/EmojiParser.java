package com.elromex.live255.emoji;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import com.elromex.live255.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Knows the emoji the app has pictures for. A picture is the drawable R.drawable.emoji_NAME, where
 * NAME is the emoji's code points in lower-case hex joined by '_' (emoji_1f604, emoji_2764).
 * Emoji stay as plain Unicode in message text and are drawn as ImageSpans over their characters,
 * so the text of a converted string is unchanged.
 */
public class EmojiParser {

    /**
     * Emoji pictures are drawn at this height in sp, about one line of message text.
     */
    private static final int EMOJI_SIZE_SP = 20;

    private static EmojiParser sInstance;

    /**
     * Emoji text (Unicode) to drawable id.
     */
    private final HashMap<String, Integer> mUnicodeToResId = new HashMap<String, Integer>();
    /**
     * Category (people, objects, nature, places, symbols) to emoji names, in code point order.
     */
    private final HashMap<String, ArrayList<String>> mEmoMap = new HashMap<String, ArrayList<String>>();
    /**
     * Length in chars of the longest emoji text, for matching sequences of several code points.
     */
    private int mMaxLength = 0;

    /**
     * The set of emoji comes from R alone, so the context is not kept.
     */
    public static synchronized EmojiParser getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new EmojiParser();
        }
        return sInstance;
    }

    private EmojiParser() {
        ArrayList<String> names = new ArrayList<String>();
        for (Field field : R.drawable.class.getFields()) {
            String fieldName = field.getName();
            // Fields with upper-case hex or any other name are skipped.
            if (!fieldName.matches("emoji_[0-9a-f]+(_[0-9a-f]+)*")) {
                continue;
            }
            try {
                String name = fieldName.substring("emoji_".length());
                String unicode = convertUnicode(name);
                // Names with the same code points, such as one with a leading zero, map to one
                // text; the field read last wins.
                mUnicodeToResId.put(unicode, field.getInt(null));
                // Counted in chars: emoji_1f604 is 2 chars, a surrogate pair.
                mMaxLength = Math.max(mMaxLength, unicode.length());
                names.add(name);
            } catch (IllegalAccessException e) {
                // R fields are public; nothing to skip in practice.
            }
        }
        // Only the first code point is compared; the sort is stable, so ties keep field order.
        Collections.sort(names, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return firstCodePoint(a) - firstCodePoint(b);
            }
        });
        // Every category is created up front, so get() below and callers never see null for these
        // five.
        for (String category : new String[] {"people", "objects", "nature", "places", "symbols"}) {
            mEmoMap.put(category, new ArrayList<String>());
        }
        for (String name : names) {
            mEmoMap.get(categoryOf(firstCodePoint(name))).add(name);
        }
    }

    /**
     * Returns the map itself; changes to it are seen by every user of the singleton.
     */
    public HashMap<String, ArrayList<String>> getEmoMap() {
        return mEmoMap;
    }

    /**
     * Turns an emoji name ("1f604", or "0031_20e3" for a sequence) into its Unicode text.
     */
    public String convertUnicode(String name) {
        StringBuilder sb = new StringBuilder();
        for (String hex : name.split("_")) {
            sb.appendCodePoint(Integer.parseInt(hex, 16));
        }
        return sb.toString();
    }

    /**
     * Drawable id of an emoji name from getEmoMap, or 0 when there is no picture for it.
     */
    public int getEmojiResId(String name) {
        Integer resId = mUnicodeToResId.get(convertUnicode(name));
        return resId == null ? 0 : resId;
    }

    /**
     * Returns the text with an ImageSpan over every emoji that has a picture. The characters are
     * kept, so toString() of the result gives back the original text. Null becomes "".
     */
    public CharSequence convetToHtml(String text, Context context) {
        if (text == null) {
            return "";
        }
        SpannableString result = new SpannableString(text);
        // scaledDensity follows the user's font size: 20 sp at 3.0 is 60 px.
        int size = (int) (EMOJI_SIZE_SP * context.getResources().getDisplayMetrics().scaledDensity);
        int i = 0;
        while (i < text.length()) {
            int matched = 0;
            // Longest first, so a sequence of several code points wins over a shorter emoji it
            // starts with.
            for (int len = Math.min(mMaxLength, text.length() - i); len > 0; len--) {
                Integer resId = mUnicodeToResId.get(text.substring(i, i + len));
                if (resId != null) {
                    Drawable drawable = context.getResources().getDrawable(resId);
                    drawable.setBounds(0, 0, size, size);
                    // ALIGN_BOTTOM lines the picture up with the bottom of the text line.
                    result.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), i, i + len,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    matched = len;
                    break;
                }
            }
            // Without a match the scan moves one char on.
            i += matched > 0 ? matched : 1;
        }
        return result;
    }

    private static int firstCodePoint(String name) {
        int end = name.indexOf('_');
        // A name with a single code point has no '_' and is parsed whole.
        return Integer.parseInt(end < 0 ? name : name.substring(0, end), 16);
    }

    /**
     * Category by Unicode block: faces and people (Emoticons, the people range of Miscellaneous
     * Symbols and Pictographs, U+263A); sky, weather, plants and animals; buildings and transport;
     * other pictographs are objects; everything else (dingbats, arrows, signs) is symbols.
     */
    private static String categoryOf(int cp) {
        // Order matters: several people, nature and places ranges lie inside 1f300-1f5ff, so they
        // are tested before objects.
        if ((cp >= 0x1f600 && cp <= 0x1f64f) || (cp >= 0x1f466 && cp <= 0x1f487) || cp == 0x263a) {
            return "people";
        }
        if ((cp >= 0x1f300 && cp <= 0x1f320) || (cp >= 0x1f330 && cp <= 0x1f344)
                || (cp >= 0x1f400 && cp <= 0x1f43f) || (cp >= 0x2600 && cp <= 0x2603)
                || cp == 0x2614 || cp == 0x26c4 || cp == 0x26c5) {
            return "nature";
        }
        if ((cp >= 0x1f3e0 && cp <= 0x1f3f0) || (cp >= 0x1f680 && cp <= 0x1f6ff)) {
            return "places";
        }
        if (cp >= 0x1f300 && cp <= 0x1f5ff) {
            return "objects";
        }
        return "symbols";
    }
}
