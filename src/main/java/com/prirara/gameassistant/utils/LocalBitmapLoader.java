/*
 * Shared instance that decodes the image file at a path into a Bitmap with default options.
 * BitmapFactory.decodeFile gives null when the file is missing or cannot be decoded.
 */
package com.prirara.gameassistant.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class LocalBitmapLoader {

    private static final LocalBitmapLoader instance = new LocalBitmapLoader();

    public static LocalBitmapLoader getInstance() {
        return instance;
    }

    public Bitmap getLocalBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }
}
