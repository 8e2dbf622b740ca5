package com.welmenex.wastickerappslab.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.welmenex.wastickerappslab.DatabaseHandler;
import com.welmenex.wastickerappslab.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MessengerShortcutServiceTest {

    private static final String LOCKED = "com.example.locked";
    private static final String OTHER = "com.example.other";

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<MessengerShortcutService> controller;
    private MessengerShortcutService service;

    @After
    public void tearDown() {
        if (controller != null) {
            controller.destroy();
        }
        // The flag is static and outlives each test, so it is reset here to keep later tests from
        // seeing this screen as in front.
        MessengerShortcutService.appOnForeground = false;
    }

    private void start() {
        controller = Robolectric.buildService(MessengerShortcutService.class).create();
        service = controller.get();
    }

    private void lock(String packageName) {
        SQLiteDatabase db = new DatabaseHandler(app).getWritableDatabase();
        db.execSQL("INSERT INTO locked VALUES (?)", new Object[]{packageName});
        db.close();
    }

    /** Moves the app to the front as Android 5.0 and later tell it: in the usage events, not the running tasks. */
    private void setTop(String packageName) {
        // Stamped one millisecond before now, so the event already lies in the past when the
        // service looks.
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE))
                .addEvent(packageName, System.currentTimeMillis() - 1, UsageEvents.Event.MOVE_TO_FOREGROUND);
    }

    /** Idles the main looper, where the timer task posts, until the condition holds or time is up. */
    private static boolean idle(long millis, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            // A real sleep gives the timer thread time to fire and post its next task before the
            // looper is idled again.
            Thread.sleep(20);
        }
        return false;
    }

    private boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        return idle(5000, condition);
    }

    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private View attachedOverlay() throws InterruptedException {
        start();
        lock(LOCKED);
        setTop(LOCKED);
        assertTrue(waitFor(() -> service.isAttached));
        // The overlay is the only window the service adds.
        return windows().get(0);
    }

    private static void touch(View view, int action, float x, float y) {
        // Arguments are downTime, eventTime, action, x, y and metaState.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void launchingMainActivityStartsTheService() {
        // Creating the activity is enough, since onCreate starts the service.
        Robolectric.buildActivity(MainActivity.class).create();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MessengerShortcutService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void overlayIsInflatedAs48dpSquare() throws Exception {
        View overlay = attachedOverlay();
        assertTrue(overlay instanceof ImageView);
        // xhdpi has density 2, so 48 dp is 96 px.
        assertEquals(96, service.height);
        assertEquals(96, overlay.getLayoutParams().width);
        assertEquals(96, overlay.getLayoutParams().height);
    }

    @Test
    public void overlayStandsAtItsModesSavedOrDefaultPosition() throws Exception {
        DisplayMetrics metrics = app.getResources().getDisplayMetrics();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) attachedOverlay().getLayoutParams();
        // With nothing saved, x defaults to 60.62% of the screen width and y to 10 dp.
        assertEquals((int) (0.6062 * metrics.widthPixels), params.x);
        assertEquals((int) (10 * metrics.density), params.y);
        // The first service is destroyed so the next one reads the saved position from a fresh
        // start.
        controller.destroy();

        // commit writes at once, so the service started next already reads these values.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt("facebook.plus.keyXFB", 123).putInt("facebook.plus.keyYFB", 45).commit();
        start();
        assertTrue(waitFor(() -> service.isAttached));
        params = (WindowManager.LayoutParams) windows().get(0).getLayoutParams();
        assertEquals(123, params.x);
        assertEquals(45, params.y);
    }

    @Test
    public void overlayFollowsWhetherTheTopTaskIsLocked() throws Exception {
        attachedOverlay();
        assertEquals(1, windows().size());
        setTop(OTHER);
        assertTrue(waitFor(() -> !service.isAttached));
        assertTrue(windows().isEmpty());
    }

    @Test
    public void isInForegroundOnlyForALockedTopPackage() {
        lock(LOCKED);
        // Locked but not yet on top, so it is not in front.
        assertFalse(MessengerShortcutService.isInForeground(app));
        setTop(LOCKED);
        assertTrue(MessengerShortcutService.isInForeground(app));
        setTop(OTHER);
        assertFalse(MessengerShortcutService.isInForeground(app));
    }

    @Test
    public void overlayStaysWhileMainActivityIsInFront() throws Exception {
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        start();
        // OTHER is not locked, so only the in-front flag set by the resumed activity can keep the
        // overlay up.
        setTop(OTHER);
        assertTrue(waitFor(() -> service.isAttached));
        int[] detached = {0};
        windows().get(0).addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                detached[0]++;
            }
        });
        // For 1.5 s the overlay must neither leave nor be removed and re-added; counting detaches
        // catches a remove-then-add between two polls that isAttached alone would miss.
        assertFalse(idle(1500, () -> detached[0] > 0 || !service.isAttached));
        // Pausing clears the flag, and with OTHER on top the overlay must then go.
        activity.pause();
        assertTrue(waitFor(() -> !service.isAttached));
    }

    @Test
    public void tapOpensMainActivityInANewTask() throws Exception {
        View overlay = attachedOverlay();
        touch(overlay, MotionEvent.ACTION_DOWN, 10, 10);
        touch(overlay, MotionEvent.ACTION_UP, 10, 10);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // An activity started from outside an activity needs a new task.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void dragMovesTheOverlayAndOpensNothing() throws Exception {
        View overlay = attachedOverlay();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlay.getLayoutParams();
        int x = params.x;
        int y = params.y;
        touch(overlay, MotionEvent.ACTION_DOWN, 10, 10);
        touch(overlay, MotionEvent.ACTION_MOVE, 40, 60);
        touch(overlay, MotionEvent.ACTION_UP, 40, 60);
        shadowOf(Looper.getMainLooper()).idle();
        params = (WindowManager.LayoutParams) overlay.getLayoutParams();
        // The pointer moved from (10, 10) to (40, 60), so the window moves by the same 30 and 50
        // px.
        assertEquals(x + 30, params.x);
        assertEquals(y + 50, params.y);
        // A drag must not also count as a tap.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void stoppingRemovesTheOverlayCancelsTheTimerAndRecyclesTheBitmap() throws Exception {
        View overlay = attachedOverlay();
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) overlay).getDrawable()).getBitmap();
        controller.destroy();
        // Set to null so tearDown does not destroy the service a second time.
        controller = null;
        assertTrue(windows().isEmpty());
        assertTrue(bitmap.isRecycled());
        // With the timer cancelled, nothing can re-attach the overlay afterwards.
        assertFalse(idle(1500, () -> service.isAttached));
    }
}
