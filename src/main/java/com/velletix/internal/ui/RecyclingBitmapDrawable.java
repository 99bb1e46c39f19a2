package com.velletix.internal.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

// A bitmap that is recycled once no RecyclingImageView shows it any longer.
public class RecyclingBitmapDrawable extends BitmapDrawable {
    private int displayCount;

    public RecyclingBitmapDrawable(Resources resources, Bitmap bitmap) {
        super(resources, bitmap);
    }

    void setIsDisplayed(boolean displayed) {
        displayCount += displayed ? 1 : -1;
        if (displayCount <= 0 && getBitmap() != null && !getBitmap().isRecycled()) {
            getBitmap().recycle();
        }
    }
}
