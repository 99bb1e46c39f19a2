/*
 * Puts the rating prompt in a window of its own over other apps when the service is created, and
 * removes it when the service is destroyed. Both buttons end with stopSelf(), which leads to
 * onDestroy and the window's removal; the rate button first opens this app's store page through
 * FloatingPromo.openStore().
 */
package com.velletix.lockscreencore;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.velletix.apps.heartlock.R;
import com.velletix.promo.AdItem;
import com.velletix.promo.FloatingPromo;
import com.velletix.resources.Resources2;

// Shows the rating prompt over other apps, and stops itself once the prompt closes.
public class FeedbackService extends Service {
    private WindowManager windowManager;
    private View promptView;

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so binding is refused.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Inflated without a parent, as the window manager rather than a view tree holds it.
        promptView = LayoutInflater.from(this).inflate(R.layout.rate_prompt, null);
        ((TextView) promptView.findViewById(R.id.rate_text)).setText(Resources2.Strings.dra_rate_app);
        promptView.findViewById(R.id.rate_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This app's own store page, opened as the promo opens another app's.
                AdItem app = new AdItem();
                app.packageName = getPackageName();
                // An AdItem carrying only this app's package name is enough for openStore() to
                // find the page.
                new FloatingPromo(FeedbackService.this, app).openStore();
                stopSelf();
            }
        });
        promptView.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopSelf();
            }
        });
        // The window is only as large as its content and takes no focus, so keys and focus stay
        // with whatever is behind the prompt.
        windowManager.addView(promptView, new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with addView in onCreate; without it the prompt would stay on screen after the
        // service stops.
        windowManager.removeView(promptView);
    }
}
