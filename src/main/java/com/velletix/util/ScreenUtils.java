/*
 * Reads the default display's size from the window manager into a new Point on each call, without
 * caching.
 */
package com.velletix.util;

import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

public class ScreenUtils {

    // The display's size in pixels.
    public static Point getScreenSize(Context context) {
        Point size = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(size);
        return size;
    }
}
