package com.elromex.live255.testing;

import android.telephony.SmsManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;

/**
 * Robolectric's SmsManager records what is sent but leaves divideMessage real, and on SDK 35 that
 * asks the absent telephony service and throws. This one divides as a GSM phone does for plain
 * text: parts of at most 160 characters, or 153 each when the text needs several (the rest holds
 * the concatenation header). Registered in robolectric.properties.
 */
@Implements(SmsManager.class)
public class ShadowSmsManagerDividing extends ShadowSmsManager {

    @Implementation
    protected ArrayList<String> divideMessage(String text) {
        ArrayList<String> parts = new ArrayList<>();
        // 160 characters give one part; 161 give two, of 153 and 8.
        int size = text.length() <= 160 ? 160 : 153;
        for (int start = 0; start < text.length(); start += size) {
            parts.add(text.substring(start, Math.min(text.length(), start + size)));
        }
        // An empty text still gives one empty part.
        if (parts.isEmpty()) {
            parts.add(text);
        }
        return parts;
    }
}
