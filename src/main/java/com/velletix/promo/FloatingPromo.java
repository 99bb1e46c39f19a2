/*
 * Shows a promoted app as a draggable icon in a system overlay window, but only if that app is not
 * already installed. show builds the ImageView and its window params, attaches them through
 * WindowManager, schedules a fade after 1.5 s and starts loading the ad image into the icon. A
 * short tap opens the app's store page and removes the icon for good, while hide and restore
 * detach and reattach the same view with the same params, so a dragged position survives. The
 * touch listener and the rest of the class share layoutParams as one mutable object.
 */
package com.velletix.promo;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

public class FloatingPromo {
    private Context context;
    private WindowManager windowManager;
    private ImageView iconView;
    private AdItem adItem;
    boolean shown = false;
    /**
     * Created with no Looper argument, so it binds to the constructing thread's looper; construct
     * this class on a thread that has one, normally the UI thread.
     */
    Handler handler = new Handler();
    /**
     * Set on each ACTION_DOWN and read on ACTION_UP to tell a tap from a long press.
     */
    long touchDownTime;
    WindowManager.LayoutParams layoutParams;
    // Makes the floating icon half transparent.
    private Runnable fadeRunnable = new Runnable() {
        @Override
        public void run() {
            // Guards against the icon having been removed and nulled by openStore before the delay
            // ran out.
            if (iconView != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    iconView.setAlpha(0.5f);
                } else {
                    if (iconView.getDrawable() != null) {
                        iconView.getDrawable().setAlpha(130);
                    }
                }
            }
        }
    };

    public FloatingPromo(Context context, AdItem adItem) {
        this.adItem = adItem;
        this.context = context;
    }

    public void show() {
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // When the app is already installed nothing is created, so iconView stays null and hide
        // and restore do nothing.
        if (!AppChecker.isInstalled(context, adItem.packageName)) {
            iconView = new ImageView(context);
            iconView.setImageResource(PromoResources.Drawables.ic_launcher);
            // TYPE_PHONE draws above other apps; FLAG_NOT_FOCUSABLE keeps key input going to
            // whatever is underneath.
            layoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            // Gravity.END only exists from Ice Cream Sandwich on, so older versions use RIGHT.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
            else
                layoutParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
            // With end gravity, x is the offset from the right edge, so 0 puts the icon flush
            // against it.
            layoutParams.x = 0;
            try {
                // Lets the user drag the icon vertically; a long press does not count as a click.
                iconView.setOnTouchListener(new View.OnTouchListener() {
                    // Same object as layoutParams, so moving it also changes what restore
                    // reattaches with.
                    private WindowManager.LayoutParams params = layoutParams;
                    private int startY;
                    private int startX;
                    private float touchX;
                    private float touchY;

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        boolean handled = false;
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                touchDownTime = System.currentTimeMillis();
                                startX = this.params.x;
                                startY = this.params.y;
                                touchX = event.getRawX();
                                touchY = event.getRawY();
                                handled = false;
                                break;
                            case MotionEvent.ACTION_UP:
                                handled = false;
                                layoutParams = this.params;
                                // Returning true here consumes the UP event, so the click listener
                                // does not fire: an 80 ms press still opens the store, while a 300
                                // ms press does not.
                                if (System.currentTimeMillis() - touchDownTime > 100) {
                                    handled = true;
                                }

                                break;
                            case MotionEvent.ACTION_MOVE:
                                {
                                    handled = true;
                                    // Only y moves, relative to the vertical centre set by the
                                    // gravity: down at raw y 500, moved to 620, from startY 0
                                    // gives y = 120.
                                    this.params.y = startY + (int) (event.getRawY() - touchY);
                                    try {
                                        windowManager.updateViewLayout(iconView, this.params);
                                    } catch (Exception ex) {}
                                    break;
                                }
                            default:
                                break;
                        }

                        return handled;
                    }
                });
            }
            catch (Exception ex) {}
            iconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openStore();
                }
            });
            windowManager.addView(iconView, layoutParams);
            // The fade is posted before the image loads, and each show posts it again.
            handler.postDelayed(fadeRunnable, 1500);
            AdsManager.getInstance(context).loadImage(iconView, adItem.imagePath, 100, PromoResources.Drawables.ic_launcher);

        }
    }

    public void openStore() {
        try {
            // The market scheme needs a store app to handle it; if startActivity throws, the catch
            // retries with the store's web page.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + adItem.packageName));
            // Needed because the context may not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + adItem.packageName));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        if (iconView != null) {
            windowManager.removeView(iconView);
        }
        // Nulling the view makes later hide and restore calls no-ops and lets fadeRunnable skip
        // its work.
        iconView = null;
    }

    public void restore() {
        // Meant to follow hide, which detaches the view but keeps it; adding a view that is
        // already attached throws.
        if (iconView != null) {
            windowManager.addView(iconView, layoutParams);
        }
    }

    public void hide() {
        try {
            if (iconView != null) {
                windowManager.removeView(iconView);
            }
            // Cancels a pending fade, so a restore before 1.5 s brings back a fully opaque icon.
            handler.removeCallbacks(fadeRunnable);
        }
        catch (Exception ex) {}
    }
}
