package com.ls.tlkj.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Smaller copies of picked pictures for upload.
 */
public class ImageCompressUtils {
    private static final int MAX_SIDE = 1280;

    /**
     * A JPEG copy in the cache dir, scaled down by powers of two until its longer side is at most
     * MAX_SIDE. A file that does not decode as a picture, or a copy that cannot be written, gives
     * the original file back.
     */
    public static File getFile(Context context, String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return new File(path);
        }
        File file = new File(context.getCacheDir(), "compress_" + Integer.toHexString(path.hashCode()) + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        } catch (IOException e) {
            e.printStackTrace();
            return new File(path);
        }
        return file;
    }
}
