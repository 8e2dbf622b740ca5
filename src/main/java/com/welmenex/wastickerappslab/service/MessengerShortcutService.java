/*
 * Runs a started service that shows a 48 dp floating view in a system alert window, placed by one
 * of two coordinate pairs taken from shared preferences or derived from the screen size. A Timer
 * fires ForegroundCheckTask every 500 ms, which checks the static flag or isInForeground and posts
 * addIt or removeIt to the handler made in onCreate. Dragging moves the window, a tap without
 * movement opens MainActivity, and onDestroy cancels the timer before detaching the view and
 * recycling its bitmaps.
 */
package com.welmenex.wastickerappslab.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.welmenex.wastickerappslab.DatabaseHandler;
import com.welmenex.wastickerappslab.MainActivity;
import com.welmenex.wastickerappslab.R;

import java.util.Timer;

public class MessengerShortcutService extends Service {

    /**
     * Keeps the first 23 characters, the log tag length Android accepts: the 24-character simple
     * name becomes the same tag that ForegroundCheckTask logs with.
     */
    private final String TAG = MessengerShortcutService.class.getSimpleName().substring(0, 23);
    private static final int INDEX_FACEBOOK = 0;
    private static final int INDEX_MESSENGER = 1;

    private static final String KEY_X_FB = "facebook.plus.keyXFB";
    private static final String KEY_Y_FB = "facebook.plus.keyYFB";
    private static final String KEY_X_MSGR = "facebook.plus.keyXMessenger";
    private static final String KEY_Y_MSGR = "facebook.plus.keyYMessenger";

    private static final long POINTER_UP_THRESHOLD = 500;

    private static final int FILTER_LENGTH = 50;

    private View view;
    private View child;
    private WindowManager wm;
    private SharedPreferences prefs;
    private DisplayMetrics metrics;
    private Timer timer;
    boolean isMoving = false;

    int height;
    private int width;
    /**
     * Overlay position in pixels per mode: the first index comes from getIndex, the second is 0
     * for x and 1 for y.
     */
    private int[][] fbCoords = new int[2][2];
    private float[][][] fbMeanFilter = new float[2][2][FILTER_LENGTH];
    protected long lastDownTime;

    /**
     * Set by addIt and cleared by removeIt, which run from handler posts or onDestroy.
     */
    boolean isAttached;
    Handler handler;
    private static final float VIEW_SIZE_DP = 48f;
    private static final long PERIOD = 500;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, the one-day window that isInForeground queries.
     */
    private static final long USAGE_EVENTS_PERIOD = 24 * 60 * 60 * 1000;
    /**
     * When true, the timer task keeps the overlay shown without querying usage events, because the
     * check short-circuits.
     */
    public static boolean appOnForeground;

    private boolean isFacebook;

    /**
     * Switching between the Facebook and Messenger modes detaches the current overlay first. The
     * position comes from the coordinates of the mode passed in. If
     * addView throws, isAttached stays unchanged and the error is only printed.
     */
    final void addIt(int height, boolean facebookClicked) {
        if (isFacebook != facebookClicked) {
            removeIt();
        }
        isFacebook = facebookClicked;
        try {
            // Arguments are width, height, x, y, window type, flags and pixel format;
            // FLAG_NOT_FOCUSABLE leaves key input with the app behind and FLAG_NOT_TOUCH_MODAL
            // sends touches outside the small view to the windows beneath.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(width, height,
                    fbCoords[getIndex()][0], fbCoords[getIndex()][1],
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            // With top-left gravity, x and y are offsets from the screen's top-left corner, which
            // the drag arithmetic and the default coordinates assume.
            params.gravity = Gravity.TOP | Gravity.LEFT;
            wm.addView(view, params);
            isAttached = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when the package in front is marked as locked in the database. No app
     * moved to the front within the past day or a database exception yields false.
     */
    public static boolean isInForeground(Context context) {
        final UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(USAGE_STATS_SERVICE);
        // Since Android 5.0 the running tasks list only this app's own, so the app in front is the
        // last one that the usage events (readable once the user grants usage access) moved there.
        final long now = System.currentTimeMillis();
        final UsageEvents events = usageStatsManager.queryEvents(now - USAGE_EVENTS_PERIOD, now);
        final UsageEvents.Event event = new UsageEvents.Event();
        String packageName = null;
        // Events arrive oldest first, so the variable ends on the newest MOVE_TO_FOREGROUND:
        // package A then package B leaves B.
        while (events.hasNextEvent()) {
            events.getNextEvent(event);
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                packageName = event.getPackageName();
            }
        }
        // A new handler is opened on each call, that is on each timer tick while the static flag
        // is false.
        DatabaseHandler db = new DatabaseHandler(context);
        boolean inForeground = false;

        if (packageName != null) {
            try {
                inForeground = db.isLocked(packageName);
            } catch (Exception ignored) {

            }
        }
        return inForeground;
    }

    final void removeIt() {
        if (isAttached) {
            try {
                wm.removeViewImmediate(view);
                isAttached = false;
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Walks the tree depth-first: background callbacks are cleared on each visited view, a
     * ViewGroup's children are visited before removeAllViews, and AdapterView is not emptied
     * because its removeAllViews throws.
     */
    private void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        } else if (view instanceof ImageView) {
            ImageView imgView = ((ImageView) view);
            Drawable drawable = imgView.getDrawable();
            // The ImageView drops its drawable before the bitmap is recycled, so it is not left
            // drawing a recycled bitmap.
            imgView.setImageDrawable(null);
            if (drawable != null && drawable instanceof BitmapDrawable) {
                BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                if (!bitmapDrawable.getBitmap().isRecycled()) {
                    bitmapDrawable.getBitmap().recycle();
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    protected int getIndex() {
        return isFacebook ? INDEX_FACEBOOK : INDEX_MESSENGER;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate() {
        super.onCreate();
        // Created on the main thread in onCreate, so runnables that ForegroundCheckTask posts from
        // the timer thread run on the main thread, where the window-manager calls happen.
        handler = new Handler();
        view = View.inflate(this, R.layout.layout_overlay, null);
        child = view.findViewById(R.id.img_overlay);

        view.setOnClickListener((view) -> {
            Intent intent = new Intent(MessengerShortcutService.this, MainActivity.class);
            // A service is not an activity context, so starting an activity from it requires
            // FLAG_ACTIVITY_NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        });

        view.setOnTouchListener(new View.OnTouchListener() {
            float initialX, initialY;
            float initialTouchX, initialTouchY;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        //remember the initial position.
                        WindowManager.LayoutParams params = (WindowManager.LayoutParams) MessengerShortcutService.this.view.getLayoutParams();
                        initialX = params.x;
                        initialY = params.y;

                        //get the touch location
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        if (initialTouchX == event.getRawX() && initialTouchY == event.getRawY()) {
                            return false;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        Log.e(TAG, "Action Up" + isMoving);
                        // If the finger lifts at the down position, returning false hands the up
                        // event to the view's own touch handling, which fires the click listener;
                        // after a drag the event is consumed and no click fires.
                        if (initialTouchX == event.getRawX() && initialTouchY == event.getRawY()) {
                            return false;
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        isMoving = true;
                        WindowManager.LayoutParams params1 = (WindowManager.LayoutParams) MessengerShortcutService.this.view.getLayoutParams();
                        //Calculate the X and Y coordinates of the view.
                        params1.x = (int) (initialX + ((int) (event.getRawX() - initialTouchX)));
                        params1.y = (int) (initialY + ((int) (event.getRawY() - initialTouchY)));

                        //Update the layout with new X & Y coordinate
                        MessengerShortcutService.this.view.setLayoutParams(params1);
                        wm.updateViewLayout(MessengerShortcutService.this.view, params1);
                        break;
                }
                return true;

            }
        });

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        metrics = this.getResources().getDisplayMetrics();
        // 48 dp in pixels, truncated: at density 2.0 this is 96, giving a 96 by 96 px view.
        height = (int) (VIEW_SIZE_DP * metrics.density);
        width = (int) (VIEW_SIZE_DP * metrics.density);

        wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Without a stored value each mode takes a default from the screen: on a 1080 by 1920 px
        // display Facebook sits at x 654 (0.6062 × 1080, truncated) and 10 dp from the top,
        // Messenger at x 202 and y 1694.
        fbCoords[INDEX_FACEBOOK][0] = (prefs.getInt(KEY_X_FB, (int) (0.6062 * metrics.widthPixels)));
        fbCoords[INDEX_FACEBOOK][1] = (prefs.getInt(KEY_Y_FB, (int) (10 * metrics.density)));
        fbCoords[INDEX_MESSENGER][0] = (prefs.getInt(KEY_X_MSGR, (int) (0.1875 * metrics.widthPixels)));
        fbCoords[INDEX_MESSENGER][1] = (prefs.getInt(KEY_Y_MSGR, (int) (0.8825 * metrics.heightPixels)));
        timer = new Timer();
        // A delay of 0 runs the first check at once on the Timer's background thread, then every
        // PERIOD ms.
        timer.schedule(new ForegroundCheckTask(MessengerShortcutService.this), 0, PERIOD);

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
        }
        // The overlay leaves the window manager before its bitmap is recycled.
        removeIt();
        unbindDrawables(view);
        handler = null;
        view = null;
        child = null;
        System.gc();

    }


}
