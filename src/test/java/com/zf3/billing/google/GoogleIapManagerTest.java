/*
 * Drives GoogleIapManager under Robolectric against a scripted billing client and checks what it
 * reports back. StoreBuilder hands the manager the static store whenever a test has set one.
 * Engine replaces the manager's callbacks, so each report lands as a short string in heard. A test
 * sets store, calls the manager and answers any held store query itself. It then uses engine() to
 * drain the GL event queue before reading heard, and idle() to move the main looper's clock so
 * scheduled retries and repeats run. Store.calls records each store request in order, and
 * retries() reads the retry delays from the log.
 */
package com.zf3.billing.google;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.util.Base64;

import billing.BillingHelper;

import com.android.billingclient.api.*;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClient.ConnectionState;
import com.zf3.core.events.GameActivityOnDestroyCalled;
import com.zf3.core.events.GameActivityOnResumeCalled;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.reflector.ForType;

import services.ServiceLocator;
import threads.GameThreadManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GoogleIapManagerTest.Engine.class, GoogleIapManagerTest.StoreBuilder.class})
public class GoogleIapManagerTest {
    // Synchronized because reports may be added on a thread other than the test's, and static
    // because the shadow instances have no link to the test object.
    static final List<String> heard = Collections.synchronizedList(new ArrayList<>());
    // When null, StoreBuilder falls back to the library's own client, which in these tests ends in
    // "setup false". Setting it before the manager next builds a client switches to the fake.
    static Store store;
    private GLSurfaceView view;
    private GoogleIapManager manager;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new GLSurfaceView(activity);
        // setRenderer starts the GL thread; without it queueEvent has no thread to run on, and
        // engine() could not work.
        view.setRenderer(new GLSurfaceView.Renderer() {
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {}
            public void onSurfaceChanged(GL10 gl, int w, int h) {}
            public void onDrawFrame(GL10 gl) {}
        });
        // The view and a thread manager are registered before init because the manager takes them
        // from the locator; the first test swaps the thread manager out to reach the failure path.
        ServiceLocator locator = ServiceLocator.getInstance();
        locator.setActivity(activity);
        locator.register(GLSurfaceView.class, view);
        locator.register(GameThreadManager.class, new GameThreadManager());
        locator.init(activity.getApplication());
        // Static state outlives each test instance, so it is reset here.
        heard.clear();
        store = null;
    }

    @After
    public void tearDown() {
        // Null when a test never called start().
        if (manager != null) {
            manager.cleanup();
        }
        ServiceLocator.getInstance().clear();
    }

    private GoogleIapManager start() {
        manager = new GoogleIapManager();
        manager.init();
        return manager;
    }

    // Queues a latch on the GL thread and waits for it, so every event queued earlier has run,
    // since the GL queue runs in order. It then returns and clears what was heard; the five-second
    // limit fails the test instead of hanging it.
    private List<String> engine() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        view.queueEvent(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        List<String> out = new ArrayList<>(heard);
        heard.clear();
        return out;
    }

    // Advances the paused main looper's clock and runs each delayed task that falls due; the tests
    // fire the manager's timers this way.
    private static void idle(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    // Keeps the number from every "Will retry in ..." message under the Billing tag by stripping
    // all non-digits, so a message holding 16 yields "16". It then clears the log so the next call
    // sees only new retries.
    private static List<String> retries() {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Billing")) {
            if (item.msg.startsWith("Will retry in ")) {
                out.add(item.msg.replaceAll("\\D", ""));
            }
        }
        ShadowLog.clear();
        return out;
    }

    static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    // An unacknowledged purchase of gem with token t1 in the given purchaseState. Its signature
    // does not pass the manager's check, which is why a state 0 purchase fails with "invalid
    // signature".
    static Purchase purchase(int state) throws Exception {
        return new Purchase("{\"productId\":\"gem\",\"purchaseToken\":\"t1\",\"acknowledged\":false,\"purchaseState\":"
                + state + "}", "c2ln");
    }

    static List<SkuDetails> gem() throws Exception {
        return List.of(new SkuDetails("{\"productId\":\"gem\",\"type\":\"inapp\"}"));
    }

    /** Connects to a fake store with "gem" in its catalogue. */
    private void withGem() throws Exception {
        store = new Store();
        start().requestProductsData(new String[] {"gem"}, new String[0], new String[0]);
        // The fake holds the details query, so it is answered here by hand; engine() drains the
        // reports, and the clears leave the next step's records empty.
        store.details.onSkuDetailsResponse(result(BillingResponseCode.OK), gem());
        engine();
        store.calls.clear();
        ShadowLog.clear();
    }

    @Test
    public void setupFailsWithoutThreadManagerElseConnectsWithBackoff() throws Exception {
        // With no thread manager, init reports failure at once rather than through the GL queue,
        // so heard is read directly.
        ServiceLocator.getInstance().put(GameThreadManager.class, null);
        new GoogleIapManager().init();
        assertEquals(List.of("setup false"), heard);
        heard.clear();
        ServiceLocator.getInstance().register(GameThreadManager.class, new GameThreadManager());

        // No store is set yet, so the library client is built, setup fails and the reconnect timer
        // starts.
        start();
        assertEquals(List.of("setup false"), engine());
        // An hour of clock gives delays doubling from 1 to 512, then capped at 900; the first
        // twelve sum to 2823 seconds, inside 3600.
        idle(3600);
        assertEquals(List.of("1", "2", "4", "8", "16", "32", "64", "128", "256", "512", "900", "900"),
                retries().subList(0, 12));

        // With store set, the next retry, due within the 900-second cap, builds the fake and
        // connects.
        store = new Store();
        idle(900);
        assertTrue(engine().contains("setup true"));
        // A disconnect after a good setup starts again at a 1-second delay, so success resets the
        // backoff.
        manager.onBillingServiceDisconnected();
        assertEquals(List.of("1"), retries());
    }

    @Test
    public void productsReportRetryCacheAndRepeatEveryFourHours() throws Exception {
        // An empty request is reported ok even though setup has failed and there is no store.
        start().requestProductsData(new String[0], new String[0], new String[0]);
        assertEquals(List.of("setup false", "products ok"), engine());

        String[] gem = {"gem"};
        manager.requestProductsData(gem, new String[0], new String[0]);
        assertTrue(engine().contains("products failed"));
        store = new Store();
        // Four seconds lets the retry connect to the new store and send the query, which the fake
        // holds unanswered.
        idle(4);
        assertTrue(store.calls.contains("details [gem]"));
        // While that query is pending, a request for other is not sent to the store.
        manager.requestProductsData(new String[] {"other"}, new String[0], new String[0]);
        assertFalse(store.calls.contains("details [other]"));

        store.details.onSkuDetailsResponse(result(BillingResponseCode.OK), gem());
        assertTrue(engine().containsAll(List.of("details gem", "products ok")));
        store.calls.clear();
        // Four hours on, the catalogue is queried once more for gem alone, and nothing else is
        // sent.
        idle(4 * 3600);
        assertEquals(List.of("details [gem]"), store.calls);
    }

    @Test
    public void purchaseFailsUnknownIgnoresRepeatAndReportsStoreOutcomes() throws Exception {
        withGem();
        // An id missing from the loaded details fails before any store call.
        manager.purchase("ghost");
        assertEquals(List.of("failed ghost: ghost: not available"), engine());

        // The second purchase, made while the first flow is open, reads owned items but does not
        // launch again.
        manager.purchase("gem");
        manager.purchase("gem");
        assertEquals(List.of("owned inapp", "launch", "owned inapp"), store.calls);
        // A user cancel and a purchase in state 4 both come back as a cancel, while a state 0
        // purchase fails the signature check.
        manager.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
        manager.purchase("gem");
        manager.onPurchasesUpdated(result(BillingResponseCode.OK), List.of(purchase(4)));
        manager.purchase("gem");
        manager.onPurchasesUpdated(result(BillingResponseCode.OK), List.of(purchase(0)));
        assertEquals(List.of("canceled gem", "canceled gem", "failed gem: invalid signature"), engine());
    }

    @Test
    public void consumeAndAcknowledgeFailWithRetryWhenNotOwnedOrRefused() throws Exception {
        withGem();
        // Nothing is owned, so both fail; acknowledge also reports a purchase failure, and retries
        // are scheduled at 1 and 2 seconds.
        manager.consume("gem");
        manager.acknowledge("gem");
        assertEquals(List.of("consume failed gem", "ack failed gem", "failed gem: acknowledge: gem: purchase not found"),
                engine());
        assertEquals(List.of("1", "2"), retries());

        store.calls.clear();
        // Owning the purchase and answering ERROR lets both retries reach the store: each reads
        // owned items, sends its request with token t1, fails again and reschedules at 4 and 8
        // seconds.
        store.owned.add(purchase(0));
        store.answerCode = BillingResponseCode.ERROR;
        idle(2);
        assertEquals(List.of("owned inapp", "consume t1", "owned inapp", "ack t1"), store.calls);
        assertTrue(engine().containsAll(List.of("consume failed gem", "ack failed gem")));
        assertEquals(List.of("4", "8"), retries());
    }

    @Test
    public void restoreReadsHistoryThenOwnedAndRetriesFailure() throws Exception {
        store = new Store();
        // Connecting starts a restore: purchase history for both types first, then owned purchases
        // for both.
        start();
        assertEquals(List.of("history inapp", "history subs", "owned inapp", "owned subs"), store.calls);
        assertEquals(List.of("setup true", "restore ok"), engine());

        // A failing history query fails the whole restore, and its retry runs one second later.
        store.historyCode = BillingResponseCode.ERROR;
        manager.restorePurchases();
        assertEquals(List.of("restore failed"), engine());
        store.historyCode = BillingResponseCode.OK;
        store.calls.clear();
        idle(1);
        assertEquals(List.of("history inapp", "history subs", "owned inapp", "owned subs"), store.calls);
        assertEquals(List.of("restore ok"), engine());
    }

    @Test
    public void resumeQueriesOwnedExceptAfterPurchaseFlowAndDestroyEndsAll() throws Exception {
        withGem();
        EventBus bus = ServiceLocator.getInstance().getEventBus();
        // Each resume reads owned purchases of both types.
        bus.post(new GameActivityOnResumeCalled());
        assertEquals(List.of("owned inapp", "owned subs"), store.calls);
        // The first resume after a launched purchase flow is skipped, and the one after it queries
        // again.
        manager.purchase("gem");
        store.calls.clear();
        bus.post(new GameActivityOnResumeCalled());
        assertEquals(List.of(), store.calls);
        bus.post(new GameActivityOnResumeCalled());
        assertEquals(List.of("owned inapp", "owned subs"), store.calls);

        // A restore retry is left pending, then destroy ends the connection; afterwards no resume,
        // retry or four-hour product repeat reaches the store.
        store.historyCode = BillingResponseCode.ERROR;
        manager.restorePurchases();
        store.calls.clear();
        bus.post(new GameActivityOnDestroyCalled());
        bus.post(new GameActivityOnResumeCalled());
        idle(5 * 3600);
        assertEquals(List.of("end"), store.calls);
    }

    @Test
    public void signatureCheckPassesOnlyTheKeysOwnSignatureOfTheSameData() throws Exception {
        // A fresh RSA key pair signs the data, so the check is tested against a known-good
        // signature.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update("{\"a\":1}".getBytes());
        String sig = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        String key = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);

        assertTrue(BillingHelper.verify(key, "{\"a\":1}", sig));
        assertFalse(BillingHelper.verify(key, "{\"a\":2}", sig));
        assertFalse(BillingHelper.verify(key, "{\"a\":1}", ""));
        // SignatureVerifier.verify takes no key and rejects the signature made with the fresh key.
        assertFalse(SignatureVerifier.verify("{\"a\":1}", sig));
    }

    /** The engine's side of the manager: records what it hears. */
    @Implements(GoogleIapManager.class)
    public static class Engine {
        /**
         * Each replaced callback appends one short string, which the tests compare in order; only
         * purchase failures keep their error text.
         */
        @Implementation protected void onSetupFinished(boolean ok) { heard.add("setup " + ok); }
        @Implementation protected void onSkuDetailsReceived(SkuDetails d) { heard.add("details " + d.getSku()); }
        @Implementation protected void onRequestProductsSucceeded() { heard.add("products ok"); }
        @Implementation protected void onRequestProductsFailed(String e) { heard.add("products failed"); }
        @Implementation protected void onRestorePurchasesSucceeded() { heard.add("restore ok"); }
        @Implementation protected void onRestorePurchasesFailed(String e) { heard.add("restore failed"); }
        @Implementation protected void onConsumeFailed(String sku, String e) { heard.add("consume failed " + sku); }
        @Implementation protected void onAcknowledgeFailed(String sku, String e) { heard.add("ack failed " + sku); }
        @Implementation protected void onPurchaseCanceled(String sku) { heard.add("canceled " + sku); }
        @Implementation protected void onPurchaseFailed(String sku, String e) { heard.add("failed " + sku + ": " + e); }
    }

    /** Builds the test's store when one is set, else the library's client. */
    @Implements(BillingClient.Builder.class)
    public static class StoreBuilder {
        /**
         * The builder being shadowed, kept to reach its own build when no store is set.
         */
        @RealObject BillingClient.Builder real;

        @Implementation
        protected BillingClient build() {
            // reflector with Direct calls the builder's unshadowed build, so the call does not
            // loop back into this method.
            return store != null ? store : reflector(Direct.class, real).build();
        }

        @ForType(BillingClient.Builder.class)
        interface Direct {
            @org.robolectric.util.reflector.Direct BillingClient build();
        }
    }

    /** Connects, answers with the codes set, holds product queries for the test to answer. */
    static class Store extends BillingClient {
        /**
         * state stays 0 until startConnection. historyCode and answerCode default to 0,
         * BillingResponseCode.OK, and tests set them to ERROR to make history, acknowledge and
         * consume fail.
         */
        int state, historyCode, answerCode;
        /**
         * Purchases reported as owned; each query hands out a copy.
         */
        final List<Purchase> owned = new ArrayList<>();
        final List<String> calls = new ArrayList<>();
        /**
         * Listener of the last product query, kept so the test can answer it when it chooses.
         */
        SkuDetailsResponseListener details;

        public int getConnectionState() { return state; }
        public boolean isReady() { return state == ConnectionState.CONNECTED; }
        public BillingResult isFeatureSupported(String feature) { return result(BillingResponseCode.OK); }
        public void endConnection() { state = ConnectionState.CLOSED; calls.add("end"); }
        public Purchase.PurchasesResult queryPurchases(String type) { return null; }
        public void launchPriceChangeConfirmationFlow(Activity a, PriceChangeFlowParams p, PriceChangeConfirmationListener l) {}

        /**
         * Connects and reports OK within the same call, so setup completes before startConnection
         * returns.
         */
        public void startConnection(BillingClientStateListener l) {
            state = ConnectionState.CONNECTED;
            l.onBillingSetupFinished(result(BillingResponseCode.OK));
        }

        public BillingResult launchBillingFlow(Activity a, BillingFlowParams p) {
            calls.add("launch");
            return result(BillingResponseCode.OK);
        }

        /**
         * Records the query and holds it without answering.
         */
        public void querySkuDetailsAsync(SkuDetailsParams p, SkuDetailsResponseListener l) {
            calls.add("details " + p.getSkusList());
            details = l;
        }

        /**
         * Answers at once with historyCode and an empty history.
         */
        public void queryPurchaseHistoryAsync(String type, PurchaseHistoryResponseListener l) {
            calls.add("history " + type);
            l.onPurchaseHistoryResponse(result(historyCode), new ArrayList<>());
        }

        public void queryPurchasesAsync(String type, PurchasesResponseListener l) {
            calls.add("owned " + type);
            l.onQueryPurchasesResponse(result(BillingResponseCode.OK), new ArrayList<>(owned));
        }

        public void acknowledgePurchase(AcknowledgePurchaseParams p, AcknowledgePurchaseResponseListener l) {
            calls.add("ack " + p.getPurchaseToken());
            l.onAcknowledgePurchaseResponse(result(answerCode));
        }

        public void consumeAsync(ConsumeParams p, ConsumeResponseListener l) {
            calls.add("consume " + p.getPurchaseToken());
            l.onConsumeResponse(result(answerCode), p.getPurchaseToken());
        }
    }
}
