/*
 * Keeps each RecyclingBitmapDrawable's display count in step with what this view shows, so a
 * bitmap is recycled once no view shows it.
 */
package com.velletix.internal.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

// Tells a RecyclingBitmapDrawable when it is shown and when it is dropped or leaves the window.
public class RecyclingImageView extends ImageView {

    public RecyclingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Setting null first counts the current drawable down, so leaving the window releases its
        // bitmap.
        setImageDrawable(null);
        super.onDetachedFromWindow();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        Drawable previous = getDrawable();
        super.setImageDrawable(drawable);
        // The new drawable is counted up before the old one is counted down, so setting the same
        // drawable again leaves its count unchanged instead of letting it reach zero and recycle.
        setIsDisplayed(drawable, true);
        setIsDisplayed(previous, false);
    }

    private static void setIsDisplayed(Drawable drawable, boolean displayed) {
        if (drawable instanceof RecyclingBitmapDrawable) {
            ((RecyclingBitmapDrawable) drawable).setIsDisplayed(displayed);
        }
    }
}
