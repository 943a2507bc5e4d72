/*
 * Robolectric tests of GameActivity's startup, lifecycle, input, intents and dialogs, with
 * ZRenderer's native methods replaced by ShadowZRenderer, which appends a string per native call
 * to a shared list. The test subscribes itself on the service locator's event bus and records the
 * class of every posted event, and start adds a lifecycle listener that records resume, pause and
 * destroy. Some native calls come from other threads, so await polls the shared list before
 * asserting an exact count. tearDown destroys the current activity if still alive and unsubscribes
 * from the bus.
 */
package com.zf;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import com.zf.cloudstorage.CloudFlushable;
import com.zf.modules.device.ZSystemInfo;
import com.zf.pushes.ZPushes;
import com.zf3.billing.google.GoogleIapManager;
import com.zf3.core.events.*;
import events.*;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import launch.GameRunner;
import locator.InitRequest;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import services.ServiceLocator;
import threads.GameThreadManager;

@RunWith(GameRunner.class)
@Config(shadows = {ShadowZRenderer.class, ShadowZRenderer.ShadowZVideoActivity.class})
public class GameAppTest {
    // Static list owned by the shadow; cleared in setUp so counts start at zero for each test.
    static final List<String> calls = ShadowZRenderer.calls;
    // Holds event classes, so assertions can compare against class literals with containsAll.
    final List<Object> events = new CopyOnWriteArrayList<>();
    final List<String> seen = new ArrayList<>();
    final Application app = RuntimeEnvironment.getApplication();
    final ServiceLocator locator = ServiceLocator.getInstance();
    ActivityController<GameActivity> controller;
    GameActivity activity;
    AbstractGameView view;

    // Subscribing to Object makes this receive every event type posted while registered.
    @Subscribe
    public void on(Object event) {
        events.add(event.getClass());
    }

    @Before
    public void setUp() {
        ZActivity.main = false;
        calls.clear();
        // Reset so back presses are reported as unhandled unless a test says otherwise.
        ShadowZRenderer.backHandled = false;
        locator.getEventBus().register(this);
    }

    @After
    public void tearDown() {
        finish();
        locator.getEventBus().unregister(this);
    }

    void start(Intent intent) {
        controller = Robolectric.buildActivity(GameActivity.class, intent).setup();
        activity = controller.get();
        view = activity.view;
        // Added after setup, so the first resume is not recorded; this is why
        // lifecycleReachesRendererListenersAndBus expects "pause" first.
        view.lifecycle.add(new LifecycleListener() {
            public void zOnResume() { seen.add("resume"); }
            public void zOnPause() { seen.add("pause"); }
            public void zOnDestroy() { seen.add("destroy"); }
        });
    }

    void finish() {
        // Checked because tests may call finish mid-test and tearDown calls it again.
        if (controller != null && !activity.isDestroyed())
            controller.pause().stop().destroy();
    }

    static void await(String call, int times) throws InterruptedException {
        // Polls at most 500 times 10 ms, about five seconds, stopping once the count reaches
        // times; the exact-count assert then fails on too few or too many calls.
        for (int i = 0; i < 500 && calls.stream().filter(call::equals).count() < times; i++)
            Thread.sleep(10);
        assertEquals(call, times, calls.stream().filter(call::equals).count());
    }

    @Test
    public void startBringsUpTheFullScreenGameWithEveryService() {
        // Run again after setUp registered the test on the bus, so the AppCreateEvent it posts is
        // recorded.
        app.onCreate();
        start(null);
        assertTrue(view instanceof GameView);
        // The game view sits inside a wrapping group that is the first child of the content frame.
        assertSame(view, ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0));
        assertNotNull(view.renderer.assetManager);
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // Every listed key must resolve to a service in the view's JNI manager.
        for (String key : new String[] {"eventDispatcher", "soundPlayer", "videoPlayer", "webPlayer", "activities",
                "saveManager", "analytics", "fontGeneratorFactory", "gameNetwork", "billing", "youtubeService",
                "reviewRequest", "pushLocalScheduler"})
            assertNotNull(key, view.getJNIManager().get(key));
        assertNotNull(locator.get(ZSystemInfo.class));
        assertSame(view.getPreferences(), locator.get(GamePreferences.class));
        assertNotNull(locator.get(GameThreadManager.class));
        assertTrue(locator.getEventBus().isRegistered(locator.get(GoogleIapManager.class)));
        assertTrue(events.containsAll(List.of(AppCreateEvent.class, InitRequest.class, ActivityCreateEvent.class)));
    }

    @Test
    public void aSecondInstanceFinishesAtOnceAndLeavesTheFirstAlone() {
        start(null);
        // The second activity finishes during its own creation and never builds a view, while the
        // first stays main and stays in the locator.
        ActivityController<GameActivity> second = Robolectric.buildActivity(GameActivity.class).setup();
        assertTrue(second.get().isFinishing());
        assertNull(second.get().view);
        second.pause().stop().destroy();
        assertTrue(ZActivity.main);
        assertSame(view, locator.get(GLSurfaceView.class));
        assertSame(activity, locator.getActivity());
    }

    @Test
    public void lifecycleReachesRendererListenersAndBus() throws Exception {
        start(null);
        events.clear();
        controller.windowFocusChanged(true);
        controller.pause();
        assertTrue(calls.contains("pause"));
        controller.stop().restart().start().resume();
        // Two resumes: one from the setup in start, one from the restart sequence just above.
        await("resume", 2);
        boolean[] flushed = {false};
        // Replaces the save manager with a flushable stub so the destroy path can be seen to flush
        // it.
        view.getJNIManager().put("saveManager", (CloudFlushable) () -> flushed[0] = true);
        finish();
        // No initial "resume" because the listener was added after setup; then the restart's
        // resume, the pause from finish, and destroy.
        assertEquals(List.of("pause", "resume", "pause", "destroy"), seen);
        assertTrue(calls.contains("destroy"));
        assertTrue(flushed[0]);
        assertTrue(events.containsAll(List.of(GameActivityOnPauseCalled.class, ActivityStopEvent.class,
                ActivityStartEvent.class, GameActivityOnResumeCalled.class, GameActivityOnDestroyCalled.class)));
        // Destroy clears the locator's view and activity entries and the main flag.
        assertNull(locator.get(GLSurfaceView.class));
        assertNull(locator.getActivity());
        assertFalse(ZActivity.main);
    }

    // Both key down and key up must report the key as handled.
    void key(int code) {
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, code);
        assertTrue(activity.onKeyDown(code, down));
        assertTrue(activity.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code)));
    }

    @Test
    public void rotationKeepsTheRunningGameWithNoTitleBar() {
        start(null);
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Swaps the width and height in dp to describe a landscape screen.
        landscape.screenWidthDp = landscape.screenHeightDp;
        landscape.screenHeightDp = activity.getResources().getConfiguration().screenWidthDp;
        controller.configurationChange(landscape);
        // Same activity and view afterwards means the change was handled in place, not by
        // recreating the activity.
        assertSame(activity, controller.get());
        assertSame(view, activity.view);
        assertFalse(calls.contains("destroy"));
        assertNull(activity.getActionBar());
    }

    @Test
    public void keysGoToTheEngine() throws Exception {
        start(null);
        // A lone key-up with no key-down before it; await("back", 1) below shows it never reached
        // the engine.
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowZRenderer.backHandled = true;
        key(KeyEvent.KEYCODE_BACK);
        await("back", 1);
        assertFalse(activity.isFinishing());
        key(KeyEvent.KEYCODE_MENU);
        await("menu", 1);
        key(KeyEvent.KEYCODE_SEARCH);
        // Search is consumed and onSearchRequested returns false, so no search UI opens.
        assertFalse(activity.onSearchRequested());
        ShadowZRenderer.backHandled = false;
        key(KeyEvent.KEYCODE_BACK);
        // With backHandled false the engine declines the press and the activity finishes, which
        // happens later and is polled for.
        await("back", 2);
        for (int i = 0; i < 100 && !activity.isFinishing(); i++)
            Thread.sleep(10);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pushDataReachesZPushesAndIsResetWithoutOne() {
        // A push intent: pushType maps to ZPushes.pushType and requestCode to ZPushes.pushId.
        Intent push = new Intent(app, GameActivity.class).putExtra("isPush", true).putExtra("pushType", 2)
                .putExtra("requestCode", 7).putExtra("title", "T").putExtra("message", "M");
        start(push);
        assertEquals(List.of(2, 7, "T", "M"), List.of(ZPushes.pushType, ZPushes.pushId, ZPushes.pushTitle, ZPushes.pushMessage));
        // Without isPush the fields reset to 0, -1 and empty strings, even though a title extra is
        // present.
        controller.newIntent(new Intent().putExtra("title", "X"));
        assertEquals(List.of(0, -1, "", ""), List.of(ZPushes.pushType, ZPushes.pushId, ZPushes.pushTitle, ZPushes.pushMessage));
        // A copy of the push intent with a new title is applied again, so only the title changes
        // to "U".
        controller.newIntent(new Intent(push).putExtra("title", "U"));
        assertEquals("U", ZPushes.pushTitle);
        assertTrue(events.contains(NewIntentEvent.class));
    }

    @Test
    public void dontKeepActivitiesWarningShowsInTheDevicesLanguage() {
        // Saved and restored in finally because the default locale is shared by the whole JVM.
        Locale locale = Locale.getDefault();
        try {
            start(null);
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
            finish();
            // With the always-finish-activities setting on, the next start shows a warning dialog;
            // without it, none appears.
            Settings.Global.putInt(app.getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 1);
            Locale.setDefault(Locale.GERMANY);
            start(null);
            assertEquals("Warnung", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
            finish();
            Locale.setDefault(new Locale("xx"));
            start(null);
            // An unknown language such as "xx" falls back to the English title.
            assertEquals("Warning", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void activityResultsReachListenersInOrderUntilOneConsumes() throws Exception {
        start(null);
        // "first" returns false (true && false), so handling goes on; "second" returns the true
        // from List.add and stops it, so "last" is never called.
        view.onActivityResultListeners.add(0, (r, c, d) -> seen.add("first") && false);
        view.onActivityResultListeners.add(1, (r, c, d) -> seen.add("second"));
        view.onActivityResultListeners.add((r, c, d) -> seen.add("last"));
        activity.onActivityResult(5, Activity.RESULT_OK, null);
        assertEquals(List.of("first", "second"), seen);
        assertTrue(events.contains(ActivityResultEvent.class));
        assertFalse(calls.contains("video"));
        // Request code 0 reaches the video activity's playback-finished call, while request code 5
        // above did not.
        activity.onActivityResult(0, Activity.RESULT_OK, null);
        await("video", 1);
    }

    @Test
    public void aPhoneCallPausesTheRendererOnlyWithThePermission() throws Exception {
        TelephonyManager phone = app.getSystemService(TelephonyManager.class);
        start(null);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        // The menu press is a marker: once "menu" arrives, a pause from the ringing state would
        // have arrived too.
        view.onMenuPressed();
        await("menu", 1);
        assertFalse(calls.contains("pause"));
        finish();
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // With READ_PHONE_STATE granted, the next activity listens to call state.
        shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE");
        start(null);
        calls.clear();
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        await("pause", 1);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        await("resume", 1);
        // Ringing then off-hook gives only one pause, and idle gives the matching resume, nothing
        // else.
        assertEquals(List.of("pause", "resume"), calls);
    }

    @Test
    public void touchesSensorCutoutAndStateReachTheEngine() throws Exception {
        SensorManager sensors = app.getSystemService(SensorManager.class);
        // Added before start so the activity finds an accelerometer to register with.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        start(null);
        controller.windowFocusChanged(true);
        MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 12f, 3f, 0);
        assertTrue(view.onTouchEvent(touch));
        // Called directly on the test thread; each call records one "frame".
        view.renderer.onDrawFrame(null);
        view.renderer.onDrawFrame(null);
        assertEquals(List.of("touch 12.0", "frame", "frame"), calls.subList(calls.size() - 3, calls.size()));
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {1, 2, 3}).build());
        assertTrue(calls.contains("accel 1.02.03.00"));
        // Insets.of takes left, top, right, bottom; the engine gets top, bottom, left, right, so
        // 3,1,4,2 becomes "cutout 1234".
        view.onApplyWindowInsets(new WindowInsets.Builder()
                .setDisplayCutout(new DisplayCutout(Insets.of(3, 1, 4, 2), null, null, null, null)).build());
        assertTrue(calls.contains("cutout 1234"));
        Bundle state = new Bundle();
        state.putString("k", "v");
        controller.saveInstanceState(state);
        // The engine receives a bundle with one entry, the size the shadow records.
        assertTrue(calls.contains("save 1"));
        activity.onRestoreInstanceState(new Bundle());
        activity.onRestoreInstanceState(state);
        // The empty bundle is not forwarded; only the restore with "k" reaches the engine.
        assertEquals(1, calls.stream().filter(c -> c.startsWith("restore")).count());
        assertTrue(calls.contains("restore v"));
        view.onTouchEvent(touch);
        controller.pause();
        // Pausing unregisters the activity as a sensor listener.
        assertFalse(shadowOf(sensors).hasListener(activity));
        calls.clear();
        view.renderer.onDrawFrame(null);
        // After clearing, a direct draw records only the frame call.
        assertEquals(List.of("frame"), calls);
    }
}
