package com.elromex.stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One parsed request to the stand-in backend: host, method, path, the query string, a url-encoded
 * form body or a multipart body (text parts and the "payload" file), and the X-Access-Token header.
 */
final class Request {
    final String host;
    final String method;
    final String path;
    final String token;
    final byte[] body;
    /** Query and form text values, both merged under their (decoded) names, e.g. "member[]". */
    private final Map<String, List<String>> params = new LinkedHashMap<>();
    /** The multipart file part named "payload", or null. */
    byte[] payload;
    boolean multipart;

    Request(HttpExchange exchange) throws IOException {
        String h = exchange.getRequestHeaders().getFirst("Host");
        if (h == null) {
            h = "";
        }
        int colon = h.indexOf(':');
        this.host = (colon >= 0 ? h.substring(0, colon) : h).toLowerCase(Locale.ROOT);
        this.method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
        this.path = exchange.getRequestURI().getRawPath();
        String t = exchange.getRequestHeaders().getFirst("X-Access-Token");
        this.token = t == null ? "" : t;
        this.body = readAll(exchange.getRequestBody());

        parseUrlEncoded(exchange.getRequestURI().getRawQuery());
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType == null) {
            contentType = "";
        }
        String lower = contentType.toLowerCase(Locale.ROOT);
        if (lower.startsWith("application/x-www-form-urlencoded")) {
            parseUrlEncoded(new String(body, StandardCharsets.UTF_8));
        } else if (lower.startsWith("multipart/form-data")) {
            multipart = true;
            parseMultipart(contentType);
        }
    }

    /** First value of a parameter, or null. */
    String param(String name) {
        List<String> values = params.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    /** First value of a parameter, or the default when absent or empty. */
    String param(String name, String def) {
        String v = param(name);
        return v == null || v.isEmpty() ? def : v;
    }

    /** All values of a repeated parameter such as "uid[]". */
    List<String> params(String name) {
        List<String> values = params.get(name);
        return values == null ? new ArrayList<>() : values;
    }

    boolean has(String name) {
        return param(name) != null;
    }

    /** An integer parameter; absent → def; not a number → 400. */
    int intParam(String name, int def) {
        String v = param(name);
        if (v == null || v.isEmpty()) {
            return def;
        }
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            throw ApiError.badRequest("bad parameter " + name);
        }
    }

    long longParam(String name, long def) {
        String v = param(name);
        if (v == null || v.isEmpty()) {
            return def;
        }
        try {
            return Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            throw ApiError.badRequest("bad parameter " + name);
        }
    }

    /** The "obj" form or multipart field parsed as JSON; missing or malformed → 400. */
    JSONObject obj() {
        String raw = param("obj");
        if (raw == null) {
            throw ApiError.badRequest("missing obj");
        }
        try {
            return new JSONObject(raw);
        } catch (JSONException e) {
            throw ApiError.badRequest("obj is not JSON");
        }
    }

    /** A request made in-process by a StubServer helper (no HTTP): form params and optional payload. */
    Request(String host, String method, String path, String token, Map<String, String> form, byte[] payload) {
        this.host = host;
        this.method = method;
        this.path = path;
        this.token = token;
        this.body = new byte[0];
        this.payload = payload;
        this.multipart = payload != null;
        for (Map.Entry<String, String> e : form.entrySet()) {
            add(e.getKey(), e.getValue());
        }
    }

    private void add(String name, String value) {
        params.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
    }

    private void parseUrlEncoded(String raw) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq >= 0 ? pair.substring(0, eq) : pair;
            String v = eq >= 0 ? pair.substring(eq + 1) : "";
            add(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    /** Splits a multipart/form-data body on its boundary; text parts become params, "payload" the file. */
    private void parseMultipart(String contentType) {
        String boundary = null;
        for (String piece : contentType.split(";")) {
            piece = piece.trim();
            if (piece.toLowerCase(Locale.ROOT).startsWith("boundary=")) {
                boundary = piece.substring("boundary=".length());
                if (boundary.startsWith("\"") && boundary.endsWith("\"") && boundary.length() > 1) {
                    boundary = boundary.substring(1, boundary.length() - 1);
                }
            }
        }
        if (boundary == null) {
            throw ApiError.badRequest("multipart without boundary");
        }
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int partStart = pos + delimiter.length;
            if (partStart + 1 < body.length && body[partStart] == '-' && body[partStart + 1] == '-') {
                break; // closing delimiter
            }
            partStart = skipLineBreak(partStart);
            int next = indexOf(body, delimiter, partStart);
            if (next < 0) {
                break;
            }
            int partEnd = next;
            // the CRLF before the delimiter belongs to the delimiter
            if (partEnd >= 2 && body[partEnd - 2] == '\r' && body[partEnd - 1] == '\n') {
                partEnd -= 2;
            }
            readPart(partStart, partEnd);
            pos = next;
        }
    }

    private void readPart(int start, int end) {
        byte[] separator = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int headerEnd = indexOf(body, separator, start);
        if (headerEnd < 0 || headerEnd > end) {
            return;
        }
        String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
        String name = null;
        boolean isFile = false;
        for (String line : headers.split("\r\n")) {
            if (line.toLowerCase(Locale.ROOT).startsWith("content-disposition:")) {
                for (String attr : line.substring(line.indexOf(':') + 1).split(";")) {
                    attr = attr.trim();
                    if (attr.startsWith("name=")) {
                        name = unquote(attr.substring(5));
                    } else if (attr.startsWith("filename=")) {
                        isFile = true;
                    }
                }
            }
        }
        int dataStart = headerEnd + separator.length;
        byte[] data = new byte[Math.max(0, end - dataStart)];
        System.arraycopy(body, dataStart, data, 0, data.length);
        if (name == null) {
            return;
        }
        if (isFile || name.equals("payload")) {
            if (name.equals("payload")) {
                payload = data;
            }
        } else {
            add(name, new String(data, StandardCharsets.UTF_8));
        }
    }

    private int skipLineBreak(int i) {
        if (i < body.length && body[i] == '\r') {
            i++;
        }
        if (i < body.length && body[i] == '\n') {
            i++;
        }
        return i;
    }

    private static String unquote(String s) {
        s = s.trim();
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
            return s.substring(1, s.length() - 1);
        }
        return s;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
