/*
 * Shows a full-screen pattern lock as a system overlay window, run from a started foreground
 * service. onCreate builds it only when the "check_box" preference is set and a saved "Pattern"
 * exists; it then loads a background, starts two frame animations, starts a clock ticker and adds
 * the view to the WindowManager. A matching pattern calls stopSelf, and onDestroy takes everything
 * down again and may start FeedbackService. A PhoneStateListener hides the overlay while a call
 * rings and shows it again when the line goes idle, and it feeds signal and operator data to the
 * optional signal widget.
 */
package com.velletix.lockscreencore;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.velletix.apps.heartlock.R;
import com.velletix.rating.PromptTrigger;
import com.velletix.rating.RatePromptBuilder;
import com.velletix.util.BitmapLoader;
import com.velletix.util.DebugLog;
import com.velletix.util.ScreenUtils;
import com.velletix.internal.PatternCell;
import com.velletix.internal.ui.RecyclingBitmapDrawable;
import com.velletix.internal.ui.RecyclingImageView;
import com.velletix.internal.widget.LockPatternView;
import com.velletix.internal.widget.PatternUtils;
import com.velletix.internal.widget.SignalWidget;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class FlyBitch extends Service implements View.OnTouchListener{

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private WindowManager windowManager;
    private ViewGroup rootView;
    /**
     * X of the last ACTION_DOWN, compared with the ACTION_UP X to tell the swipe direction.
     */
    private float touchDownX;
    private ViewFlipper flipper;
    TextView hourMinuteView, fullDateView; Date currentDate; String timeFormat, dateFormat; SharedPreferences prefs ; 
    RecyclingImageView backgroundView; Runnable clockTicker; LockPatternView patternView;
    Handler handler = new Handler();
    WindowManager.LayoutParams layoutParams;
    AnimationDrawable heartAnimation;
    TelephonyManager telephonyManager;
    TelephonyListener callListener; SignalWidget signalWidget;
    Handler idleHandler = new Handler();
    /**
     * Cleared when the lock never showed or a call went off-hook, so onDestroy skips the rating
     * prompt.
     */
    boolean showFeedback = true;
    

    /**
     * Runs on the main handler once per second; the text views must already be found, which
     * onCreate does before the ticker first runs.
     */
    private void updateClock() {
        currentDate = Calendar.getInstance().getTime();
        timeFormat = "hh:mm a";
        hourMinuteView.setText(DateFormat.format(timeFormat, currentDate).toString().toUpperCase());
        dateFormat = "EEE, MMM dd, yyyy"; 
        fullDateView.setText(DateFormat.format(dateFormat, currentDate));
    }
    
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
    	// flipper is null until onCreate has built the overlay, and stays null when the lock is
    	// disabled; a repeated start returns the flipper to child 1, the page onCreate shows
    	// first.
    	if(flipper!=null)
    	flipper.setDisplayedChild(1);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
    public void onCreate() {
        super.onCreate();
        prefs = getSharedPreferences("SettingPreference", MODE_PRIVATE);
        
        // Both conditions are needed: the lock must be enabled and a non-empty pattern saved, or
        // there would be nothing to unlock with. Otherwise the else branch stops the service at
        // once.
        if(prefs.getBoolean("check_box", false) && !TextUtils.isEmpty(prefs.getString("Pattern", ""))) {
            windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            LayoutInflater inflater = LayoutInflater.from(this);
            // The hidden status bar variant uses a layout that holds a SignalWidget; in the other
            // layout signalWidget stays null, and the telephony callbacks check for that.
            if(prefs.getBoolean("KEY_HIDE_STATUS_BAR", true)) {
                rootView = (ViewGroup)inflater.inflate(R.layout.activity_lock1, null);
                signalWidget = (SignalWidget)rootView.findViewById(R.id.signal_widget);
            } else  
            rootView = (ViewGroup)inflater.inflate(R.layout.activity_lock, null);
            
            Notification notification = new NotificationCompat.Builder(this)
            .setSmallIcon(R.drawable.ic_launcher) 
            .setContentText("Locked")
            .setOngoing(true)
	        .build();
            	// Moves the service to the foreground with an ongoing "Locked" notification while
            	// the overlay is up; onDestroy removes it with stopForeground(true).
            	startForeground(10002, notification);
            backgroundView = (RecyclingImageView)rootView.findViewById(R.id.layout_parent);
            patternView = (LockPatternView) rootView.findViewById(R.id.pattern);

            patternView.setOnPatternListener(new LockPatternView.OnPatternListener() { 
                @Override
                public void onPatternStart() {
                    // do nothing
                }

                @Override
                public void onPatternDetected(List<PatternCell> pattern) {
                    // The drawn cells are turned into a string and compared with the saved
                    // "Pattern" string, so both must be made by the same PatternUtils encoding.
                    String strValue = PatternUtils.patternToString(pattern);
                    String password = prefs.getString("Pattern", "");
                    if (strValue != null && strValue.equals(password)) {
                        // Unlocking is just stopping the service; onDestroy removes the overlay
                        // window.
                        stopSelf();
                    } else {
                        // A wrong pattern stays on screen for 1000 ms before it is cleared.
                        handler.postDelayed(new Runnable(){

                            @Override
                            public void run() {
                                // The check keeps the clear from wiping out a pattern the user has
                                // started since the wrong one and is still drawing.
                                if(patternView.hasPattern() && !patternView.isInProgress()) {
                                    patternView.clearPattern();
                                    patternView.invalidate();
                                }
                            }

                        }, 1000);
                    }
                }

                @Override
                public void onPatternCleared() {
                    // Do nothing
                }
            });

            // These calls come before the flipper is looked up, so they depend only on rootView.
            loadBackground();
            startHeartAnimation();
            startHighlightAnimation();
            flipper = (ViewFlipper)rootView.findViewById(R.id.flipper);
            flipper.setDisplayedChild(1);
            rootView.setOnTouchListener(this);

            hourMinuteView = (TextView)rootView.findViewById(R.id.hourMinute);
            fullDateView = (TextView) rootView.findViewById(R.id.fullDate);
            if(prefs.getBoolean("KEY_SHOW_DATE_TIME", true)) {
                clockTicker = new Runnable(){

                    @Override
                    public void run() {
                        FlyBitch.this.updateClock();

                        // Reschedule on the next whole second
                        final long start = SystemClock.uptimeMillis();
                        // Rounds up to the next whole second of uptime, e.g. start 12345 gives
                        // 12345 + 1000 - 345 = 13000. At an exact second such as 13000 it gives
                        // 14000, one full second later.
                        final long end = start + 1000 - start % 1000;
                        handler.postAtTime(clockTicker, end);
                    }

                };

                // The first run paints the clock at once and schedules every later tick; onDestroy
                // removes the pending ticker.
                clockTicker.run();
            } else {
                hourMinuteView.setVisibility(View.GONE);
                fullDateView.setVisibility(View.GONE);
            }


            if(Build.VERSION.SDK_INT>Build.VERSION_CODES.FROYO) {
                
            }
            
            callListener=new TelephonyListener();
            patternView.setPracticeMode(true);
            // Without the hidden status bar option the overlay is a TYPE_SYSTEM_ALERT window with
            // FLAG_LAYOUT_NO_LIMITS only.
            int windowType = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT; 
            int flag = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
            
            if(prefs.getBoolean("KEY_HIDE_STATUS_BAR", true)) {
                // With the option on, the window type is TYPE_SYSTEM_ERROR, and
                // FLAG_LAYOUT_IN_SCREEN is added so the view is laid out over the whole screen.
                windowType = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;        
                flag = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN; 
            } 
            layoutParams = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, windowType, flag, PixelFormat.RGBA_8888);



            layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            layoutParams.gravity = Gravity.CENTER;
            layoutParams.x = 0;
            layoutParams.y = 0;
            // The window is added only after all views are wired, so the user never sees it half
            // set up.
            windowManager.addView(rootView, layoutParams);
            telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
            // One listener gets call state, signal strength and service state updates; onDestroy
            // unregisters it with LISTEN_NONE.
            telephonyManager.listen(callListener, PhoneStateListener.LISTEN_CALL_STATE|PhoneStateListener.LISTEN_SIGNAL_STRENGTHS|PhoneStateListener.LISTEN_SERVICE_STATE);
        }else {

            showFeedback = false; 
            stopSelf();
        }

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Every path returns false, so the touch is never marked as consumed.
        switch (event.getAction()) {

        case MotionEvent.ACTION_DOWN: {
            touchDownX = event.getX();
            break;
        }
        case MotionEvent.ACTION_UP: {
            float currentX = event.getX();
            DebugLog.log("111111111");
            // Handling left to right screen swap.
            if (touchDownX < currentX) {

                DebugLog.log("22222222");
                if(flipper.getDisplayedChild()==0) {
                    return false;
                }
               
                flipper.setInAnimation(this, R.anim.in_from_left);
                flipper.setOutAnimation(this, R.anim.out_to_right);

                // Swapping
                flipper.showNext();
                return false;

            }

            // Handling right to left screen swap.
            if (touchDownX > currentX) {
                if(flipper.getDisplayedChild()==1) {
                    return false;
                }

                flipper.setInAnimation(this, R.anim.in_from_right);
                flipper.setOutAnimation(this, R.anim.out_to_left);

                // Swapping
                flipper.showPrevious();
            }

            break;
        }
        }
        return false;
    }
    
    private void loadBackground() {
        // The source is chosen in order: a stored image file, then a random "wall" drawable from a
        // selected skin package, then a random one from this app.
        String bkgPath = prefs.getString("BACKGROUND", "");
        Resources cResources=null;
        if(!TextUtils.isEmpty(bkgPath)) {
            Point screenDimensions = ScreenUtils.getScreenSize(this);
            if(new File(bkgPath).exists()) {
                try {
                    // The image is decoded with sampling to the screen size, so a large file is
                    // not loaded at full resolution.
                    Bitmap bitmap = BitmapLoader.decodeSampledBitmap(bkgPath, screenDimensions.x, screenDimensions.y);
                    this.backgroundView.setImageDrawable(new RecyclingBitmapDrawable(getResources(), bitmap));
                }catch(Exception e) {
                    e.printStackTrace();
                }
                // Returns even when decoding failed, so in that case no fallback background is
                // set.
                return;
            }
        }

        String currSelectedSkinName = prefs.getString("KEY_SELECTED_SKIN", getPackageName());
        if(!currSelectedSkinName.equals(getPackageName())) {
            try {
                cResources = getPackageManager().getResourcesForApplication(currSelectedSkinName);
                List<Integer> resources = new ArrayList<Integer>(); 
                int i = 0;
                // Probes wall0, wall1 and so on until getIdentifier returns 0; e.g. if only wall0
                // to wall2 exist, three ids are kept and one is picked at random.
                do {
                    int wallId = cResources.getIdentifier("wall" + i, "drawable", currSelectedSkinName);
                    if (wallId == 0) {
                        if (resources.size() > 0) {
                            Drawable mDrawable = ResourcesCompat.getDrawable(cResources, resources.get(new Random().nextInt(resources.size())), null); 
                            backgroundView.setImageDrawable(mDrawable);
                            return;
                        }

                        // A skin without any wall drawable falls through to this app's own
                        // resources.
                        break;
                    }

                    resources.add(wallId);
                    i++;
                } while (true);
            } catch (PackageManager.NameNotFoundException e) {
                // A skin package that is no longer installed is reset to this app's own package,
                // so later calls skip the lookup.
                prefs.edit().putString("KEY_SELECTED_SKIN", getPackageName()).apply();
            }

        }
        cResources = getResources();
        // Picks one of wall0 to wall6 from this app's own drawables.
        int wallIndex = new Random().nextInt(7);
        int resId = cResources.getIdentifier("wall" + wallIndex, "drawable", getPackageName());
        Drawable mDrawable;
        DebugLog.log("resourceId " + resId);
        mDrawable = ResourcesCompat.getDrawable(cResources, resId, null); 
        backgroundView.setImageDrawable(mDrawable);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(rootView!=null) {
            try{
                // Removal errors are swallowed so the cleanup below still runs.
                windowManager.removeView(rootView);
            }catch(Exception e) {

            }
        }
        
        if(clockTicker!=null) {
            handler.removeCallbacks(clockTicker);
        }
        
        // The builder is given a one-day interval and a threshold of 13 with an incremental
        // trigger; FeedbackService is started only if it then says to prompt and showFeedback is
        // still true.
        if(showFeedback && RatePromptBuilder.with(this)
                .setInterval(DateUtils.DAY_IN_MILLIS)
                .setThreshold(13)
                .setTrigger(PromptTrigger.INCREMENTAL).shouldPrompt()) {
            startService(new Intent(this, FeedbackService.class));            
        }
        stopForeground(true);
        // callListener is null when the lock was disabled in onCreate, so there is nothing to
        // unregister.
        if(callListener!=null) {
            ((TelephonyManager)getSystemService(TELEPHONY_SERVICE)).listen(callListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    private void startHeartAnimation() {
        ImageView animableView = (ImageView) rootView.findViewById(R.id.heart_image);
        heartAnimation = new AnimationDrawable(); Resources resources = getResources();

        // Loads 25 frames named anim_0151 to anim_0175, 100 ms each, looping every 2.5 s. The
        // animation is kept in a field so the call listener can stop and restart it.
        int drawableId = 0;Drawable drawable[] = new Drawable[25];
        for(int i=0; i<25; i++) {
            drawableId = resources.getIdentifier("anim_0" + (i + 151), "drawable", getPackageName());
            drawable[i] = ContextCompat.getDrawable(this, drawableId);
            heartAnimation.addFrame(drawable[i], 100);
        }

        heartAnimation.setOneShot(false);  
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            animableView.setBackground(heartAnimation);
        else
            animableView.setBackgroundDrawable(heartAnimation); 
        heartAnimation.run();
    }

    private void startHighlightAnimation() {
        ImageView animableView = (ImageView) rootView.findViewById(R.id.highlight);
        AnimationDrawable highlightAnimation = new AnimationDrawable(); Resources resources = getResources();

        // Loads frames t1 to t10; the first nine last 200 ms each and the last 2000 ms, so a loop
        // takes 1800 + 2000 = 3800 ms.
        int drawableId = 0;Drawable drawable[] = new Drawable[10];
        for(int i=0; i<10; i++) {
            drawableId = resources.getIdentifier("t" + (i+1), "drawable", getPackageName());
            drawable[i] = ContextCompat.getDrawable(this, drawableId);

            if(i<9) {
                highlightAnimation.addFrame(drawable[i], 200);
            }
            else {
                highlightAnimation.addFrame(drawable[i], 2000);
            }
        }

        highlightAnimation.setOneShot(false);
        // setBackground exists only from JELLY_BEAN on; older versions use the older
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            animableView.setBackground(highlightAnimation);
        else
            animableView.setBackgroundDrawable(highlightAnimation); 
        highlightAnimation.run();
    }
    
    class TelephonyListener extends PhoneStateListener{
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            DebugLog.log("onCallStateChanged " + state);
            switch(state){

            // When the line goes idle, the overlay is shown again and the heart animation
            // restarted; any exception is swallowed.
            case TelephonyManager.CALL_STATE_IDLE:
                try {
                if(rootView!=null) {
                    rootView.setVisibility(View.VISIBLE);
                    heartAnimation.run();
                }
                }catch(Exception e) {
                    
                }
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                // Off-hook only blocks the rating prompt and does not change visibility, so an
                // overlay hidden while ringing stays hidden until the line is idle.
                showFeedback = false;
                break;

            case TelephonyManager.CALL_STATE_RINGING:

                // While ringing, the heart animation is stopped and the overlay taken out of
                // layout with GONE.
                if(rootView!=null){
                    heartAnimation.stop();
                    rootView.setVisibility(View.GONE);


                }
                break;
            default:
                break;
            }
        }
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            
            super.onSignalStrengthsChanged(signalStrength);
            if(signalWidget!=null) {
                // CDMA phones report a dBm value and GSM phones an ASU value, each passed with its
                // phone type; other phone types are ignored.
                if(telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
                    int dbm = signalStrength.getCdmaDbm();
                    signalWidget.setSignalStrength(dbm, TelephonyManager.PHONE_TYPE_CDMA);
                }else if(telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
                    int asu = signalStrength.getGsmSignalStrength();
                    signalWidget.setSignalStrength(asu, TelephonyManager.PHONE_TYPE_GSM);
                }
            }
        }
        
        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            if(signalWidget!=null) {
                // The operator name is set only while the SIM is ready.
                if(telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY)
                signalWidget.setOperatorName(telephonyManager.getNetworkOperatorName());
            }
        }
        
    }
}
