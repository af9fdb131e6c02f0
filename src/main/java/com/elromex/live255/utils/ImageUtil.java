/*
 * Bitmap helpers for a chat or media app: NV21 camera frames become rotated, letterboxed JPEG
 * thumbnails, gallery Uris become downsampled bitmaps turned upright, and existing bitmaps are
 * scaled, cropped, masked to circles or rounded corners, or padded. decodeUri depends on
 * getRealPathFromURI to find the file and on getOrientation for the rotation. groupImage lays up
 * to nine bitmaps out as a grid of ImageViews (built with createImageView) on an off-screen
 * RelativeLayout, renders it through the drawing cache, and rescales the result with
 * createScaleBitmap. Every method is static, and the only shared state is the application context
 * from AppContext.
 */
package com.elromex.live255.utils;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.YuvImage;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;

import com.elromex.live255.R;
import com.elromex.live255.service.AppContext;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class ImageUtil {
    /**
     * Most tiles groupImage will draw; in its default branch, lists longer than this keep only
     * their first nine bitmaps, as a 3x3 grid.
     */
    public static final int MAX_GROUP_IMAGE_COUNT = 9;
    /**
     * ***********************************************************
     * Group image layout sizes
     * ***********************************************************
     */
    private static final int kBigEveryImageWith = 96;
    /**
     * Tile size used for five or more images: three tiles and two gaps fill the view exactly, 3*61
     * + 2*8 = 199.
     */
    private static final int kSmallEveryImageWidth = 61;
    private static final int kImageBetweenImageDistance = 8;
    private static final int kCombinateViewWidth = 199;
    /**
     * Final side of the group image; the 199 px rendered view is scaled to this size.
     */
    private static final int kCombinateImageWidth = 200;
    private static final String TAG = ImageUtil.class.getSimpleName();

    /*
     * create picture thumbnail
     */

    public static void createThumbnail(byte[] imagedata, int width,
                                       int height, int degree, String dst_path) {
        // The bytes must be NV21 frame data of exactly width by height; they are first compressed
        // to a full-quality JPEG so BitmapFactory can decode them.
        YuvImage newImage = new YuvImage(imagedata, ImageFormat.NV21, width,
                height, null);
        Rect rectangle = new Rect(0, 0, width, height);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        newImage.compressToJpeg(rectangle, 100, out);
        byte[] imagedata_copy = out.toByteArray();
        Bitmap bmp = BitmapFactory.decodeByteArray(imagedata_copy, 0, imagedata_copy.length);
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(),matrix, true);
        // The output keeps the original frame size, so a 90 or 270 degree rotation has to be
        // scaled down to fit and placed on black bars.
        Bitmap canvasBmp = Bitmap.createBitmap(width, height,Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(canvasBmp);
        canvas.drawARGB(255,0,0,0);
        canvas.drawBitmap(canvasBmp, 0, 0,null);
        Matrix matrixCanvas = new Matrix();
        // Rotating by 90 or 270 swaps the sides, and the bitmap is then scaled by height/width so
        // its new height fits. Example: 640x480 rotated becomes 480x640, ratio 0.75 gives 360x480,
        // shifted right by (640 - 360) / 2 = 140 so it sits centred. If width is zero the 0.75
        // default is kept.
        if (degree == 90 || degree == 270) {
            float ratio = 0.75f;
            if (width > 0) {
                ratio = height * 1.0f / width;
            }
            matrixCanvas.postScale(ratio, ratio);
            matrixCanvas.postTranslate((width - height * ratio) / 2, 0f);
        }

        canvas.drawBitmap(bmp, matrixCanvas, null);
        canvas.save(Canvas.ALL_SAVE_FLAG);
        canvas.restore();
        FileOutputStream of;
        try {
            of = new FileOutputStream(dst_path);
            // The saved thumbnail uses JPEG quality 30; any exception while writing is only
            // logged.
            canvasBmp.compress(Bitmap.CompressFormat.JPEG, 30, of);
            of.flush();
            of.close();
        } catch (Exception e) {
            Log.e(TAG, "create thumbnail failed");
        }
    }

    public static int getOrientation(Uri uri) {
        // A MediaStore row gives the rotation directly. Only a result with exactly one row counts;
        // anything else falls through to reading EXIF from the Uri path.
        Cursor cursor = AppContext.getContext().getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);

        if (cursor != null && cursor.getCount() == 1) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }

        // -1 means the rotation is unknown or none. ORIENTATION_NORMAL, other EXIF values and an
        // IOException all keep it, so callers should treat any value of zero or below as no
        // rotation.
        int degree = -1;
        try {
            ExifInterface exif = new ExifInterface(uri.getPath());
            int o = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (o) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
            }


        } catch (IOException e) {
        }

        return degree;
    }

    /**
     * Decodes the image at about REQUIRED_SIZE wide, turned upright. Returns null for a null Uri
     * and when decoding runs out of memory or throws.
     */
    public static Bitmap decodeUri(Uri selectedImage, int REQUIRED_SIZE) {
        if (selectedImage == null) {
            return null;
        }
        Bitmap b = null;
        BitmapFactory.Options o = new BitmapFactory.Options();
        // This first pass reads only the image bounds to pick a sample size, so nothing is
        // allocated for the pixels.
        o.inJustDecodeBounds = true;
        String realPath = getRealPathFromURI(selectedImage);
        BitmapFactory.decodeFile(realPath, o);

        int scale = 1;
        int tmpX = o.outWidth;
        // Halves the width until it fits, giving a power-of-two sample size. Example: 3000 px wide
        // with REQUIRED_SIZE 800 goes 3000 to 1500 to 750, so scale is 4. Widths already within
        // the limit keep scale 1. Height plays no part.
        while (tmpX > REQUIRED_SIZE) {
            tmpX /= 2;
            scale *= 2;
        }


        try {
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            o2.inPurgeable = true;
            o2.inInputShareable = true;
            try {
                b = BitmapFactory.decodeFile(realPath, o2);

                int degree = getOrientation(selectedImage);

                // Rotates only for a positive degree, which skips both -1 and 0 from
                // getOrientation.
                if (degree > 0) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(degree);
                    b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
                }

            } catch (OutOfMemoryError oome) {
                b = null;
            }
        } catch (OutOfMemoryError oome) {
            b = null;
        } catch (Exception e) {
            b = null;
        }

        return b;
    }

    /**
     * Returns the MediaStore DATA column of the first row. If the resolver gives no cursor the
     * Uri's own path is used instead, and null is returned if there is no row or no DATA column.
     */
    private static String getRealPathFromURI(Uri contentUri) {
        Cursor cursor = AppContext.getContext().getContentResolver().query(contentUri, null, null, null, null);
        if (cursor == null) {
            return contentUri.getPath();
        } else {
            String retPath = null;
            if (cursor.moveToFirst()) {
                int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                if (idx >= 0) {
                    retPath = cursor.getString(idx);
                }
            }
            cursor.close();
            return retPath;
        }
    }

    /**
     * Only the width is limited; the height follows the aspect ratio and can stay above
     * maxDimension. Example: 1200x900 with maxDimension 600 becomes 600x450. Smaller images come
     * back as the same object.
     */
    public static Bitmap downsampleBitmap(Bitmap image, int maxDimension) {
        if (image == null)
            return null;
        int outWidth = image.getWidth();
        int outHeight = image.getHeight();
        int outMax = maxDimension;

        if (outWidth <= 0 || outHeight <= 0) {
            return image;
        }

        // scale width down to outMax, keeping the aspect ratio
        if (outWidth > outMax) {
            // Multiplies before dividing so integer division loses as little as possible.
            int resizedH = outMax * outHeight / outWidth;
            image = Bitmap.createScaledBitmap(image, outMax, resizedH, true);
        }


        return image;

    }

    /**
     * Scales to maxWidth the same way, but for images taller than five times their width it
     * decodes only a top strip from filePath instead, so the thumbnail is not a thin sliver.
     * filePath must name the file the bitmap came from.
     */
    public static Bitmap getThumbnailBitmap(Bitmap image, int maxWidth, int maxHeight, String filePath) {
        if (image == null)
            return null;
        int outWidth = image.getWidth();
        int outHeight = image.getHeight();
        int outMax = maxWidth;
        int maxH = maxHeight;
        if (outWidth <= 0 || outHeight <= 0) {
            return image;
        }

        // scale width down to outMax; very tall images only keep their top region
        if (outWidth > outMax) {
            if (outHeight > 5 * outWidth) {
                try {
                    BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(filePath, true);
                    // ratio converts thumbnail pixels into file pixels, and the strip is 5% taller
                    // than maxHeight. Example: a file 1000 px wide, maxWidth 200 and maxHeight 300
                    // give ratio 5 and a region 1000x1575, scaled to 200x315.
                    float ratio = (float) decoder.getWidth() / outMax;
                    float maxRegion = (float) maxH * ratio * 1.05f;
                    Rect rect = new Rect();
                    rect.set(0, 0, decoder.getWidth(), (int) maxRegion
                    );
                    image = decoder.decodeRegion(rect, null);
                    int resizedH = ((int) maxRegion * outMax) / decoder.getWidth();
                    image = Bitmap.createScaledBitmap(image, outMax, resizedH, true);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                int resizedH = outMax * outHeight / outWidth;
                image = Bitmap.createScaledBitmap(image, outMax, resizedH, true);
            }
        }


        return image;

    }

    /**
     * Paints an opaque oval, then SRC_IN keeps source pixels only where the oval is. A square
     * input gives a circle, and a non-square input gives an ellipse. The paint colour only matters
     * for its alpha.
     */
    public static Bitmap getCircleBitmap(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(Color.GRAY);
        canvas.drawOval(rectF, paint);

        paint.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    /**
     * The same masking as getCircleBitmap, with a rounded rectangle whose corner radius in pixels
     * is radius.
     */
    public static Bitmap getRoundedBitmap(Bitmap bitmap, float radius) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        canvas.drawRoundRect(rectF, radius, radius, paint);

        paint.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    /**
     * Centres the bitmap on a transparent w by h canvas. A smaller bitmap is padded and a larger
     * one cropped evenly. Example: 100x100 into 120x80 is drawn at (10, -10). Returns null if
     * either size is not positive.
     */
    public static Bitmap createBitmap(Bitmap bitmap, int w, int h) {
        Bitmap output = null;
        if (w > 0 && h > 0) {
            output = Bitmap.createBitmap(w, h,
                    Config.ARGB_8888);
            Canvas canvas = new Canvas(output);


            Paint paint = new Paint();
            paint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(Color.BLACK);

            canvas.drawBitmap(bitmap, (w - bitmap.getWidth()) / 2, (h - bitmap.getHeight()) / 2, paint);
        } else
            return null;
        return output;
    }

    /**
     * Crops to a centred 3:4 portrait strip the full height. Example: 1280x720 gives newW 540,
     * starting at x = (1280 - 540) / 2 = 370. The source must be at least newW wide, or x goes
     * negative, which Bitmap.createBitmap rejects.
     */
    public static Bitmap clipBitmapBlackEdge(Bitmap mSrc) {
        int w = mSrc.getWidth();
        int h = mSrc.getHeight();

        if (w <= 0 || h <= 0)
            return mSrc;
        int newW = (int) (h * 3.0d / 4.0d);
        return Bitmap.createBitmap(mSrc, (w - newW) / 2, 0, newW, h);
    }

    /**
     * A filled, anti-aliased disc of the given colour on a transparent square. Returns null for a
     * diameter of zero or less.
     */
    public static Bitmap createCircleBitmap(int diameter, int color) {
        Bitmap bitmap;
        if (diameter > 0) {
            int w = diameter;
            int h = diameter;
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bitmap.setDensity(1);
            Canvas canvas = new Canvas(bitmap);
            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, w, h);
            final RectF rectF = new RectF(rect);

            paint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(color);
            canvas.drawOval(rectF, paint);
        } else
            return null;
        return bitmap;
    }

    /**
     * userId % 7 picks one of seven placeholder drawables. Example: 23 % 7 = 2 gives noavatar2. A
     * negative id gives a negative remainder that matches no case, so it keeps noavatar0.
     */
    public static int getDefaultAvatarImageResId(int userId) {
        int res = R.drawable.noavatar0;
        int mode = userId % (7);
        switch (mode) {
            case 0:
                res = R.drawable.noavatar0;
                break;
            case 1:
                res = R.drawable.noavatar1;
                break;
            case 2:
                res = R.drawable.noavatar2;
                break;
            case 3:
                res = R.drawable.noavatar3;
                break;
            case 4:
                res = R.drawable.noavatar4;
                break;
            case 5:
                res = R.drawable.noavatar5;
                break;
            case 6:
                res = R.drawable.noavatar6;
                break;
        }
        return res;
    }

    public static Bitmap getDefaultAvatar(int userId) {
        return BitmapFactory.decodeResource(AppContext.getContext().getResources(), getDefaultAvatarImageResId(userId));
    }

    /**
     * The layout is chosen by list size. Zero gives null, and one returns that same bitmap
     * unscaled rather than a 200 px copy. kW = (199 - 122 - 8) / 2 = 34 is the margin that centres
     * a two-tile row or a short block.
     */
    public static Bitmap groupImage(List<Bitmap> imageArray) {
        int kW = (kCombinateViewWidth - 2 * kSmallEveryImageWidth - kImageBetweenImageDistance) / 2;

        RelativeLayout combinateImage = new RelativeLayout(AppContext.getContext());

        ViewGroup.LayoutParams lp;
        lp = new ViewGroup.LayoutParams(kCombinateViewWidth, kCombinateViewWidth);
        combinateImage.setLayoutParams(lp);


        combinateImage.setBackgroundResource(R.drawable.background_color_white);

        int orignX = 0;
        int orignY = 0;
        switch (imageArray.size())
        {
            case 0:
                return null;
            case 1:
                return imageArray.get(0);
            case 2:
                orignX = 0;
                // Two 96 px tiles side by side at x 0 and 104, centred vertically at y (199 - 96)
                // / 2 = 51.
                orignY = (kCombinateViewWidth - kBigEveryImageWith) / 2;
                combinateImage.addView(createImageView(orignX, orignY, kBigEveryImageWith, imageArray.get(0)));

                orignX = kBigEveryImageWith + kImageBetweenImageDistance;
                orignY = (kCombinateViewWidth - kBigEveryImageWith) / 2;

                combinateImage.addView(createImageView(orignX, orignY, kBigEveryImageWith, imageArray.get(1)));

                break;
            case 3:
                // One tile centred on top at x 51, then two below at y 104.
                orignX = (kCombinateViewWidth - kBigEveryImageWith) / 2;
                orignY = 0;
                combinateImage.addView(createImageView(orignX, orignY, kBigEveryImageWith, imageArray.get(0)));

                orignX = 0;
                orignY = kBigEveryImageWith + kImageBetweenImageDistance;

                combinateImage.addView(createImageView(orignX, orignY, kBigEveryImageWith, imageArray.get(1)));

                orignX = kBigEveryImageWith + kImageBetweenImageDistance;


                combinateImage.addView(createImageView(orignX, orignY, kBigEveryImageWith, imageArray.get(2)));

                break;
            case 4:
                // A 2x2 grid with a 104 px step, the tile plus the gap.
                for (int i = 0; i < imageArray.size(); i++) {
                    int row = i / 2;
                    int column = i % 2;

                    orignX = column * (kBigEveryImageWith + kImageBetweenImageDistance);
                    orignY = row * (kBigEveryImageWith + kImageBetweenImageDistance);

                    Bitmap curImage = imageArray.get(i);

                    combinateImage.addView(createImageView(orignX, orignY, kBigEveryImageWith, curImage));
                }
                break;
            case 5:
                orignX = kW;
                orignY = kW;

                // kPicDistance is (199 - 183) / 2 = 8, the same as the usual gap.
                int kPicDistance = (kCombinateViewWidth - kSmallEveryImageWidth * 3) / 2;


                combinateImage.addView(createImageView(orignX, orignY, kSmallEveryImageWidth, imageArray.get(0)));

                orignX = kW + kSmallEveryImageWidth + kImageBetweenImageDistance;
                orignY = kW;
                combinateImage.addView(createImageView(orignX, orignY, kSmallEveryImageWidth, imageArray.get(1)));

                orignY = kW + kSmallEveryImageWidth + kImageBetweenImageDistance;

                // Images 2 to 4 use columns (i+1)%3 = 0, 1, 2, so x is 0, 69, 138 on the second
                // row at y 103, under a top pair at x 34 and 103.
                for (int i = 2; i < imageArray.size(); i++) {
                    int column = (i + 1) % 3;

                    orignX = column * (kSmallEveryImageWidth + kPicDistance);

                    Bitmap curImage = imageArray.get(i);
                    combinateImage.addView(createImageView(orignX, orignY, kSmallEveryImageWidth, curImage));
                }

                break;
            case 6:


                // Two full rows of three, moved down by kW so rows sit at y 34 and 103.
                for (int i = 0; i < imageArray.size(); i++) {
                    int row = i / 3;
                    int column = i % 3;

                    orignX = column * (kSmallEveryImageWidth + kImageBetweenImageDistance);
                    orignY = kW + row * (kSmallEveryImageWidth + kImageBetweenImageDistance);

                    Bitmap curImage = imageArray.get(i);

                    combinateImage.addView(createImageView(orignX, orignY, kSmallEveryImageWidth, curImage));
                }

                break;
            case 7:

                // One tile in the middle column of row 0. The (i+2) offset puts images 1 to 6 into
                // two full rows below, at y 69 and 138.
                orignX = kSmallEveryImageWidth + kImageBetweenImageDistance;
                orignY = 0;
                combinateImage.addView(createImageView(orignX, orignY, kSmallEveryImageWidth, imageArray.get(0)));

                for (int i = 1; i < imageArray.size(); i++) {
                    int row = (i + 2) / 3;
                    int column = (i + 2) % 3;

                    orignX = column * (kSmallEveryImageWidth + kImageBetweenImageDistance);
                    orignY = row * (kSmallEveryImageWidth + kImageBetweenImageDistance);

                    Bitmap curImage = imageArray.get(i);

                    combinateImage.addView(createImageView(orignX, orignY, kSmallEveryImageWidth, curImage));
                }
                break;
            case 8:
                // A centred pair on row 0 at x 34 and 103. The (i+1) offset puts images 2 to 7
                // into two full rows below.
                orignX = kW;
                orignY = 0;
                combinateImage.addView(createImageView(orignX, orignY, kSmallEveryImageWidth, imageArray.get(0)));

                orignX = kW + kSmallEveryImageWidth + kImageBetweenImageDistance;
                orignY = 0;
                combinateImage.addView(createImageView(orignX, orignY, kSmallEveryImageWidth, imageArray.get(1)));

                for (int i = 2; i < imageArray.size(); i++) {
                    int row = (i + 1) / 3;
                    int column = (i + 1) % 3;

                    orignX = column * (kSmallEveryImageWidth + kImageBetweenImageDistance);
                    orignY = row * (kSmallEveryImageWidth + kImageBetweenImageDistance);

                    Bitmap curImage = imageArray.get(i);

                    combinateImage.addView(createImageView(orignX, orignY, kSmallEveryImageWidth, curImage));
                }
                break;
            default:
                // Reads exactly MAX_GROUP_IMAGE_COUNT items, which the list has here because sizes
                // 0 to 8 are handled above.
                for (int i = 0; i < MAX_GROUP_IMAGE_COUNT; i++) {
                    int row = i / 3;
                    int column = i % 3;

                    orignX = column * (kSmallEveryImageWidth + kImageBetweenImageDistance);
                    orignY = row * (kSmallEveryImageWidth + kImageBetweenImageDistance);

                    Bitmap curImage = imageArray.get(i);

                    combinateImage.addView(createImageView(orignX, orignY, kSmallEveryImageWidth, curImage));
                }

                break;
        }


        // The view is never attached to a window, so it must be measured and laid out at exactly
        // 199 px before buildDrawingCache can render its children.
        combinateImage.setDrawingCacheEnabled(true);
        combinateImage.measure(android.view.View.MeasureSpec.makeMeasureSpec(kCombinateViewWidth, android.view.View.MeasureSpec.EXACTLY), android.view.View.MeasureSpec.makeMeasureSpec(kCombinateViewWidth, android.view.View.MeasureSpec.EXACTLY));
        combinateImage.layout(0, 0, combinateImage.getMeasuredWidth(), combinateImage.getMeasuredHeight());
        combinateImage.buildDrawingCache();
        Bitmap bitmap = combinateImage.getDrawingCache();

        // Copies and scales the drawing-cache bitmap to 200x200, so the caller gets a bitmap
        // separate from the view's cache.
        return createScaleBitmap(kCombinateImageWidth, kCombinateImageWidth, bitmap);

    }

    /**
     * A white square ImageView placed with setX and setY, which act as translation from the
     * parent's top-left corner. FIT_XY stretches the bitmap to fill the square without keeping its
     * aspect ratio.
     */
    private static ImageView createImageView(int x, int y, int imageViewWidth, Bitmap defaultImage) {
        ImageView smallView = new ImageView(AppContext.getContext());

        smallView.setBackgroundColor(Color.WHITE);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(imageViewWidth, imageViewWidth);
        smallView.setLayoutParams(lp);
        smallView.setX(x);
        smallView.setY(y);

        smallView.setImageBitmap(defaultImage);
        smallView.setScaleType(ScaleType.FIT_XY);

        return smallView;
    }


    // set pic to resize
    public static Point getPictureDisplaySize(int picWidth, int picHeight, float limitWidthHeight) {
        // The longer side becomes limitWidthHeight and the other keeps the aspect ratio, in float
        // and then rounded. Example: 800x600 with limit 200 gives 200x150. Square pictures take
        // the else branch and become limit by limit.
        float scaleW = picWidth;
        float scaleH = picHeight;
        if (picWidth > picHeight) {
            scaleW = limitWidthHeight;
            scaleH = (picHeight * limitWidthHeight) / picWidth;
        } else {
            scaleH = limitWidthHeight;
            scaleW = (picWidth * limitWidthHeight) / picHeight;
        }

        return new Point(Math.round(scaleW), Math.round(scaleH));
    }

    /**
     * Draws text wrapped at the bitmap width, left-aligned from the top, on a transparent bitmap.
     * Lines past the height are cut off by the bitmap edge.
     */
    public static Bitmap drawBitmapWithText(String text, int width, int height, int textSize) {
        Bitmap originBitmap = Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(originBitmap);

        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        paint.setTextSize(textSize);
        paint.setColor(AppContext.getContext().getResources().getColor(R.color.color_6c6d70a10));
        // The spacing multiplier 1.0 and extra 0.0 keep the font's normal line height, and
        // includePad true adds the font's top and bottom padding.
        StaticLayout sl = new StaticLayout(text, paint, originBitmap.getWidth(), Layout.Alignment.ALIGN_NORMAL,1.0F,0.0F,true);
        sl.draw(canvas);

        return originBitmap;
    }

    public static Bitmap createScaleBitmap(int width, int height, Bitmap bitmap) {
        // Scales with filtering to the exact size given, without keeping the aspect ratio.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }


}
