package org.cocos2dx.javascript.toolkit;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import java.io.ByteArrayOutputStream;

public class Util {

    /**
     * Decodes the file at a power-of-two sample size that keeps it at least width x height.
     * Null when the file is not an image.
     */
    private static Bitmap decodeSampled(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        options.inSampleSize = 1;
        while (options.outWidth / (options.inSampleSize * 2) >= width
                && options.outHeight / (options.inSampleSize * 2) >= height) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    private static Bitmap scale(Bitmap bitmap, float scale) {
        int width = Math.max(Math.round(bitmap.getWidth() * scale), 1);
        int height = Math.max(Math.round(bitmap.getHeight() * scale), 1);
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * The image scaled down, keeping its proportions, to fit width x height; never scaled up.
     */
    public static Bitmap zoomImage(String path, int width, int height) {
        Bitmap bitmap = decodeSampled(path, width, height);
        if (bitmap == null) {
            return null;
        }
        float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        return scale < 1 ? scale(bitmap, scale) : bitmap;
    }

    /**
     * A thumbnail of width x height: with crop, the image fills it and its centre is kept;
     * without, the image is fitted inside it.
     */
    public static Bitmap extractThumbNail(String path, int height, int width, boolean crop) {
        if (!crop) {
            return zoomImage(path, width, height);
        }
        Bitmap bitmap = decodeSampled(path, width, height);
        if (bitmap == null) {
            return null;
        }
        Bitmap filled = scale(bitmap, Math.max((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight()));
        int cropWidth = Math.min(width, filled.getWidth());
        int cropHeight = Math.min(height, filled.getHeight());
        return Bitmap.createBitmap(filled, (filled.getWidth() - cropWidth) / 2,
                (filled.getHeight() - cropHeight) / 2, cropWidth, cropHeight);
    }

    /**
     * The image file as JPEG bytes at that quality; with fitScreen it is first scaled down to the
     * activity's screen. Null when the file is not an image.
     */
    public static byte[] image2Bytes(String path, boolean fitScreen, int quality, Activity activity) {
        Bitmap bitmap;
        if (fitScreen) {
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            bitmap = zoomImage(path, metrics.widthPixels, metrics.heightPixels);
        } else {
            bitmap = BitmapFactory.decodeFile(path);
        }
        if (bitmap == null) {
            return null;
        }
        return image2Bytes(bitmap, true, quality, true);
    }

    /**
     * The bitmap as JPEG bytes: at that quality with compress, at full quality without. With
     * recycle the bitmap is freed afterwards. Null when it can't be encoded.
     */
    public static byte[] image2Bytes(Bitmap bitmap, boolean compress, int quality, boolean recycle) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        boolean encoded = bitmap.compress(Bitmap.CompressFormat.JPEG, compress ? quality : 100, out);
        if (recycle) {
            bitmap.recycle();
        }
        return encoded ? out.toByteArray() : null;
    }
}
