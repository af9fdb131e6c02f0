package com.elromex.live255.recorder;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The sample files Recorder.getVideoSampleFileName/getAudioSampleFileName name. The streaming
 * engine takes its stream settings from them. Audio comes from MediaRecorder, so the audio sample
 * is what a stream needs; the video is encoded in-app and CameraFragment's sampling step writes
 * only the audio sample, so the video sample is not required.
 */
public class RecorderUtil {
    private static final String TAG = RecorderUtil.class.getSimpleName();

    private RecorderUtil() {
    }

    /**
     * True when the samples a stream needs exist: the audio sample, non-empty.
     */
    public static boolean hasSamples(Context context) {
        return hasAudioSample(context);
    }

    public static boolean hasAudioSample(Context context) {
        File file = new File(Recorder.getAudioSampleFileName(context));
        // A missing file, a directory or an empty file all count as no sample.
        return file.isFile() && file.length() > 0;
    }

    public static void removeSampleFiles(Context context) {
        // Delete results are ignored; missing files are fine.
        new File(Recorder.getVideoSampleFileName(context)).delete();
        new File(Recorder.getAudioSampleFileName(context)).delete();
    }

    /**
     * Copies src over dst. Returns false, leaving no partial dst, when the copy fails.
     */
    public static boolean copyFile(File src, File dst) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            // An existing dst is truncated and overwritten.
            out = new FileOutputStream(dst);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            // close() stays in the try, so a failed final write counts as a failed copy; out is
            // nulled so it is not closed twice.
            out.close();
            out = null;
            return true;
        } catch (IOException e) {
            Log.e(TAG, "copy " + src + " to " + dst + " failed", e);
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
                out = null;
            }
            // Any IOException deletes dst, including one from opening src before dst was touched.
            dst.delete();
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
