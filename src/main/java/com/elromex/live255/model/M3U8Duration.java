/*
 * Duration with an end-of-list flag; for example, 12 and true give {"duration": 12, "endOfList":
 * true}.
 */
package com.elromex.live255.model;

public class M3U8Duration {
    public M3U8Duration(int d, boolean e) {
        duration = d;
        endOfList = e;
    }

    public String toJson() {
        return String.format("{\"%s\": %d, \"%s\": %b}", "duration", duration, "endOfList", endOfList);
    }

    public int duration;
    public boolean endOfList;
}
