/*
 * Holds one inventory query's results in two maps, both keyed by store sku. BillingHelper's
 * queryInventoryAsync fills them, and a lookup of a sku not found gives null.
 */
package billing;

import java.util.HashMap;
import java.util.Map;

/**
 * What an inventory query found: product details and owned purchases, each by store sku.
 */
public class Inventory {
	private final Map<String, SkuDetails> details = new HashMap<String, SkuDetails>();
	private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

	public SkuDetails getSkuDetails(String sku) {
		return details.get(sku);
	}

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}

	public void erasePurchase(String sku) {
		purchases.remove(sku);
	}

	public void addPurchase(Purchase purchase) {
		// A second purchase under the same sku replaces the first.
		purchases.put(purchase.getSku(), purchase);
	}

	public void addSkuDetails(SkuDetails skuDetails) {
		details.put(skuDetails.getSku(), skuDetails);
	}
}
