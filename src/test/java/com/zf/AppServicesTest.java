/*
 * Robolectric tests that start a GameActivity before each test and exercise the services it
 * exposes: the event dispatcher and analytics objects held by the view's JNI manager, the
 * install-referrer receiver, and the preferences wrapper. setUp clears ZActivity.main, builds and
 * sets up the activity, and keeps its JNI manager for lookups by key. Referrer broadcasts are sent
 * through the application and the main looper is idled so receivers run before any assertion. The
 * "CTR2" shared preferences file is read directly to check what the preferences layer has actually
 * written.
 */
package com.zf;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import app.bridge.GameBridge;
import app.bridge.PreferencesWrapper;
import com.zf.analytics.ZInstallReceiver;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import launch.GameRunner;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import services.ServiceLocator;

@RunWith(GameRunner.class)
public class AppServicesTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Read without the wrapper, so it shows only values that have been written through, not
     * pending ones.
     */
    final SharedPreferences stored = app.getSharedPreferences("CTR2", Context.MODE_PRIVATE);
    ActivityController<GameActivity> controller;
    ZJNIManager jni;

    @Before
    public void setUp() {
        // Cleared so the activity built next becomes the main instance; GameAppTest shows a second
        // activity finishes at once while this flag is set.
        ZActivity.main = false;
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        jni = controller.get().view.getJNIManager();
    }

    @After
    public void tearDown() {
        // Guarded because preferencesReadWriteAndPersist destroys the activity itself, and a
        // destroyed controller must not be driven through pause again.
        if (!controller.get().isDestroyed())
            controller.pause().stop().destroy();
    }

    void referrer(String referrer) {
        // Scoped to this app's package so only its own install-referrer receiver gets the
        // broadcast.
        Intent intent = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName()).putExtra("x", 1);
        // A null referrer sends the intent without the "referrer" extra, which
        // installReferrerStoresItsParameters uses to check that nothing gets stored.
        app.sendBroadcast(referrer == null ? intent : intent.putExtra("referrer", referrer));
        // Delivery is queued on the main looper; idling runs the receiver before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<String> logs(String tag) {
        // Keeps only the message text, in logged order, so whole sequences can be compared.
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    @Test
    public void eventDispatcherAddsReadsAndClears() {
        ZEventDispatcher dispatcher = (ZEventDispatcher) jni.get("eventDispatcher");
        controller.get().view.addEvent(5);
        // getNextEvent(false) only peeks: 5 stays queued, true then removes it, and 0 stands for
        // an empty queue.
        assertEquals(5, dispatcher.getNextEvent(false));
        assertEquals(5, dispatcher.getNextEvent(true));
        assertEquals(0, dispatcher.getNextEvent(false));
        dispatcher.addEvent(3);
        // clearEvent drops the pending 3, so even a consuming read returns 0.
        dispatcher.clearEvent();
        assertEquals(0, dispatcher.getNextEvent(true));
    }

    @Test
    public void analyticsLogsEcommerceOnlyForGoogleWithAllParamsAndReadsConversionData() throws Exception {
        ZAnalytics analytics = (ZAnalytics) jni.get("analytics");
        assertEquals("1.0", analytics.superprops.getString("version"));
        assertEquals("com.zf.game", analytics.superprops.getString("package"));
        // The last argument of logEvent is a mask matched against these values: with 1 only the
        // generic line is logged, while with 16 the ecommerce parameters are also checked.
        analytics.initEnum(1, 2, 4, 8, 16);
        analytics.logEvent("start", "level1", 1);
        Map<String, String> params = new HashMap<>(Map.of("id", "i", "price", "1.99", "currency", "USD"));
        analytics.logEvent("ecommerce", params, 1);
        analytics.logEvent("ecommerce", params, 16);
        params.remove("currency");
        analytics.logEvent("ecommerce", params, 16);
        // Traced: flag 1 gives one line; flag 16 with id, price and currency adds "Ecommerce event
        // (i, 1.99, USD)"; flag 16 without currency adds "Wrong ecommerce event params".
        assertEquals(List.of("Event logged: start level1", "Event logged (with params): ecommerce",
                "Event logged (with params): ecommerce", "Ecommerce event (i, 1.99, USD)",
                "Event logged (with params): ecommerce", "Wrong ecommerce event params"), logs("Analytics"));
        // No referrer has arrived yet, so there is no conversion data and the result is null
        // rather than an empty iterator.
        assertNull(analytics.getConversionData());
        referrer("utm_source=s&utm_campaign=c");
        Map<String, Object> data = new HashMap<>();
        analytics.getConversionData().forEachRemaining(e -> data.put(e.getKey(), e.getValue()));
        assertEquals(Map.of("utm_source", "s", "utm_campaign", "c"), data);
    }

    @Test
    public void installReferrerStoresItsParameters() {
        referrer(null);
        assertTrue(stored.getAll().isEmpty());
        referrer("http://x?utm_source=a&utm_medium=b&flag&utm_campaign=c=d&utm_content=e&gclid=g");
        assertEquals("g", stored.getString("gclid", null));
        assertEquals(Map.of("utm_source", "a", "utm_medium", "b", "utm_campaign", "c", "utm_content", "e"),
                new ZInstallReceiver().getUtmParams(app));
    }

    @Test
    public void preferencesReadWriteAndPersist() {
        PreferencesWrapper prefs = (PreferencesWrapper) GameBridge.getWrapper();
        // Missing keys give the type's default or the given fallback: 0 for getInt, "" for
        // getString, and contains reports false.
        assertEquals(List.of(0, 4, 5L, 1.5f, "", "d", true, false), List.of(prefs.getInt("i"),
                prefs.getIntWithDefault("i", 4), prefs.getLong("l", 5), prefs.getFloat("f", 1.5f),
                prefs.getString("s"), prefs.getStringOr("s", "d"), prefs.getBoolean("b", true), prefs.contains("i")));
        // With false the value stays in the wrapper only; the assertFalse on stored below shows
        // nothing is written until flush.
        prefs.setInt("i", 1, false);
        prefs.setLong("l", 2, false);
        prefs.setFloat("f", 3f, false);
        prefs.setString("s", "x", false);
        prefs.setBoolean("b", false);
        assertEquals(List.of(1, 2L, 3f, "x", false, true), List.of(prefs.getInt("i"), prefs.getLong("l", 0),
                prefs.getFloat("f", 0), prefs.getString("s"), prefs.getBoolean("b", true), prefs.contains("s")));
        assertFalse(stored.contains("i"));
        prefs.flush();
        assertEquals(1, stored.getInt("i", 0));
        prefs.setInt("i", 9, false);
        // apply writes pending values just as flush does: 9 replaces the stored 1.
        prefs.apply();
        assertEquals(9, stored.getInt("i", 0));
        prefs.clear();
        // clear empties both the wrapper's view and the stored file.
        assertFalse(prefs.contains("i") || stored.contains("s"));
        prefs.setString("kept", "y", false);
        // Destroying the activity writes the pending "kept" value and releases the preferences
        // singleton, the bridge wrapper and the locator entry, as the three asserts check.
        controller.pause().stop().destroy();
        assertEquals("y", stored.getString("kept", null));
        assertNull(GamePreferences.instance);
        assertNull(GameBridge.getWrapper());
        assertNull(ServiceLocator.getInstance().get(GamePreferences.class));
    }

    @Test
    public void preferenceFlagsDefaultsAndDisabling() {
        PreferencesWrapper prefs = (PreferencesWrapper) GameBridge.getWrapper();
        prefs.setInt("now", 1, true);
        prefs.setBooleanWithFlag("flag", true, true);
        prefs.setBooleanWithFlag("later", true, false);
        // The last argument decides whether the write goes through at once: true for "now" and
        // "flag", false leaves "later" pending.
        assertEquals(List.of(true, true, false), List.of(stored.contains("now"), stored.contains("flag"), stored.contains("later")));
        prefs.setDefaultBoolean("flag", false);
        prefs.setDefaultBoolean("fresh", true);
        // setDefaultBoolean fills only absent keys: "flag" keeps its true, "fresh" gets true.
        assertEquals(List.of(true, true), List.of(prefs.getBoolean("flag", false), prefs.getBoolean("fresh", false)));
        prefs.setEnabled(false);
        prefs.setInt("now", 2, true);
        // Once disabled, setInt is ignored even with immediate write, so the earlier 1 remains.
        assertEquals(1, prefs.getInt("now"));
    }
}
