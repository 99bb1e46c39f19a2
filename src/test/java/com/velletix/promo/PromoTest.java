/*
 * Tests the promo package against a local HTTP server started once for the class from the
 * stubs/adserver files: fetching ads into a cache, loading an ad picture into a view, and the
 * floating icon FloatingPromo adds as a window. Requests answer on background threads, so
 * waitFor() sleeps and runs the main looper until a condition holds. The window and touch helpers
 * come from FlyBitchTest.
 */
package com.velletix.promo;

import static com.velletix.lockscreencore.FlyBitchTest.touch;
import static com.velletix.lockscreencore.FlyBitchTest.windows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.androidquery.callback.BitmapAjaxCallback;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.List;
import java.util.function.BooleanSupplier;

import adserver.AdServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The ad server's stand-in answers at promo-host.example, which the surefire argLine's hosts file
// points at this machine.
@RunWith(RobolectricTestRunner.class)
public class PromoTest {
    private static HttpServer server;
    private Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startAdServer() throws Exception {
        // Port 80, the default HTTP port, serving the files under stubs/adserver for every test in
        // the class.
        server = AdServer.start(80, Path.of("stubs/adserver"));
    }

    @AfterClass
    public static void stopAdServer() {
        // stop(0) closes the server without waiting for exchanges in progress.
        server.stop(0);
    }

    // AQuery answers on a background thread, then posts to the main looper.
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 400 rounds of 25 ms, about ten seconds, before the assertion below fails.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static AdItem ad(String packageName) {
        AdItem ad = new AdItem();
        ad.packageName = packageName;
        ad.imagePath = "starlock.png";
        return ad;
    }

    @Test
    public void fetchAdsKeepsOtherAppsAdsWithTheDay() throws Exception {
        AdsManager ads = new AdsManager(app);
        // Nothing is cached before the first fetch.
        assertNull(ads.getCachedAds());
        // Two ads for this app's package; both returned ads belong to other packages.
        ads.fetchAds("com.velletix.apps.heartlock", 2);
        waitFor(() -> ads.getCachedAds() != null);
        List<AdItem> items = ads.getCachedAds();
        assertEquals(2, items.size());
        assertEquals("Star Lock", items.get(0).name);
        assertEquals("A lock screen of stars", items.get(0).description);
        assertEquals("com.velletix.apps.starlock", items.get(0).packageName);
        assertEquals("starlock.png", items.get(0).imagePath);
        assertEquals("com.velletix.apps.roselock", items.get(1).packageName);
        // The stored day is expected to equal today's epoch day count in UTC.
        assertEquals(LocalDate.now(ZoneOffset.UTC).toEpochDay(), ads.daysSinceUpdate());
    }

    @Test
    public void loadImagePutsTheAdsPictureInTheView() throws Exception {
        // Clears AQuery's bitmap cache so the picture comes from the server, not from an earlier
        // test.
        BitmapAjaxCallback.clearCache();
        ImageView view = new ImageView(app);
        // A width of 100 with the launcher icon as fallback; the picture is expected at 96 by 72
        // pixels.
        new AdsManager(app).loadImage(view, "starlock.png", 100, PromoResources.Drawables.ic_launcher);
        waitFor(() -> view.getDrawable() instanceof BitmapDrawable);
        Bitmap picture = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(96, picture.getWidth());
        assertEquals(72, picture.getHeight());
    }

    @Test
    public void floatingIconForAnAppNotInstalled() throws Exception {
        FloatingPromo promo = new FloatingPromo(app, ad("com.velletix.apps.starlock"));
        promo.show();
        View icon = windows().get(0);
        // After 1.5 seconds without touches the icon fades to half opacity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(0.5f, icon.getAlpha(), 0);

        touch(icon, MotionEvent.ACTION_DOWN, 10, 100);
        // A 60-pixel drag downward moves the window's y by the same 60 pixels.
        touch(icon, MotionEvent.ACTION_MOVE, 10, 160);
        assertEquals(60, ((WindowManager.LayoutParams) icon.getLayoutParams()).y);
        Thread.sleep(150);
        // After a move and a 150 ms hold, the release starts no activity.
        touch(icon, MotionEvent.ACTION_UP, 10, 160);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        // hide() removes the window and restore() adds the same view back.
        promo.hide();
        assertTrue(windows().isEmpty());
        promo.restore();
        assertEquals(icon, windows().get(0));

        // A tap without movement opens the advertised app's store page and removes the icon.
        touch(icon, MotionEvent.ACTION_DOWN, 10, 100);
        touch(icon, MotionEvent.ACTION_UP, 10, 100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=com.velletix.apps.starlock", shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(windows().isEmpty());

        // An ad for this app itself adds no window.
        new FloatingPromo(app, ad(app.getPackageName())).show();
        assertTrue(windows().isEmpty());
    }
}
