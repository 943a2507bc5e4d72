/*
 * Robolectric tests of the billing bridge: BillingWrapper and GoogleBillingHandler run against a
 * fake store, and a shadow of BillingBase records each result sent to the engine as a string. Each
 * test drives store answers or listener calls directly, then asserts the exact sequence of store
 * calls and engine callbacks. Tests without the builder shadow get the library's own client, which
 * reports the service unavailable here.
 */
package billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Looper;

import app.bridge.BillingWrapper;

import com.android.billingclient.api.*;
import com.android.billingclient.api.BillingClient.BillingResponseCode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BillingWrapperTest.Engine.class)
public class BillingWrapperTest {

	/** The engine: records BillingBase's native results. */
	@Implements(BillingBase.class)
	public static class Engine {
		/**
		 * A copy-on-write list, so callbacks arriving from other threads during the restore test
		 * can append while the test reads.
		 */
		static final List<String> calls = new CopyOnWriteArrayList<>();
		@Implementation protected void onProductsLoaded() { calls.add("loaded"); }
		@Implementation protected void onQueryError(String e) { calls.add("queryError " + e); }
		@Implementation protected void onPurchaseError(String s, String e) { calls.add("purchaseError " + s + " " + e); }
		@Implementation protected void onPurchaseCancelled(String s) { calls.add("cancelled " + s); }
		@Implementation protected void onRestoreError(String e) { calls.add("restoreError " + e); }
		@Implementation protected void onConsumeComplete() { calls.add("consumeComplete"); }
		@Implementation protected void deliverPurchase(String s, String t, String r) { calls.add("deliver " + s + " " + t + " " + r); }
		@Implementation protected void onReceiptUnavailable(String s) { calls.add("noReceipt " + s); }
	}

	/** Makes the library's builder hand out the test's store. */
	@Implements(BillingClient.Builder.class)
	public static class StoreBuilder {
		@RealObject BillingClient.Builder real;
		/**
		 * Returns the real builder so chaining goes on, but keeps the purchases listener on the
		 * current store so tests can fire onPurchasesUpdated; build then hands out that store.
		 */
		@Implementation protected BillingClient.Builder setListener(PurchasesUpdatedListener l) { store.listener = l; return real; }
		@Implementation protected BillingClient build() { return store; }
	}

	/**
	 * Answers each call at once with the current code, except consumes, which queue a runnable in
	 * consumes so the test decides when each consume answers; asked records every store call, in
	 * order.
	 */
	static class FakeStore extends BillingClient {
		PurchasesUpdatedListener listener;
		int code = BillingResponseCode.OK;
		final List<com.android.billingclient.api.Purchase> owned = new ArrayList<>();
		final List<com.android.billingclient.api.SkuDetails> details = new ArrayList<>();
		final List<String> asked = new CopyOnWriteArrayList<>();
		final List<Runnable> consumes = new CopyOnWriteArrayList<>();

		/**
		 * Setup finishes inside startConnection, so the handler is connected, or not, as soon as
		 * it is built.
		 */
		@Override public void startConnection(BillingClientStateListener l) { l.onBillingSetupFinished(result(code)); }
		@Override public void queryPurchasesAsync(String type, PurchasesResponseListener l) {
			asked.add("purchases");
			l.onQueryPurchasesResponse(result(code), owned);
		}
		@Override public void querySkuDetailsAsync(SkuDetailsParams p, SkuDetailsResponseListener l) {
			asked.add("details " + p.getSkuType() + " " + p.getSkusList());
			List<com.android.billingclient.api.SkuDetails> found = new ArrayList<>();
			// Only details for the skus asked for come back, so a sku the store has no details for
			// finds none, as vip does in purchaseRulesAndRefusals.
			for (com.android.billingclient.api.SkuDetails d : details) if (p.getSkusList().contains(d.getSku())) found.add(d);
			l.onSkuDetailsResponse(result(code), found);
		}
		@Override public BillingResult launchBillingFlow(Activity a, BillingFlowParams p) { asked.add("launch"); return result(code); }
		@Override public void consumeAsync(ConsumeParams p, ConsumeResponseListener l) {
			asked.add("consume " + p.getPurchaseToken());
			consumes.add(() -> l.onConsumeResponse(result(code), p.getPurchaseToken()));
		}
		@Override public void endConnection() { asked.add("end"); }
		@Override public int getConnectionState() { return ConnectionState.CONNECTED; }
		@Override public boolean isReady() { return true; }
		@Override public BillingResult isFeatureSupported(String f) { return null; }
		@Override public com.android.billingclient.api.Purchase.PurchasesResult queryPurchases(String t) { return null; }
		@Override public void acknowledgePurchase(AcknowledgePurchaseParams p, AcknowledgePurchaseResponseListener l) {
			asked.add("acknowledge " + p.getPurchaseToken());
			l.onAcknowledgePurchaseResponse(result(code));
		}
		@Override public void launchPriceChangeConfirmationFlow(Activity a, PriceChangeFlowParams p, PriceChangeConfirmationListener l) { }
		@Override public void queryPurchaseHistoryAsync(String t, PurchaseHistoryResponseListener l) { }
	}

	/**
	 * Static because the StoreBuilder shadow can reach the store only through this field.
	 */
	static FakeStore store;
	GoogleBillingHandler handler;
	BillingWrapper wrapper;
	/**
	 * A success result passed straight to the handler's listeners.
	 */
	final IabResult ok = new IabResult(BillingHelper.OK, "ok");

	@Before
	public void setUp() {
		Engine.calls.clear();
		// A new store for each test, made before the handler and wrapper so the shadowed builder
		// hands this one out.
		store = new FakeStore();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		handler = new GoogleBillingHandler(activity, new GLSurfaceView(activity));
		wrapper = new BillingWrapper(handler);
	}

	static BillingResult result(int code) {
		// The debug message "code N" is what error callbacks carry: ERROR gives "queryError code
		// 6".
		return BillingResult.newBuilder().setResponseCode(code).setDebugMessage("code " + code).build();
	}

	static com.android.billingclient.api.SkuDetails details(String sku, String title, String price, long micros) throws Exception {
		// Store details built from JSON; price_amount_micros sets priceValue, so 990000 gives 0.99
		// and 2500000 gives 2.5.
		return new com.android.billingclient.api.SkuDetails("{\"productId\":\"" + sku + "\",\"type\":\"inapp\",\"title\":\"" + title
				+ "\",\"price\":\"" + price + "\",\"price_amount_micros\":" + micros + ",\"price_currency_code\":\"USD\"}");
	}

	static com.android.billingclient.api.Purchase bought(String sku, int state) throws Exception {
		// A store purchase with token t-<sku> and the given purchaseState; its signature fails
		// verification, as the purchase tests show.
		return new com.android.billingclient.api.Purchase("{\"productId\":\"" + sku + "\",\"purchaseToken\":\"t-" + sku
				+ "\",\"purchaseState\":" + state + "}", "c2lnbmF0dXJl");
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls up to 300 times, 10 ms apart (about 3 s), idling the main looper each round so
		// posted work runs, then fails if the condition still isn't met.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void purchaseItemsRegisterLabelledProducts() {
		// The last argument is the product's status: on restore, status 1 products are consumed
		// and status 0 ones are delivered as they are; gold gets a "$ " price and USD.
		wrapper.purchaseItem("gold", 1.99f, 1);
		// A formatted price uses the given symbol and drops a zero fraction, so 3f prints "€ 3"
		// while priceValue keeps 3.0.
		wrapper.purchaseItemFormatted("gem", 3f, 1, "EUR", "€");
		wrapper.purchaseItemFormatted("pack", 4.5f, 0, "EUR", "€");
		wrapper.purchaseItemDetailed("vip", 2f, 0, "VIP", "No ads");
		BillingBase.ProductInfo gold = handler.skus.get("gold"), gem = handler.skus.get("gem"), vip = handler.skus.get("vip");
		assertEquals("gold $ 1.99 1.99 USD inapp 1", gold.productId + " " + gold.price + " " + gold.priceValue + " "
				+ gold.currency + " " + gold.type + " " + gold.status);
		assertEquals("€ 3 3.0 EUR", gem.price + " " + gem.priceValue + " " + gem.currency);
		assertEquals("€ 4.5", handler.skus.get("pack").price);
		assertEquals("$ 2.0 USD VIP No ads inapp 0", vip.price + " " + vip.currency + " " + vip.title + " "
				+ vip.description + " " + vip.type + " " + vip.status);
	}

	@Test
	public void withoutStoreNothingIsSold() {
		// Without the builder shadow, setup fails and the handler logs response 3 under
		// GoogleBilling.
		assertTrue(ShadowLog.getLogsForTag("GoogleBilling").stream()
				.anyMatch(l -> l.msg.contains("Billing service unavailable on device. (response: 3)")));
		assertFalse(wrapper.isBillingReady());
		assertFalse(wrapper.isConnected());
		// Registering a product sends nothing, the query and the restore each report an error, and
		// the purchase request reports nothing at all.
		wrapper.purchaseItem("gold", 1f, 1);
		wrapper.queryProducts(null);
		wrapper.restorePurchases();
		handler.requestPurchase("gold");
		assertEquals(List.of("queryError Billing is not available yet", "restoreError Can not restore purchases!"), Engine.calls);
	}

	@Test
	@Config(shadows = StoreBuilder.class)
	public void storeDetailsFillTheProducts() throws Exception {
		assertTrue(wrapper.isBillingReady() && wrapper.isConnected());
		wrapper.purchaseItem("gold", 1f, 1);
		// Gem gets details too, though only gold was registered, and the query still fills a gem
		// product with status 1 and type inapp.
		store.details.add(details("gold", "Gold", "$0.99", 990000));
		store.details.add(details("gem", "Gem", "$2.50", 2500000));
		wrapper.queryProducts(new String[] {"gold", "gem"});
		BillingBase.ProductInfo gold = handler.skus.get("gold"), gem = handler.skus.get("gem");
		assertEquals("Gold $0.99 0.99 1", gold.title + " " + gold.price + " " + gold.priceValue + " " + gold.status);
		assertEquals("Gem $2.50 2.5 1 inapp", gem.title + " " + gem.price + " " + gem.priceValue + " " + gem.status + " " + gem.type);
		// After the first query's "loaded", a failing store makes the next query report the debug
		// message.
		store.code = BillingResponseCode.ERROR;
		wrapper.queryProducts(null);
		assertEquals(List.of("loaded", "queryError code 6"), Engine.calls);
	}

	@Test
	@Config(shadows = StoreBuilder.class)
	public void purchaseFlowAnswers() throws Exception {
		wrapper.purchaseItem("gold", 1f, 1);
		wrapper.purchaseItem("vip", 5f, 0);
		store.details.add(details("gold", "Gold", "$1", 1000000));
		store.details.add(details("vip", "VIP", "$5", 5000000));
		// Each purchase request first asks the store for details of its one sku, then launches the
		// flow.
		handler.requestPurchase("gold");
		// A user cancel reports "cancelled", not an error.
		store.listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
		handler.requestPurchaseWithExtraData("gold", "player-1");
		// An OK update whose purchase fails its signature check reports a verification error for
		// that sku.
		store.listener.onPurchasesUpdated(result(BillingResponseCode.OK), List.of(bought("gold", 1)));
		// With gold owned, ALREADY_OWNED makes the handler query owned purchases, which then fail
		// verification as a list.
		store.owned.add(bought("gold", 1));
		handler.requestPurchase("gold");
		store.listener.onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED), null);
		handler.requestPurchase("vip");
		// For vip, the same answer asks the store nothing more and finds no purchase to provide.
		store.listener.onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED), null);
		assertEquals(List.of("details inapp [gold]", "launch", "details inapp [gold]", "launch", "details inapp [gold]", "launch",
				"purchases", "details inapp [vip]", "launch"), store.asked);
		assertEquals(List.of("cancelled gold", "purchaseError gold Signature verification failed for sku gold",
				"purchaseError gold Purchase signature verification failed for [gold]",
				"purchaseError vip There is no purchase to provide"), Engine.calls);
	}

	@Test
	@Config(shadows = StoreBuilder.class)
	public void restoreConsumesOneAtATimeThenCompletes() throws Exception {
		// Gold and gem get status 1 and vip gets 0, and the inventory holds one purchase of each.
		Inventory inventory = new Inventory();
		for (String sku : new String[] {"gold", "gem", "vip"}) {
			wrapper.purchaseItem(sku, 1f, sku.equals("vip") ? 0 : 1);
			inventory.addPurchase(new Purchase(sku, "{}", "s", "t-" + sku));
		}
		// Finishing the inventory query delivers vip (status 0) at once, before any consume
		// starts.
		handler.queryInventoryListener.onQueryInventoryFinished(ok, inventory);
		assertEquals("deliver vip t-vip {\"signature\" : \"s\", \"purchase-info\" : \"e30=\"}", Engine.calls.get(0));
		// Each round waits for a queued consume, waits 50 ms more and idles to show that no second
		// consume started before the first answered, then answers it.
		for (int i = 0; i < 2; i++) {
			waitFor(() -> store.consumes.size() > 0);
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(1, store.consumes.size());
			store.consumes.remove(0).run();
		}
		waitFor(() -> Engine.calls.contains("consumeComplete"));
		// Sorted because the test doesn't fix which consumable is consumed first.
		assertEquals(List.of("consume t-gem", "consume t-gold"), store.asked.stream().sorted().toList());
		// Four calls: vip's delivery, two more, and consumeComplete last.
		assertEquals(4, Engine.calls.size());
		assertEquals("consumeComplete", Engine.calls.get(3));

		store.details.add(details("gold", "Gold", "$1", 1000000));
		// This purchase flow is left open, so the restore after it is refused.
		handler.requestPurchase("gold");
		wrapper.restorePurchases();
		assertEquals("restoreError Another async operation is in progress.", Engine.calls.get(4));
	}

	@Test
	public void consumedOrOwnedPurchasesAreDeliveredWithReceipt() {
		// Engine id coins maps to store id store.coins, and the callbacks report the engine id.
		handler.registerProduct("coins", new BillingBase.ProductInfo("store.coins", "$ 1.0", 1, "1.0", "USD"));
		Purchase coins = new Purchase("store.coins", "{\"a\":1}", "sig", "tok");
		Inventory inventory = new Inventory();
		inventory.addPurchase(coins);
		// Set through reflection so the consume finds the purchase in the handler's inventory.
		ReflectionHelpers.setField(handler, "inventory", inventory);
		// A successful consume removes the purchase from the inventory and delivers it with its
		// token and a receipt that pairs the signature with the purchase data.
		handler.new ConsumeFinishedListener().onConsumeFinished(coins, ok);
		assertNull(inventory.getPurchase("store.coins"));
		// A null token gives noReceipt instead of a delivery.
		handler.new ConsumeFinishedListener().onConsumeFinished(new Purchase("store.coins", "{}", "sig", null), ok);
		handler.deliverNonConsumable(coins);
		// An unregistered sku reports under its own name, and a null purchase reports an error
		// with an empty sku.
		handler.deliverNonConsumable(new Purchase("x", "{}", "s", null));
		handler.deliverNonConsumable(null);
		String delivered = "deliver coins tok {\"signature\" : \"sig\", \"purchase-info\" : \"eyJhIjoxfQ==\"}";
		assertEquals(List.of(delivered, "noReceipt coins", delivered, "noReceipt x", "purchaseError  There is no purchase to provide"),
				Engine.calls);
	}

	@Test
	@Config(shadows = StoreBuilder.class)
	public void storeNeutralCalls() {
		// Inventory counts as present once any product is registered.
		assertFalse(wrapper.hasInventory());
		wrapper.purchaseItem("gold", 1f, 1);
		assertTrue(wrapper.hasInventory());
		// Neither call reaches the store or the engine.
		wrapper.consumePurchase("gold");
		wrapper.confirmPurchase("gold", "tok");
		assertEquals(List.of(), store.asked);
		assertEquals(List.of(), Engine.calls);
		assertFalse(wrapper.isSubscriptionReady());
		// A currency code becomes its symbol, with no space and two decimals; a symbol is followed
		// by a space and drops a zero fraction, so 3 gives "€ 3" and 4.5 gives "€ 4.5".
		assertEquals("$1.50", BillingWrapper.formatPrice("USD", 1.5));
		assertEquals("€ 3 € 4.5", BillingWrapper.formatPrice("€", 3) + " " + BillingWrapper.formatPrice("€", 4.5));
	}

	@Test
	@Config(shadows = StoreBuilder.class)
	public void acknowledgeTellsTheStoreTheOwnedPurchase() {
		wrapper.purchaseItem("vip", 5f, 0);
		// A finished vip purchase is delivered at once, and its token is still found later when
		// vip is acknowledged.
		handler.purchaseFinishedListener.onPurchaseFinished(ok, new Purchase("vip", "{}", "s", "t-vip"));
		wrapper.acknowledgePurchase("vip");
		// A product with no purchase reports an error and asks the store nothing.
		wrapper.acknowledgePurchase("noads");
		assertEquals(List.of("acknowledge t-vip"), store.asked);
		assertEquals(List.of("deliver vip t-vip {\"signature\" : \"s\", \"purchase-info\" : \"e30=\"}",
				"purchaseError noads There is no purchase to acknowledge"), Engine.calls);
	}

	@Test
	@Config(shadows = StoreBuilder.class)
	public void purchaseRulesAndRefusals() throws Exception {
		wrapper.purchaseItem("gold", 1f, 1);
		wrapper.purchaseItem("vip", 5f, 0);
		// Gold's consume is queued while vip is delivered at once; running the queued consume then
		// delivers gold, so vip comes first in the calls.
		handler.purchaseFinishedListener.onPurchaseFinished(ok, new Purchase("gold", "{}", "s", "t1"));
		handler.purchaseFinishedListener.onPurchaseFinished(ok, new Purchase("vip", "{}", "s", "t2"));
		store.consumes.remove(0).run();
		// A failing consume reports the store's debug message with an empty sku, here for a sku
		// that was never registered.
		store.code = BillingResponseCode.ERROR;
		handler.purchaseFinishedListener.onPurchaseFinished(ok, new Purchase("android.test.purchased", "{}", "s", "t3"));
		store.consumes.remove(0).run();
		store.code = BillingResponseCode.OK;
		// vip has no store details, so its request ends with an error before any launch.
		handler.requestPurchase("vip");
		store.details.add(details("gold", "Gold", "$1", 1000000));
		// Gold's flow launches and stays open, so the next query is refused because
		// launchPurchaseFlow is in progress.
		handler.requestPurchase("gold");
		wrapper.queryProducts(null);
		// Purchase state 4 reports a pending purchase; the state-1 update after it adds nothing to
		// the calls.
		store.listener.onPurchasesUpdated(result(BillingResponseCode.OK), List.of(bought("gold", 4)));
		store.listener.onPurchasesUpdated(result(BillingResponseCode.OK), List.of(bought("gold", 1)));
		// verify rejects this data for this key string.
		assertFalse(BillingHelper.verify("YOUR_BASE64_ENCODED_PUBLIC_KEY", "{}", "c2ln"));
		String r = " {\"signature\" : \"s\", \"purchase-info\" : \"e30=\"}";
		assertEquals(List.of("deliver vip t2" + r, "deliver gold t1" + r, "purchaseError  code 6", "purchaseError vip No details for vip",
				"queryError Can't start async operation (refresh inventory) because another async operation (launchPurchaseFlow) is in progress.",
				"purchaseError gold Purchase pending for gold"), Engine.calls);
	}
}
