package com.elromex.live255.chatmedia;

import android.view.View;
import android.widget.ListView;

import com.elromex.live255.R;
import com.elromex.live255.testing.AppTestCase;

/** Base of the chat media tests: rows of the conversation list and their upload marks. */
public abstract class ChatMediaTestCase extends AppTestCase {

    /** The laid-out row of the conversation list that holds a view with this id, or null. */
    static View rowWith(android.app.Activity chat, int id) {
        ListView list = (ListView) chat.findViewById(R.id.conversationListView);
        // Only laid-out children are searched, so a row scrolled out of view gives null.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(id) != null) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Returns a View visibility constant. The row must contain the indicator, or this throws a
     * NullPointerException.
     */
    static int uploadIndicator(View row) {
        return row.findViewById(R.id.conversationUploadIndicator).getVisibility();
    }

    static int failedMarker(View row) {
        return row.findViewById(R.id.conversationUploadFailedMarker).getVisibility();
    }
}
