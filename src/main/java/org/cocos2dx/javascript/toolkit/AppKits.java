/*
 * Stateless static helpers the bridge calls for asset text, hashing, bitmap conversion, permission
 * checks and file writes; PermissionHelper relies on the permission check to find what is still
 * missing.
 */
package org.cocos2dx.javascript.toolkit;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AppKits {
    private static final String TAG = "AppKitsLog";

    /**
     * The text of a file in the app's assets.
     */
    public static String getJson(Context context, String fileName) throws IOException {
        try (InputStream is = context.getAssets().open(fileName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads in 4096-byte chunks until read returns -1, holding the whole asset in memory.
            byte[] buffer = new byte[4096];
            int n;
            while ((n = is.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Decoding once at the end, not per chunk, keeps a multi-byte UTF-8 character that is
            // split across two chunks intact.
            return out.toString("UTF-8");
        }
    }

    /**
     * The 32 lower-case hex digits of the MD5 of the string's UTF-8 bytes.
     */
    public static String md5Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            // Signum 1 makes the digest a non-negative number, and %032x restores leading zeros: a
            // digest whose first byte is 0x0a would otherwise print as 31 digits.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must supply MD5, so this only turns the checked exception into
            // an unchecked one.
            throw new IllegalStateException(e);
        }
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables without an intrinsic size report -1; clamping gives a 1x1 bitmap instead of a
        // createBitmap failure on a non-positive size.
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    public static boolean granted(Activity activity, String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Writes data to dir/fileName, making dir if needed. False when it can't be written.
     */
    public static boolean writeFile(String dir, String fileName, byte[] data) {
        File folder = new File(dir);
        // The mkdirs result is not checked: when the folder can't be made, the open below fails
        // and false is returned.
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(folder, fileName))) {
            out.write(data);
            return true;
        } catch (IOException e) {
            Log.d(TAG, "writeFile failed: " + e);
            return false;
        }
    }
}
