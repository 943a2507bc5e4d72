/*
 * Connects the shared billing base to the store's in-app billing helper. Setup runs asynchronously
 * from the constructor and sets setupDone, which the query, purchase, restore, acknowledge and
 * activity-result entry points check first. Helper calls are posted to the UI thread, and their
 * listeners refresh product info and cache the latest Inventory under a lock. A purchase is then
 * either consumed and delivered, or delivered directly. Delivery sends a JSON receipt made of the
 * purchase signature and the Base64 of its original JSON. pendingSku, set when a purchase is
 * requested, is the sku named in most error, cancel and already-owned callbacks.
 */
package billing;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.util.Base64;

import billing.BillingHelper.OnAcknowledgeFinishedListener;
import billing.BillingHelper.OnConsumeFinishedListener;
import billing.BillingHelper.OnIabSetupFinishedListener;
import billing.BillingHelper.PurchaseFinishedListener;
import billing.BillingHelper.QueryInventoryFinishedListener;

import com.zf.ActivityResultListener;
import com.zf.LifecycleListener;

import billing.BillingBase;
import logging.Logger;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

public class GoogleBillingHandler extends BillingBase
										implements LifecycleListener, ActivityResultListener {
	
	private static final String TAG = "GoogleBilling";

	/**
	 * Latest inventory from a successful query; setInventory replaces it whole, and purchases are
	 * added or erased one at a time. Every access holds inventoryLock because UI-thread listeners
	 * and the restore consume thread both reach it.
	 */
	private Inventory inventory;
	private final Object inventoryLock = new Object();
	
	/**
	 * Handles the result of one consume: on success it builds the receipt, drops the purchase from
	 * the cached inventory and delivers it. The optional latch lets the restore thread wait for
	 * each consume in turn.
	 */
	class ConsumeFinishedListener implements OnConsumeFinishedListener {

		private final CountDownLatch latch;

		public ConsumeFinishedListener() {
			latch = null;
		}

		public ConsumeFinishedListener(CountDownLatch latch) {
			this.latch = latch;
		}

		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Logger.d(TAG, "Consume Finished");
			// Failures are reported against pendingSku rather than the purchase's own sku, so a
			// restore-time failure carries whatever sku was last requested.
			if (result.isFailure()) {
				Logger.d(TAG, "Consume Finished Failed " + purchase);
				onPurchaseError(pendingSku, result.getMessage());
			} else {
				Logger.d(TAG, "Consume Data: " + purchase);
				Logger.d(TAG, "Consume Signature: " + purchase.getSignature());
				String receipt = null;
				String encodedJson = null;
				try {
					// NO_WRAP keeps the encoded JSON on one line so it can sit inside the quoted
					// "purchase-info" string of the receipt.
					encodedJson = Base64.encodeToString(purchase
							.getOriginalJson().getBytes("UTF-8"),
							Base64.NO_WRAP);
					receipt = "{\"signature\" : \"" + purchase.getSignature()
							+ "\", " + "\"purchase-info\" : \""
							+ encodedJson + "\"}";
				} catch (UnsupportedEncodingException e) {
					onPurchaseError(pendingSku,
							"Exception thrown while forming receipt.");
					e.printStackTrace();
				}
				// Erased before delivery, and even when the receipt could not be built, so a later
				// getPurchase for this sku finds nothing.
				removeInventoryItem(purchase.getSku());
				// receipt stays null only when UTF-8 encoding threw; a missing token or receipt
				// ends in onReceiptUnavailable instead of delivery.
				if (purchase.token != null && receipt != null) {
					Logger.d(TAG, "Receipt: " + receipt);
					deliverPurchase(resolveSku(purchase.getSku()),
							purchase.token, receipt);
					onPurchaseDelivered(purchase);
				} else {
					onReceiptUnavailable(resolveSku(purchase.getSku()));
				}
			}
			// Counted down on failure as well as success, so a waiting consume thread is released
			// whatever the outcome.
			if (latch != null) {
				latch.countDown();
			}
		}
	}

	protected BillingHelper billingHelper = null;

	/**
	 * Empty until the first requestPurchase, so callbacks that fire before any request report an
	 * empty sku.
	 */
	protected String pendingSku = "";

	private void removeInventoryItem(String sku) {
		synchronized (inventoryLock) {
			if (inventory != null) {
				inventory.erasePurchase(sku);
			}
		}
	}

	private void setInventory(Inventory inventory) {
		synchronized (inventoryLock) {
			this.inventory = inventory;
		}
	}

	/**
	 * Creates the inventory when needed, so a purchase finishing before any query still gets
	 * cached for acknowledgePurchase.
	 */
	private void addPurchaseToInventory(Purchase purchase) {
		synchronized (inventoryLock) {
			if (inventory == null) {
				inventory = new Inventory();
			}

			inventory.addPurchase(purchase);
		}
	}

	/**
	 * Returns null while no inventory is cached; callers treat null as "nothing to deliver or
	 * acknowledge".
	 */
	private Purchase getPurchase(String sku) {
		synchronized (inventoryLock) {
			if (inventory == null) {
				return null;
			}

			return inventory.getPurchase(sku);
		}
	}

	private SkuDetails getSkuDetails(String sku) {
		synchronized (inventoryLock) {
			if (inventory == null) {
				return null;
			}

			return inventory.getSkuDetails(sku);
		}
	}

	public GoogleBillingHandler(Activity activity, final GLSurfaceView view) {
		super(activity, view);

		billingHelper = new BillingHelper(activity, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
		billingHelper.enableDebugLogging(false);

		Logger.d(TAG, "Initialization");

		// Setup finishes asynchronously; until this listener sets setupDone true, queries and
		// purchases are rejected or ignored.
		billingHelper.startSetup(new OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				setupDone = result.isSuccess();
				Logger.d(TAG, !setupDone ? "Problem setting up in-app billing: "
						+ result
						: "Setup Finished");
			}
		});
	}

	@Override
	public boolean isSubscriptionSupported() {
		return false;
	}

	@Override
	public boolean isRecurringSupported() {
		return false;
	}

	/**
	 * Product id that the branches below always treat as consumable, whatever its status or type.
	 */
	protected static String TEST_PURCHASED_SKU = "android.test.purchased";
	
	/**
	 * Filled only by the restore listener, keyed by store product id; a product without details
	 * gets a null value.
	 */
	protected Map<String, SkuDetails> skuDetailsMap = new HashMap<String, SkuDetails>();

	@Override
	public void queryProducts(String products[]) {
		Logger.d(TAG, "Requesting products data");

		if (!setupDone) {
			Logger.e(TAG, "Billing is not available yet");
			onQueryError("Billing is not available yet");
			return;
		}
		// A null array falls back to the default sku list.
		final List<String> skus = products == null ? getDefaultSkus() : Arrays
				.asList(products);

		QueryInventoryFinishedListener listener = new QueryInventoryFinishedListener() {
			@Override
			public void onQueryInventoryFinished(IabResult result,
					Inventory inventory) {
				if (result.isSuccess()) {
					setInventory(inventory);

					for (String sku : skus) {
						// Qualified with GoogleBillingHandler.this because the local list skus
						// shadows the base class's product map.
						ProductInfo oldInfo = GoogleBillingHandler.this.skus
								.get(sku);
						// An existing status is kept across refreshes; a sku never seen before
						// starts with status 1.
						int oldStatus = oldInfo == null ? 1
								: oldInfo.status;
						SkuDetails details = inventory.getSkuDetails(sku);
						if (details != null) {
							Logger.d(TAG,
									"Real purchase data: " + details.toString());

							updateSkuDetails(sku, details.getTitle(),
									oldStatus, details.getDescription(),
									details.getPrice(),
									details.getPriceCurrencyCode(),
									details.getPriceAmountMicros(),
									details.getIconUrl());
							// A full ProductInfo, which also carries the original price, is
							// created only if the base map still has no entry for this sku after
							// updateSkuDetails.
							if (GoogleBillingHandler.this.skus.get(sku) == null) {
								ProductInfo newInfo = new ProductInfo(
										sku,
										details.getTitle(),
										oldStatus,
										details.getDescription(),
										details.getPrice(),
										details.getPriceCurrencyCode(),
										details.getPriceAmountMicros(),
										details.getOriginalPrice(),
										details.getIconUrl());
								putSku(sku, newInfo);
							}
						}
					}
					// Called once after the loop, even if some requested skus had no details.
					onProductsLoaded();

				} else {
					onQueryError(result.getMessage());
				}
			}
		};

		// The helper is driven from the UI thread; an exception thrown while starting the query
		// becomes a query error, while failures reported later reach the listener.
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					billingHelper.queryInventoryAsync(true, skus, listener);
				} catch (Exception e) {
					e.printStackTrace();
					Logger.warn(TAG, "Exception has thrown during product data requesting");
					onQueryError(e.getMessage());
				}
			}
		});

	}

	/**
	 * Delivers without consuming, so the purchase stays owned and stays in the cached inventory. A
	 * null purchase is reported against pendingSku.
	 */
	void deliverNonConsumable(Purchase purchase) {
		Logger.d(TAG, "Providing non-consumable");
		if (purchase == null) {
			onPurchaseError(pendingSku, "There is no purchase to provide");
			return;
		}

		String receipt = null;
		String encodedJson = null;
		try {
			encodedJson = Base64.encodeToString(purchase.getOriginalJson()
					.getBytes("UTF-8"), Base64.NO_WRAP);
			receipt = "{\"signature\" : \"" + purchase.getSignature()
					+ "\", " + "\"purchase-info\" : \"" + encodedJson
					+ "\"}";
		} catch (UnsupportedEncodingException e) {
			// Unlike the consume path, an encoding failure only prints the trace and then ends in
			// onReceiptUnavailable below.
			e.printStackTrace();
		}
		if (purchase.token != null && receipt != null) {
			Logger.d(TAG, "Receipt: " + receipt);
			deliverPurchase(resolveSku(purchase.getSku()),
					purchase.token, receipt);
			onPurchaseDelivered(purchase);
		} else {
			onReceiptUnavailable(resolveSku(purchase.getSku()));
		}
	}

	/**
	 * Restore listener: caches the inventory, refreshes details for every known sku, then sorts
	 * each owned purchase into consume-then-deliver or direct delivery.
	 */
	QueryInventoryFinishedListener queryInventoryListener = new QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			Logger.d(TAG, "Query Inventory Finished");
			if (result.isFailure()) {
				Logger.d(TAG, "Query Inventory Finished Failed " + result);
				onRestoreError(result.getMessage());
				return;
			}

			final ConcurrentLinkedQueue<Purchase> queue = new ConcurrentLinkedQueue<Purchase>();
			setInventory(inventory);

			for (Map.Entry<String, ProductInfo> entry : skus
					.entrySet()) {
				// Inventory lookups use the store productId, while updateSkuDetails is keyed by
				// the local map key.
				SkuDetails details = getSkuDetails(skus.get(entry.getKey()).productId);
				skuDetailsMap.put(skus.get(entry.getKey()).productId, details);
				if (details != null) {
					Logger.d(TAG, "Sku details:" + details);
					updateSkuDetails(entry.getKey(), details.getTitle(),
							entry.getValue().status, details.getDescription(), details.getPrice(), details.getPriceCurrencyCode(), details.getPriceAmountMicros(),
							details.getIconUrl());
				}

				Purchase purchase = getPurchase(skus.get(entry.getKey()).productId);
				if (purchase == null) {
					Logger.d(TAG, "Not Founded Purchase " + skus.get(entry.getKey()).productId);
					continue;
				}

				// A nonzero status with type "inapp", or the test sku, sends the purchase to the
				// consume queue; any other owned purchase is delivered as is.
				if ((entry.getValue().status != 0
						&& skus.get(entry.getKey()).type == "inapp")
						|| skus.get(entry.getKey()).productId.equals(TEST_PURCHASED_SKU)) {
					queue.add(purchase);
				} else {
					deliverNonConsumable(purchase);
				}
			}

			// Consume queued in-app purchases one at a time, waiting for each to finish
			Thread consumeThread = new Thread(new Runnable() {
				@Override
				public void run() {
					// One purchase at a time: a new latch per purchase, consumeAsync posted to the
					// UI thread, then a block until its listener counts down. Three queued
					// purchases mean three consumes in sequence and one onConsumeComplete; an
					// empty queue calls onConsumeComplete at once.
					while (queue.size() > 0) {
						final Purchase purchase = queue.poll();
						if (purchase == null) {
							break;
						}

						final CountDownLatch latch = new CountDownLatch(1);
						activity.runOnUiThread(new Runnable() {
							public void run() {
								billingHelper.consumeAsync(purchase,
										new ConsumeFinishedListener(latch));
							}
						});

						boolean awaitDone = false;
						// An interrupt does not abandon the wait; the loop waits again so the next
						// consume never starts while one is outstanding.
						while (!awaitDone) {
							try {
								latch.await();
								awaitDone = true;

							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
					Logger.d(TAG, "All in-apps consumed");
					onConsumeComplete();
				}
			});

			// Daemon, so a pending consume does not keep the process alive on exit.
			consumeThread.setDaemon(true);
			consumeThread.start();

		}
	};

	/**
	 * Purchase flow result: already owned, failed or cancelled, or success, handled in that order.
	 */
	PurchaseFinishedListener purchaseFinishedListener = new PurchaseFinishedListener() {

		@Override
		public void onPurchaseFinished(IabResult result, Purchase purchase) {
			Logger.d(TAG, "Purchase Finished, response = " + result.getResponse()
					+ " message: " + result.getMessage());
			// ITEM_ALREADY_OWNED: consumable items go through
			// restorePurchase, which consumes and then delivers. Other items are delivered from
			// the cached inventory, looked up by pendingSku.
			if (result.getResponse() == BillingHelper.ITEM_ALREADY_OWNED) {
				Logger.d(TAG, "Purchase Finished Item Already Owned");
				ProductInfo info = skus
						.get(pendingSku);
				if ((info != null && info.status != 0
						&& info.type.equals("inapp"))
						|| (purchase != null && purchase.getSku().equals(
								TEST_PURCHASED_SKU))) {
					restorePurchase(skus.get(pendingSku).productId);
				} else {
					deliverNonConsumable(getPurchase(pendingSku));
				}
			} else if (result.isFailure()) {
				Logger.d(TAG, "Purchase Finished Failed " + purchase);
				// USER_CANCELLED is reported as a cancellation rather than an error.
				if (result.getResponse() == BillingHelper.USER_CANCELLED) {
					onPurchaseCancelled(pendingSku);
				} else {
					onPurchaseError(pendingSku, result.getMessage());
				}
			} else {
				// Cached first so the purchase can be found by acknowledgePurchase, or by a later
				// already-owned response.
				addPurchaseToInventory(purchase);

				// The resolved sku is the key into the product map, which holds status and type
				// for the consumable test.
				String localSku = resolveSku(purchase.getSku());
				ProductInfo info = skus
						.get(localSku);
				if ((info != null && info.status != 0
						&& info.type.equals("inapp"))
						|| purchase.getSku().equals(TEST_PURCHASED_SKU)) {
					try {
						// No latch, because nothing waits on a consume started from the purchase
						// flow.
						billingHelper.consumeAsync(purchase, new ConsumeFinishedListener());
					} catch (Exception e) {
						Logger.exception(TAG, "onIabPurchaseFinished()", e);
						onPurchaseError(pendingSku, "Failed to start consumption.");
					}
				} else {
					deliverNonConsumable(purchase);
				}
			}

		}
	};

	/**
	 * Empty hook run after every successful deliverPurchase, from both the consume listener and
	 * deliverNonConsumable.
	 */
	void onPurchaseDelivered(Purchase purchase) {
	};

	@Override
	public void restorePurchases() {
		Logger.d(TAG, "Restoring purchases");
		if (setupDone) {
			Logger.d(TAG, "Restore Transactions");

			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					BillingHelper helper = billingHelper;
					// If the helper already has an async operation running, a restore error is
					// reported rather than starting a second one.
					if (!helper.asyncInProgress) {
						try {
							helper.queryInventoryAsync(true,
									getDefaultSkus(), queryInventoryListener);
						} catch (Exception e) {
							e.printStackTrace();
							onRestoreError("restorePurchases exception");
						}
					} else {
						onRestoreError("Another async operation is in progress.");
					}
				}
			});

		} else {
			// The failure callback is also posted to the UI thread, so restore callbacks run on
			// the same thread either way.
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					onRestoreError("Can not restore purchases!");
				}
			});
		}
	}

	@Override
	public void restorePurchase(String sku) {
		Logger.d(TAG, "Restoring purchase " + sku);
		// Does nothing, with no callback, while setup is incomplete.
		if (setupDone) {
			Logger.d(TAG, "Restoring Transactions for " + sku);
			final List<String> skus = new ArrayList<String>();
			skus.add(sku);
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					QueryInventoryFinishedListener listener = new QueryInventoryFinishedListener() {
						@Override
						public void onQueryInventoryFinished(IabResult result,
								Inventory inventory) {
							if (result.isFailure()) {
								onPurchaseError(pendingSku, result.getMessage());
							} else {
								try {
									// Consumes the purchase found in this fresh single-sku
									// inventory, and ConsumeFinishedListener delivers it once the
									// consume succeeds.
									Purchase purchase = inventory.getPurchase(sku);
									billingHelper.consumeAsync(purchase,
											new ConsumeFinishedListener());
								} catch (Exception e) {
									e.printStackTrace();
									onPurchaseError(pendingSku,
											"Failed to restore purchase.");
								}
							}
						}
					};
					try {
						billingHelper.queryInventoryAsync(false, skus, listener);
					} catch (Exception e) {
						e.printStackTrace();
						onPurchaseError(pendingSku, "Unknown Exception");
					}

				}
			});
		}

	}

	/**
	 * Tells the store that the owned purchase of the sku is granted; the store refunds a purchase
	 * left unacknowledged.
	 */
	@Override
	public void acknowledgePurchase(final String sku) {
		Logger.d(TAG, "Acknowledging purchase " + sku);
		if (!setupDone) {
			onPurchaseError(sku, "Billing is not available yet");
			return;
		}
		// Looks in the cached inventory by store sku, so an earlier query or purchase must have
		// filled it.
		final Purchase purchase = getPurchase(getStoreSku(sku));
		if (purchase == null) {
			onPurchaseError(sku, "There is no purchase to acknowledge");
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					billingHelper.acknowledgeAsync(purchase, new OnAcknowledgeFinishedListener() {
						@Override
						public void onAcknowledgeFinished(Purchase purchase, IabResult result) {
							// Success gives no callback; only failures are reported.
							if (result.isFailure()) {
								onPurchaseError(sku, result.getMessage());
							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					onPurchaseError(sku, "Acknowledge Failed");
				}
			}
		});
	}

	@Override
	public boolean onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		// Before setup finishes, returns false without passing the result to the helper.
		if (setupDone) {
			try {
				return billingHelper.handleActivityResult(requestCode,
						resultCode, data);
			} catch (Exception e) {
				Logger.exception(TAG, "onActivityResult()", e);
				return false;
			}
		}
		return false;
	}

	@Override
	public void requestPurchase(String sku) {
		Logger.d(TAG, "Requesting purchase for " + sku);
		// An unsupported sku or incomplete setup returns silently, with no error callback.
		if (!isSkuSupported(sku) || !setupDone) {
			return;
		}

		pendingSku = sku;
		ProductInfo info = skus.get(sku);
		final String itemType = info.type;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// Empty extra data here; requestPurchaseWithExtraData passes its string in the
					// same position.
					billingHelper.launchPurchaseFlow(activity, getStoreSku(sku),
							itemType, 10001, purchaseFinishedListener, "");
				} catch (Exception e) {
					e.printStackTrace();
					onPurchaseError(pendingSku, "Purchase Failed");
				}
			}
		});
	}

	@Override
	public void requestPurchaseWithExtraData(String sku, final String productExtra) {
		Logger.d(TAG,
				"Requesting purchase for " + sku + ", extraData: "
						+ productExtra);
		if (!isSkuSupported(sku) || !setupDone) {
			return;
		}

		pendingSku = sku;
		ProductInfo info = skus.get(sku);
		final String itemType = info.type;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					billingHelper.launchPurchaseFlow(activity, getStoreSku(sku),
							itemType, 10001, purchaseFinishedListener,
							productExtra);
				} catch (Exception e) {
					e.printStackTrace();
					onPurchaseError(pendingSku, "Purchase Failed");
				}
			}
		});
	}

	/**
	 * Errors while disposing the helper are logged, not rethrown.
	 */
	@Override
	public void zOnDestroy() {
		try {
			billingHelper.dispose();
		} catch (Exception e) {
			Logger.exception(TAG, "zOnDestroy", e);
		}
	}

	/**
	 * Pause and resume do no billing work.
	 */
	@Override
	public void zOnPause() {

	}

	@Override
	public void zOnResume() {

	}
}
