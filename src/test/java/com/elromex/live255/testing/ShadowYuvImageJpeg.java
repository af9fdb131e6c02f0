package com.elromex.live255.testing;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.OutputStream;

/**
 * The camera's JPEG encoder: Robolectric's YuvImage.compressToJpeg writes nothing and answers
 * false. This one encodes the frame's luma (NV21's first plane) as a grey JPEG, which is what a
 * device's encoder gives for a grey frame. Registered in robolectric.properties.
 */
@Implements(YuvImage.class)
public class ShadowYuvImageJpeg {
    @RealObject
    private YuvImage realImage;

    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        byte[] yuv = realImage.getYuvData();
        int width = rectangle.width();
        int height = rectangle.height();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // NV21 luma is one byte per pixel in rows of getWidth() bytes; & 0xff reads it as
                // 0 to 255.
                int luma = yuv[(rectangle.top + y) * realImage.getWidth() + rectangle.left + x] & 0xff;
                // The same value in red, green and blue, fully opaque, gives grey; the chroma
                // plane is not read.
                pixels[y * width + x] = 0xff000000 | (luma << 16) | (luma << 8) | luma;
            }
        }
        // The result of compress is returned, so a failed encode still answers false.
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }
}
