package com.elromex.stubserver;

import com.elromex.stubserver.Store.Media;
import com.elromex.stubserver.Store.User;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * /media/ on app.livehost.example: uploaded pictures and avatars ("<id>.jpg", resized
 * "<id>_<W>x<H>.jpg"), and audio/video streams: the app's uploader writes segments to url_w
 * ("<id>/w", PUT or POST, ?duration=<seconds>&end=1), players read "<id>.m3u8" and "<id>/<n>.ts".
 */
final class MediaApi {
    private static final Pattern PICTURE = Pattern.compile("/media/(m\\d+)(?:_(\\d+)x(\\d+))?\\.jpg");
    private static final Pattern PLAYLIST = Pattern.compile("/media/(m\\d+)\\.m3u8");
    private static final Pattern SEGMENT = Pattern.compile("/media/(m\\d+)/(\\d+)\\.ts");
    private static final Pattern WRITE = Pattern.compile("/media/(m\\d+)/w");

    /** A binary reply. */
    static final class Blob {
        final String contentType;
        final byte[] data;

        Blob(String contentType, byte[] data) {
            this.contentType = contentType;
            this.data = data;
        }
    }

    private final Store s;

    MediaApi(Store store) {
        this.s = store;
    }

    Object handle(Request r) {
        Matcher m;
        if (r.method.equals("GET") && (m = PICTURE.matcher(r.path)).matches()) {
            Media media = find(m.group(1));
            if (media.data == null) {
                throw ApiError.notFound("no picture for this media");
            }
            if (m.group(2) == null) {
                return new Blob(media.contentType, media.data);
            }
            return new Blob("image/jpeg", resize(media.data, Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))));
        }
        if (r.method.equals("GET") && (m = PLAYLIST.matcher(r.path)).matches()) {
            return new Blob("application/vnd.apple.mpegurl", playlist(find(m.group(1))).getBytes(StandardCharsets.UTF_8));
        }
        if (r.method.equals("GET") && (m = SEGMENT.matcher(r.path)).matches()) {
            Media media = find(m.group(1));
            int n = Integer.parseInt(m.group(2));
            if (n >= media.segments.size()) {
                throw ApiError.notFound("no such segment");
            }
            return new Blob("video/mp2t", media.segments.get(n));
        }
        if ((r.method.equals("PUT") || r.method.equals("POST")) && (m = WRITE.matcher(r.path)).matches()) {
            User me = s.userByToken(r.token);
            Media media = find(m.group(1));
            if (media.owner != me.uid) {
                throw ApiError.forbidden("not your stream");
            }
            double seconds;
            try {
                seconds = Double.parseDouble(r.param("duration", "0"));
            } catch (NumberFormatException e) {
                throw ApiError.badRequest("bad duration");
            }
            appendSegment(media, r.body, seconds, r.param("end", "0").equals("1"));
            return Store.json();
        }
        throw ApiError.notFound("no such media");
    }

    Media find(String id) {
        Media media = s.media.get(id);
        if (media == null) {
            throw ApiError.notFound("no such media");
        }
        return media;
    }

    void appendSegment(Media media, byte[] data, double seconds, boolean last) {
        if (media.ended) {
            throw ApiError.badRequest("stream already ended");
        }
        if (data != null && data.length > 0) {
            media.segments.add(data);
            media.durations.add(Math.max(0, seconds));
        }
        media.ended = last;
    }

    /** An HLS playlist of the segments written so far; ENDLIST once the uploader ended it. */
    static String playlist(Media media) {
        double longest = 1;
        for (double d : media.durations) {
            longest = Math.max(longest, d);
        }
        StringBuilder sb = new StringBuilder();
        sb.append("#EXTM3U\n#EXT-X-VERSION:3\n");
        sb.append("#EXT-X-TARGETDURATION:").append((int) Math.ceil(longest)).append('\n');
        sb.append("#EXT-X-MEDIA-SEQUENCE:0\n");
        for (int i = 0; i < media.segments.size(); i++) {
            sb.append(String.format(Locale.ROOT, "#EXTINF:%.3f,\n", media.durations.get(i)));
            sb.append(media.id).append('/').append(i).append(".ts\n");
        }
        if (media.ended) {
            sb.append("#EXT-X-ENDLIST\n");
        }
        return sb.toString();
    }

    /** Scales a stored picture to w x h; a payload ImageIO cannot read is served as it is. */
    static byte[] resize(byte[] data, int w, int h) {
        if (w <= 0 || h <= 0 || w > 4096 || h > 4096) {
            throw ApiError.badRequest("bad size");
        }
        try {
            BufferedImage src = ImageIO.read(new ByteArrayInputStream(data));
            if (src == null) {
                return data;
            }
            BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = dst.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(src, 0, 0, w, h, null);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(dst, "jpg", out);
            return out.toByteArray();
        } catch (IOException | RuntimeException e) {
            return data;
        }
    }
}
