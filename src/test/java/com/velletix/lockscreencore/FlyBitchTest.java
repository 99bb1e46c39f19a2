/*
 * Exercises the FlyBitch service under Robolectric through the windows it adds, its foreground
 * notification and the "SettingPreference" and "RatePrompt" preferences. Helpers build the common
 * steps: lock() stores settings and starts the service, draw() swipes to the pattern page and
 * traces cells on its grid, unlock() draws the stored pattern and destroys the service, and
 * windows() reads the views held by the shadow window manager. Phone state is driven through the
 * shadow TelephonyManager and timing by advancing the main looper by hand. The last tests check
 * SignalWidget levels and RatePromptBuilder counting directly.
 */
package com.velletix.lockscreencore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.velletix.apps.heartlock.R;
import com.velletix.internal.ui.RecyclingBitmapDrawable;
import com.velletix.internal.widget.SignalWidget;
import com.velletix.rating.PromptTrigger;
import com.velletix.rating.RatePromptBuilder;
import com.velletix.resources.Resources2;
import com.velletix.util.ScreenUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class FlyBitchTest {
    /**
     * Robolectric gives each test a fresh application and preferences, so settings written in one
     * test do not reach the next.
     */
    private Application app = RuntimeEnvironment.getApplication();
    private SharedPreferences settings = app.getSharedPreferences("SettingPreference", Context.MODE_PRIVATE);
    /**
     * Setting call, signal, SIM or service state on this shadow notifies the listeners the service
     * registered.
     */
    private ShadowTelephonyManager telephony = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));

    /**
     * Each check has only one window open, so the tests take the first view as the lock or prompt
     * window.
     */
    public static List<View> windows() {
        Object windowManager = RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
    }

    public static void touch(View view, int action, float x, float y) {
        // Down and event times of 0 are enough, as the handlers read only the action and the
        // position.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    // Starts the service as Android does, with the lock on and the pattern 0-1-2-5 stored.
    private ServiceController<FlyBitch> lock() {
        // commit() writes synchronously, so the values are in place before the service reads them.
        settings.edit().putBoolean("check_box", true).putString("Pattern", "0125").commit();
        // No flags and start id 1, as for a first start.
        ServiceController<FlyBitch> controller = Robolectric.buildService(FlyBitch.class).create().startCommand(0, 1);
        // Runs the work the service posted while starting.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    // Swipes to page 0, as the user does, and draws the cells on the grid.
    private static void draw(FlyBitch lock, int... cells) {
        // A left-to-right swipe brings the flipper to page 0, where the pattern grid is, as
        // swipesMoveBetweenThePages shows.
        swipe(windows().get(0), 20, 200);
        shadowOf(Looper.getMainLooper()).idle();
        View grid = lock.patternView;
        for (int i = 0; i < cells.length; i++) {
            // Cell n lies at column n % 3 and row n / 3 and is touched at its centre: for cell 5
            // on a 300 by 300 grid that is x = 2.5 * 100 = 250 and y = 1.5 * 100 = 150, which
            // LockPatternView maps back to row 1, column 2.
            touch(grid, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE,
                    (cells[i] % 3 + .5f) * grid.getWidth() / 3, (cells[i] / 3 + .5f) * grid.getHeight() / 3);
        }
        // The up position adds no cell, so (0, 0) only ends the stroke and reports the pattern.
        touch(grid, MotionEvent.ACTION_UP, 0, 0);
    }

    private void unlock(ServiceController<FlyBitch> controller) {
        // The stored 0-1-2-5 pattern; the service has to stop itself before destroy() runs its
        // teardown.
        draw(controller.get(), 0, 1, 2, 5);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
    }

    private static void swipe(View root, float fromX, float toX) {
        // A down and an up with no move between; only the horizontal direction differs between the
        // tests' swipes, 20 to 200 and 200 to 20.
        touch(root, MotionEvent.ACTION_DOWN, fromX, 10);
        touch(root, MotionEvent.ACTION_UP, toX, 10);
    }

    @Test
    public void offStopsAtOnceWithoutWindowOrNotification() {
        // A service with the lock off, then one with the lock on but no stored pattern; each must
        // stop itself in onCreate without a foreground notification, and neither may add a window.
        settings.edit().putBoolean("check_box", false).putString("Pattern", "0125").commit();
        FlyBitch off = Robolectric.buildService(FlyBitch.class).create().get();
        settings.edit().putBoolean("check_box", true).remove("Pattern").commit();
        FlyBitch noPattern = Robolectric.buildService(FlyBitch.class).create().get();
        for (FlyBitch service : new FlyBitch[] {off, noPattern}) {
            assertTrue(shadowOf(service).isStoppedBySelf());
            assertNull(shadowOf(service).getLastForegroundNotification());
        }
        assertTrue(windows().isEmpty());
    }

    @Test
    public void onShowsFullScreenPortraitLockInTheForeground() {
        ServiceController<FlyBitch> controller = lock();
        // Exactly one window, filling the screen at the system error type and fixed to portrait.
        assertEquals(1, windows().size());
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) windows().get(0).getLayoutParams();
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, params.width);
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, params.height);
        assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, params.type);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, params.screenOrientation);
        // The service runs in the foreground with an ongoing notification reading Locked.
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals("Locked", shadowOf(notification).getContentText());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        ViewFlipper flipper = windows().get(0).findViewById(R.id.flipper);
        // The first shown page is 1; page 0 holds the grid.
        assertEquals(1, flipper.getDisplayedChild());
        flipper.setDisplayedChild(0);
        // A second start command, start id 2, brings the flipper back to page 1 after it was moved
        // to page 0.
        controller.startCommand(0, 2);
        assertEquals(1, flipper.getDisplayedChild());
    }

    @Test
    public void storedPatternUnlocksAndWrongOneIsClearedAfterASecond() {
        ServiceController<FlyBitch> controller = lock();
        FlyBitch lock = controller.get();
        // A wrong pattern of three cells is drawn first.
        draw(lock, 0, 1, 2);
        // It is still on the grid at 900 ms and gone at 1000 ms, and the service keeps running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertTrue(lock.patternView.hasPattern());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(lock.patternView.hasPattern());
        assertFalse(shadowOf(lock).isStoppedBySelf());

        // The same service then accepts the stored pattern, stops and removes its window.
        unlock(controller);
        assertTrue(windows().isEmpty());
    }

    @Test
    public void clockShowsTimeAndDateEachSecondUnlessHidden() {
        ServiceController<FlyBitch> controller = lock();
        TextView time = windows().get(0).findViewById(R.id.hourMinute);
        TextView date = windows().get(0).findViewById(R.id.fullDate);
        // Time as two-digit hours and minutes with AM or PM, date as short weekday, short month,
        // two-digit day and four-digit year; each text is passed as the failure message.
        assertTrue(time.getText().toString(), time.getText().toString().matches("\\d\\d:\\d\\d [AP]M"));
        assertTrue(date.getText().toString(), date.getText().toString().matches("[A-Z][a-z]{2}, [A-Z][a-z]{2} \\d\\d, \\d{4}"));
        // Blanking the time and advancing one second shows a repeating update rewrites it, not
        // only the first one at start.
        time.setText("");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(time.getText().toString().isEmpty());

        controller.destroy();
        // With the show-date-time setting off, a new lock hides both fields.
        settings.edit().putBoolean("KEY_SHOW_DATE_TIME", false).commit();
        lock();
        assertEquals(View.GONE, windows().get(0).findViewById(R.id.hourMinute).getVisibility());
        assertEquals(View.GONE, windows().get(0).findViewById(R.id.fullDate).getVisibility());
    }

    @Test
    public void swipesMoveBetweenThePages() {
        lock();
        View root = windows().get(0);
        ViewFlipper flipper = root.findViewById(R.id.flipper);
        // From page 1 a right-to-left swipe stays on page 1.
        swipe(root, 200, 20);
        assertEquals(1, flipper.getDisplayedChild());
        // A left-to-right swipe goes to page 0 with a sliding animation.
        swipe(root, 20, 200);
        assertEquals(0, flipper.getDisplayedChild());
        assertTrue(flipper.getInAnimation() instanceof TranslateAnimation);
        // At page 0 another left-to-right swipe stays, and a right-to-left one returns to page 1.
        swipe(root, 20, 200);
        assertEquals(0, flipper.getDisplayedChild());
        swipe(root, 200, 20);
        assertEquals(1, flipper.getDisplayedChild());
    }

    @Test
    public void backgroundComesFromPictureFileElseOwnWalls() throws Exception {
        android.graphics.Point screen = ScreenUtils.getScreenSize(app);
        File picture = File.createTempFile("background", ".png");
        picture.deleteOnExit();
        // A picture several times the screen size plus a few pixels; the assertions require the
        // shown bitmap to come out at exactly the screen's width and height.
        ImageIO.write(new BufferedImage(screen.x * 4 + 3, screen.y * 4 + 3, BufferedImage.TYPE_INT_RGB), "png", picture);
        settings.edit().putString("BACKGROUND", picture.getPath()).commit();
        ServiceController<FlyBitch> controller = lock();
        // The background is a RecyclingBitmapDrawable, so once destroy() removes the window its
        // display count falls to zero and the bitmap is recycled.
        Bitmap bitmap = ((RecyclingBitmapDrawable) controller.get().backgroundView.getDrawable()).getBitmap();
        assertEquals(screen.x, bitmap.getWidth());
        assertEquals(screen.y, bitmap.getHeight());
        controller.destroy();
        assertTrue(bitmap.isRecycled());

        // No picture, and a selected skin package that is not installed.
        settings.edit().remove("BACKGROUND").putString("KEY_SELECTED_SKIN", "com.example.skin.missing").commit();
        FlyBitch lock = lock().get();
        // The setting falls back to this app's own package, and the background becomes one of its
        // wall0 to wall6 drawables.
        assertEquals(app.getPackageName(), settings.getString("KEY_SELECTED_SKIN", null));
        int wall = shadowOf(lock.backgroundView.getDrawable()).getCreatedFromResId();
        assertTrue(app.getResources().getResourceEntryName(wall).matches("wall[0-6]"));
    }

    @Test
    public void heartAndHighlightRunTheirFrames() {
        FlyBitch lock = lock().get();
        AnimationDrawable heart = lock.heartAnimation;
        // The heart runs 25 looping frames, anim_0151 to anim_0175, the last lasting 100 ms, and
        // is already running once locked.
        assertEquals(25, heart.getNumberOfFrames());
        assertEquals(R.drawable.anim_0151, shadowOf(heart.getFrame(0)).getCreatedFromResId());
        assertEquals(R.drawable.anim_0175, shadowOf(heart.getFrame(24)).getCreatedFromResId());
        assertEquals(100, heart.getDuration(24));
        assertFalse(heart.isOneShot());
        assertTrue(heart.isRunning());
        AnimationDrawable highlight = (AnimationDrawable) windows().get(0).findViewById(R.id.highlight).getBackground();
        // The highlight runs 10 looping frames; the ninth lasts 200 ms and the tenth 2000 ms.
        assertEquals(10, highlight.getNumberOfFrames());
        assertEquals(R.drawable.t10, shadowOf(highlight.getFrame(9)).getCreatedFromResId());
        assertEquals(200, highlight.getDuration(8));
        assertEquals(2000, highlight.getDuration(9));
        assertFalse(highlight.isOneShot());
        assertTrue(highlight.isRunning());
    }

    @Test
    public void ringingCallHidesTheLockUntilIdle() {
        FlyBitch lock = lock().get();
        // A ringing call hides the whole lock window and stops the heart; returning to idle shows
        // it and starts the heart again.
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertEquals(View.GONE, windows().get(0).getVisibility());
        assertFalse(lock.heartAnimation.isRunning());
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(View.VISIBLE, windows().get(0).getVisibility());
        assertTrue(lock.heartAnimation.isRunning());
    }

    @Test
    public void signalWidgetShowsLevelAndOperatorInPlaceOfTheStatusBar() {
        ServiceController<FlyBitch> controller = lock();
        SignalWidget widget = controller.get().signalWidget;
        telephony.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        // GSM strength of -113 + 2 * 10 dBm is ASU 10, which SignalWidget maps to level 3, a
        // drawable level of 3 * 10000 / 4 = 7500.
        telephony.setSignalStrength(signal(new CellSignalStrengthGsm(-113 + 2 * 10, 0, Integer.MAX_VALUE), new CellSignalStrengthCdma()));
        assertEquals(7500, widget.getCompoundDrawables()[0].getLevel());
        telephony.setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        // CDMA at -90 dBm is at least -95 but below -85, so level 2 and a drawable level of 5000.
        telephony.setSignalStrength(signal(new CellSignalStrengthGsm(), new CellSignalStrengthCdma(-90, -10, -120, -10, 8)));
        assertEquals(5000, widget.getCompoundDrawables()[0].getLevel());
        telephony.setNetworkOperatorName("Operator");
        // With the SIM absent the operator text stays empty.
        telephony.setSimState(TelephonyManager.SIM_STATE_ABSENT);
        telephony.setServiceState(new ServiceState());
        assertEquals("", widget.getText().toString());
        // Once the SIM is ready, a new service state shows the operator name.
        telephony.setSimState(TelephonyManager.SIM_STATE_READY);
        telephony.setServiceState(new ServiceState());
        assertEquals("Operator", widget.getText().toString());

        controller.destroy();
        // With the hide-status-bar setting off, the lock has no signal widget and uses the alert
        // window type instead of the error type.
        settings.edit().putBoolean("KEY_HIDE_STATUS_BAR", false).commit();
        lock();
        assertNull(windows().get(0).findViewById(R.id.signal_widget));
        assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, ((WindowManager.LayoutParams) windows().get(0).getLayoutParams()).type);
    }

    /**
     * The constructor takes CDMA first and GSM second, the reverse of this helper's parameters.
     */
    private static SignalStrength signal(CellSignalStrengthGsm gsm, CellSignalStrengthCdma cdma) {
        return new SignalStrength(cdma, gsm, new CellSignalStrengthWcdma(), new CellSignalStrengthTdscdma(),
                new CellSignalStrengthLte(), new CellSignalStrengthNr());
    }

    @Test
    public void signalLevelsFollowTheThresholds() {
        // Built directly, with no service, to check the mapping alone.
        SignalWidget widget = new SignalWidget(app, null);
        // Pairs of input and expected level, taken at the band edges: ASU 2 gives 0 and 3 gives 1,
        // -76 dBm gives 3 and -75 gives 4; each level shows as level * 2500 on the bar.
        int[][] gsm = {{99, 0}, {2, 0}, {3, 1}, {5, 2}, {8, 3}, {11, 3}, {12, 4}, {31, 4}};
        int[][] cdma = {{-101, 0}, {-100, 1}, {-95, 2}, {-85, 3}, {-76, 3}, {-75, 4}};
        for (int[] c : gsm) {
            widget.setSignalStrength(c[0], TelephonyManager.PHONE_TYPE_GSM);
            assertEquals("ASU " + c[0], c[1] * 2500, widget.getCompoundDrawables()[0].getLevel());
        }
        for (int[] c : cdma) {
            widget.setSignalStrength(c[0], TelephonyManager.PHONE_TYPE_CDMA);
            assertEquals("dBm " + c[0], c[1] * 2500, widget.getCompoundDrawables()[0].getLevel());
        }
    }

    @Test
    public void thirteenthCountedUnlockADayOnPromptsForARating() {
        // Twelve unlocks counted, the first a day ago.
        app.getSharedPreferences("RatePrompt", Context.MODE_PRIVATE).edit()
                .putInt("count", 11).putLong("since", System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS).commit();
        // One more counted unlock, which does not yet prompt.
        unlock(lock());
        ServiceController<FlyBitch> called = lock();
        // An unlock after a call, and a start with the lock off, are expected not to count; the
        // null check shows none of them started the prompt.
        telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE);
        unlock(called);
        settings.edit().putBoolean("check_box", false).commit();
        Robolectric.buildService(FlyBitch.class).create().destroy();
        assertNull(shadowOf(app).getNextStartedService());

        // The next plain unlock reaches the threshold and starts FeedbackService.
        unlock(lock());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FeedbackService.class.getName(), started.getComponent().getClassName());
        // Created from the captured intent, so its prompt becomes the only window.
        FeedbackService feedback = Robolectric.buildService(FeedbackService.class, started).create().get();
        View prompt = windows().get(0);
        assertEquals(app.getString(Resources2.Strings.dra_rate_app), ((TextView) prompt.findViewById(R.id.rate_text)).getText().toString());
        prompt.findViewById(R.id.rate_button).performClick();
        // The rate button opens this app's own store page and stops the service.
        assertEquals("market://details?id=com.velletix.apps.heartlock", shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(shadowOf(feedback).isStoppedBySelf());
    }

    @Test
    public void promptWaitsForTheThresholdAndTheIntervalThenCountsAgain() {
        SharedPreferences counts = app.getSharedPreferences("RatePrompt", Context.MODE_PRIVATE);
        // A threshold of 2 and a one-day interval.
        RatePromptBuilder builder = RatePromptBuilder.with(app).setInterval(DateUtils.DAY_IN_MILLIS).setThreshold(2).setTrigger(PromptTrigger.INCREMENTAL);
        // Two calls reach the count but not the day.
        assertFalse(builder.shouldPrompt());
        assertFalse(builder.shouldPrompt());
        // Moving the stored start back a day lets the third call prompt, after which the fourth
        // starts counting again from one.
        counts.edit().putLong("since", System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS).commit();
        assertTrue(builder.shouldPrompt());
        assertFalse(builder.shouldPrompt());
    }
}
