package billing;

import android.app.Activity;
import android.opengl.GLSurfaceView;

import logging.Logger;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The store the engine sells through (BillingWrapper calls it). It keeps the registered products
 * under their local sku; a subclass talks to one store and hands its results to the engine (the
 * native methods at the end).
 */
public abstract class BillingBase {

	private static final String TAG = "Billing";

	/**
	 * One product. productId is the sku the store knows it by. status 0 marks a non-consumable,
	 * any other value a consumable.
	 */
	public static class ProductInfo {
		public final String productId;
		public String title;
		public int status;
		public String description;
		public String price;
		public String priceValue;
		public String currency;
		public long priceAmountMicros;
		public String originalPrice;
		public String iconUrl;
		public String type = "inapp";

		public ProductInfo(String productId, String price, int status, String priceValue, String currency) {
			this.productId = productId;
			this.price = price;
			this.status = status;
			this.priceValue = priceValue;
			this.currency = currency;
		}

		public ProductInfo(String productId, String price, int status, String priceValue, String currency,
				String title, String description, String type) {
			this(productId, price, status, priceValue, currency);
			this.title = title;
			this.description = description;
			this.type = type;
		}

		/**
		 * From the store's details. priceValue follows the micros, in the float form the other
		 * constructors are given (1990000 gives "1.99").
		 */
		public ProductInfo(String productId, String title, int status, String description, String price,
				String currency, long priceAmountMicros, String originalPrice, String iconUrl) {
			this(productId, price, status, null, currency);
			this.title = title;
			this.description = description;
			this.originalPrice = originalPrice;
			this.iconUrl = iconUrl;
			setMicros(priceAmountMicros);
		}

		void setMicros(long micros) {
			priceAmountMicros = micros;
			priceValue = "" + micros / 1000000f;
		}
	}

	protected final Activity activity;
	protected final GLSurfaceView view;
	protected volatile boolean setupDone = false;
	/** Local sku -> product. */
	protected final Map<String, ProductInfo> skus = new ConcurrentHashMap<String, ProductInfo>();

	public BillingBase(Activity activity, GLSurfaceView view) {
		this.activity = activity;
		this.view = view;
	}

	public abstract boolean isSubscriptionSupported();

	public abstract boolean isRecurringSupported();

	public abstract void queryProducts(String[] products);

	public abstract void restorePurchases();

	public abstract void restorePurchase(String sku);

	public abstract void requestPurchase(String sku);

	public abstract void requestPurchaseWithExtraData(String sku, String productExtra);

	public void registerProduct(String sku, ProductInfo info) {
		putSku(sku, info);
	}

	/**
	 * Consumables are consumed by the store before they are delivered, so nothing is left to
	 * consume here.
	 */
	public void consumePurchase(String sku) {
		Logger.d(TAG, "consumePurchase " + sku + ": consumed before delivery");
	}

	/**
	 * A delivered purchase is final in this store: there is no fulfilment to report back.
	 */
	public void confirmPurchase(String sku, String token) {
		Logger.d(TAG, "confirmPurchase " + sku + ": nothing to confirm");
	}

	/**
	 * For a store with nothing to acknowledge; a store that refunds unacknowledged purchases overrides it.
	 */
	public void acknowledgePurchase(String sku) {
		Logger.d(TAG, "acknowledgePurchase " + sku + ": nothing to acknowledge");
	}

	/** True once any product is registered or loaded. */
	public boolean hasInventory() {
		return !skus.isEmpty();
	}

	public boolean isBillingReady() {
		return setupDone;
	}

	public boolean isConnected() {
		return setupDone;
	}

	public boolean isSubscriptionReady() {
		return setupDone && isSubscriptionSupported();
	}

	/**
	 * A currency code gives the amount in that currency as the device's locale writes it
	 * ("USD", 1.5 gives "$1.50" in the US). Anything else is taken as a symbol and written like
	 * BillingWrapper's labels: symbol, space, amount, whole amounts without a fraction ("€ 3",
	 * "€ 4.5").
	 */
	public static String formatPrice(String currency, double amount) {
		try {
			NumberFormat format = NumberFormat.getCurrencyInstance();
			format.setCurrency(Currency.getInstance(currency));
			return format.format(amount);
		} catch (IllegalArgumentException | NullPointerException e) {
			long whole = (long) amount;
			return currency + " " + (amount == whole ? "" + whole : "" + amount);
		}
	}

	protected void putSku(String sku, ProductInfo info) {
		skus.put(sku, info);
	}

	/**
	 * Updates a registered product from the store's details; an unknown sku is left alone.
	 */
	protected void updateSkuDetails(String sku, String title, int status, String description, String price,
			String currency, long priceAmountMicros, String iconUrl) {
		ProductInfo info = skus.get(sku);
		if (info == null) {
			return;
		}
		info.title = title;
		info.status = status;
		info.description = description;
		info.price = price;
		info.currency = currency;
		info.iconUrl = iconUrl;
		info.setMicros(priceAmountMicros);
	}

	/** The store skus of every registered product. */
	protected List<String> getDefaultSkus() {
		List<String> result = new ArrayList<String>();
		for (ProductInfo info : skus.values()) {
			result.add(info.productId);
		}
		return result;
	}

	protected String getStoreSku(String sku) {
		ProductInfo info = skus.get(sku);
		return info == null ? sku : info.productId;
	}

	/** The local sku of a store sku; a store sku no product has is its own local sku. */
	protected String resolveSku(String storeSku) {
		for (Map.Entry<String, ProductInfo> entry : skus.entrySet()) {
			if (entry.getValue().productId.equals(storeSku)) {
				return entry.getKey();
			}
		}
		return storeSku;
	}

	protected boolean isSkuSupported(String sku) {
		return sku != null && skus.containsKey(sku);
	}

	// Results for the engine (native).

	protected native void onProductsLoaded();

	protected native void onQueryError(String error);

	protected native void onPurchaseError(String sku, String error);

	protected native void onPurchaseCancelled(String sku);

	protected native void onRestoreError(String error);

	protected native void onConsumeComplete();

	protected native void deliverPurchase(String sku, String token, String receipt);

	protected native void onReceiptUnavailable(String sku);
}
