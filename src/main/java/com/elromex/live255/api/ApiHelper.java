package com.elromex.live255.api;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Query-string helper shared by the API clients.
 */
public class ApiHelper {

    /**
     * Encodes both key and value as UTF-8 form text and puts "&" before every pair but the first,
     * e.g. "uid%5B%5D=1&uid%5B%5D=2". A null value is not checked here; URLEncoder throws on it.
     */
    public static void appendURLArgument(StringBuilder sb, String key, String value)
            throws UnsupportedEncodingException {
        // The first-pair test uses the builder's length, so sb must hold only the query so far. A
        // builder already holding a path or "?" gets a "&" after it.
        if (sb.length() > 0) {
            sb.append("&");
        }
        sb.append(URLEncoder.encode(key, "UTF-8"));
        sb.append("=");
        sb.append(URLEncoder.encode(value, "UTF-8"));
    }
}
