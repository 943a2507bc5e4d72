/*
 * Wraps the billing library's client behind listeners for setup, inventory queries, purchase
 * flows, consumes and acknowledgements, and turns library results into IabResult, Purchase,
 * Inventory and SkuDetails. startSetup must run first, because it builds the client that the other
 * calls use; dispose drops the client again. queryInventoryAsync and launchPurchaseFlow share one
 * busy flag, which flagStartAsync sets and endQuery or endPurchase clears, so a caller waits for
 * one listener before starting the other. A purchase flow's sku and listener stay in fields until
 * onPurchasesUpdated, or an earlier failure, ends the flow through endPurchase.
 */
package billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;

import logging.Logger;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * In-app billing over the billing library: one connection, one inventory query or purchase flow at
 * a time (asyncInProgress), and every purchase checked against the app's public key before it is
 * handed on. A purchase that fails the check is never handed on as bought.
 */
public class BillingHelper implements PurchasesUpdatedListener {

	private static final String TAG = "BillingHelper";

	/**
	 * OK and ITEM_ALREADY_OWNED copy the library's codes so callers can compare IabResult
	 * responses against them. The two negative codes are set only by this class.
	 */
	public static final int OK = BillingResponseCode.OK;
	public static final int ITEM_ALREADY_OWNED = BillingResponseCode.ITEM_ALREADY_OWNED;
	public static final int VERIFICATION_FAILED = -1003;
	public static final int USER_CANCELLED = -1005;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface PurchaseFinishedListener {
		void onPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnAcknowledgeFinishedListener {
		void onAcknowledgeFinished(Purchase purchase, IabResult result);
	}

	/** Set while an inventory query or a purchase flow runs; a second one is refused. */
	public volatile boolean asyncInProgress = false;
	/**
	 * Names the running operation, and appears only in flagStartAsync's refusal message.
	 */
	private String asyncOperation = "";

	private final Context context;
	private final String publicKey;
	private boolean debugLog = false;
	private BillingClient client;
	/**
	 * The running purchase flow's sku and listener. A null purchaseListener means no flow is
	 * waiting, and onPurchasesUpdated then only logs.
	 */
	private String purchaseSku;
	private PurchaseFinishedListener purchaseListener;

	public BillingHelper(Context context, String base64PublicKey) {
		// Only the application context is kept, so the client does not keep a passed-in activity
		// reachable.
		this.context = context.getApplicationContext();
		this.publicKey = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		debugLog = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		// The helper itself is the purchases listener, so every purchase flow result lands in
		// onPurchasesUpdated.
		client = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
		client.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult result) {
				logDebug("Setup finished: " + result.getResponseCode());
				// Setup success or failure reaches the listener as an IabResult. A later
				// disconnect is only logged, and the client is not reconnected here.
				listener.onIabSetupFinished(toResult(result));
			}

			@Override
			public void onBillingServiceDisconnected() {
				Logger.warn(TAG, "Billing service disconnected");
			}
		});
	}

	/**
	 * Owned in-app purchases, and with querySkuDetails the details of the given skus. One purchase
	 * failing the signature check fails the whole query.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		// checkSetup throws before the busy flag is set, so a helper that isn't set up leaves
		// asyncInProgress as it was.
		checkSetup();
		flagStartAsync("refresh inventory");
		try {
			// Every path inside these callbacks ends in endQuery, which clears the busy flag
			// before the listener runs.
			client.queryPurchasesAsync(BillingClient.SkuType.INAPP, (result, purchases) -> {
				if (result.getResponseCode() != OK) {
					endQuery(listener, toResult(result), null);
					return;
				}
				final Inventory inventory = new Inventory();
				for (com.android.billingclient.api.Purchase owned : purchases) {
					// Pending and other unpaid purchases are skipped rather than failed, so they
					// are simply absent from the inventory.
					if (owned.getPurchaseState() != com.android.billingclient.api.Purchase.PurchaseState.PURCHASED) {
						continue;
					}
					if (!verify(publicKey, owned.getOriginalJson(), owned.getSignature())) {
						// The listener then gets a null inventory, even for purchases that passed
						// the check earlier in the loop.
						endQuery(listener, new IabResult(VERIFICATION_FAILED,
								"Purchase signature verification failed for " + owned.getSkus()), null);
						return;
					}
					// A purchase covering several skus is added once per sku, each copy sharing
					// the JSON, signature and token, so Inventory finds it under any of them.
					for (String sku : owned.getSkus()) {
						inventory.addPurchase(toPurchase(owned, sku));
					}
				}
				// With no details to fetch, the listener is called from this first callback with
				// an inventory of purchases only.
				if (!querySkuDetails || moreSkus.isEmpty()) {
					endQuery(listener, new IabResult(OK, "Inventory refresh successful."), inventory);
					return;
				}
				SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(new ArrayList<String>(moreSkus))
						.setType(BillingClient.SkuType.INAPP).build();
				client.querySkuDetailsAsync(params, (detailsResult, details) -> {
					if (detailsResult.getResponseCode() != OK) {
						endQuery(listener, toResult(detailsResult), null);
						return;
					}
					for (com.android.billingclient.api.SkuDetails detail : details) {
						inventory.addSkuDetails(toSkuDetails(detail));
					}
					endQuery(listener, new IabResult(OK, "Inventory refresh successful."), inventory);
				});
			});
		} catch (RuntimeException e) {
			// If the library call throws before any callback, the flag is cleared here so the
			// helper isn't left busy, and the exception still reaches the caller.
			flagEndAsync();
			throw e;
		}
	}

	/**
	 * Asks the store for the sku's details and launches the library's purchase screen; the result
	 * arrives in onPurchasesUpdated, not through the activity, so requestCode is not used. The
	 * library carries no developer payload: extraData goes as the obfuscated account id.
	 */
	public void launchPurchaseFlow(final Activity activity, final String sku, String itemType, int requestCode,
			PurchaseFinishedListener listener, final String extraData) {
		checkSetup();
		flagStartAsync("launchPurchaseFlow");
		// Stored before the library call so onPurchasesUpdated can match the bought purchase to
		// this sku and find the listener.
		purchaseSku = sku;
		purchaseListener = listener;
		try {
			SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(Collections.singletonList(sku))
					.setType(itemType).build();
			client.querySkuDetailsAsync(params, (result, details) -> {
				// An OK answer with no details ends the flow as ITEM_UNAVAILABLE, so the listener
				// hears back even for a sku the store doesn't list. Otherwise only the first
				// detail is used.
				if (result.getResponseCode() != OK || details == null || details.isEmpty()) {
					endPurchase(result.getResponseCode() != OK ? toResult(result)
							: new IabResult(BillingResponseCode.ITEM_UNAVAILABLE, "No details for " + sku), null);
					return;
				}
				BillingFlowParams.Builder flow = BillingFlowParams.newBuilder().setSkuDetails(details.get(0));
				// A null or empty extraData leaves the account id unset.
				if (extraData != null && !extraData.isEmpty()) {
					flow.setObfuscatedAccountId(extraData);
				}
				BillingResult launched = client.launchBillingFlow(activity, flow.build());
				// On a successful launch nothing ends here; the flow stays busy until
				// onPurchasesUpdated reports the outcome.
				if (launched.getResponseCode() != OK) {
					endPurchase(toResult(launched), null);
				}
			});
		} catch (RuntimeException e) {
			// The listener is cleared too, so a late onPurchasesUpdated is only logged instead of
			// ending a flow that already failed.
			purchaseListener = null;
			flagEndAsync();
			throw e;
		}
	}

	/**
	 * The purchase flow's result. A cancel becomes USER_CANCELLED; a bought sku is handed on only
	 * once it is paid (not pending) and its signature passes the check.
	 */
	@Override
	public void onPurchasesUpdated(BillingResult result, List<com.android.billingclient.api.Purchase> purchases) {
		int code = result.getResponseCode();
		if (purchaseListener == null) {
			Logger.warn(TAG, "Purchases updated (" + code + ") with no purchase flow waiting");
			return;
		}
		if (code == BillingResponseCode.USER_CANCELED) {
			endPurchase(new IabResult(USER_CANCELLED, "User canceled."), null);
			return;
		}
		if (code != OK) {
			endPurchase(toResult(result), null);
			return;
		}
		com.android.billingclient.api.Purchase bought = null;
		// A null list counts as empty, which then ends the flow with "No purchase of" the sku.
		for (com.android.billingclient.api.Purchase p : purchases == null
				? Collections.<com.android.billingclient.api.Purchase>emptyList() : purchases) {
			// If several purchases contain the sku, the last one in the list is used.
			if (p.getSkus().contains(purchaseSku)) {
				bought = p;
			}
		}
		if (bought == null
				|| bought.getPurchaseState() != com.android.billingclient.api.Purchase.PurchaseState.PURCHASED) {
			endPurchase(new IabResult(BillingResponseCode.ERROR,
					(bought == null ? "No purchase of " : "Purchase pending for ") + purchaseSku), null);
			return;
		}
		// Built before the check, so a failed check still hands the listener the purchase,
		// together with VERIFICATION_FAILED.
		Purchase purchase = toPurchase(bought, purchaseSku);
		if (!verify(publicKey, bought.getOriginalJson(), bought.getSignature())) {
			endPurchase(new IabResult(VERIFICATION_FAILED, "Signature verification failed for sku " + purchaseSku),
					purchase);
			return;
		}
		endPurchase(new IabResult(OK, "Success"), purchase);
	}

	/** A purchase with no token (or a disposed helper) fails through the listener. */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		// Neither this nor acknowledgeAsync takes the busy flag, so either can run while a query
		// or purchase flow is in progress.
		if (client == null || purchase.token == null) {
			listener.onConsumeFinished(purchase,
					new IabResult(BillingResponseCode.ERROR, "Can't consume " + purchase.getSku()));
			return;
		}
		ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.token).build();
		// The token the library passes back is ignored. The listener gets the original purchase
		// and the library's result.
		client.consumeAsync(params, (result, token) -> listener.onConsumeFinished(purchase, toResult(result)));
	}

	/** Tells the store the purchase is granted; a purchase with no token (or a disposed helper) fails through the listener. */
	public void acknowledgeAsync(final Purchase purchase, final OnAcknowledgeFinishedListener listener) {
		if (client == null || purchase.token == null) {
			listener.onAcknowledgeFinished(purchase,
					new IabResult(BillingResponseCode.ERROR, "Can't acknowledge " + purchase.getSku()));
			return;
		}
		AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.token).build();
		client.acknowledgePurchase(params, result -> listener.onAcknowledgeFinished(purchase, toResult(result)));
	}

	/** The library runs its own purchase screen, so no activity result is the helper's. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
		if (client != null) {
			client.endConnection();
		}
		// With no client, checkSetup throws on the next query or purchase, and consume or
		// acknowledge fail through their listeners. startSetup must run again before the helper is
		// used.
		client = null;
		purchaseListener = null;
	}

	/**
	 * The purchase signature check: true only when signature (base64) is a valid SHA1withRSA
	 * signature of signedData under the base64 X.509 RSA key. Anything empty or unreadable fails.
	 */
	public static boolean verify(String base64PublicKey, String signedData, String signature) {
		// A null argument or an empty signature is rejected before any key is built.
		if (base64PublicKey == null || signedData == null || signature == null || signature.isEmpty()) {
			return false;
		}
		try {
			PublicKey key = KeyFactory.getInstance("RSA")
					.generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
			Signature check = Signature.getInstance("SHA1withRSA");
			check.initVerify(key);
			check.update(signedData.getBytes(StandardCharsets.UTF_8));
			return check.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			Logger.warn(TAG, "Signature check failed: " + e);
			return false;
		}
	}

	private void checkSetup() {
		if (client == null) {
			throw new IllegalStateException("Billing helper is not set up.");
		}
	}

	/**
	 * Synchronized so two threads can't both see the flag clear and both start an operation.
	 */
	private synchronized void flagStartAsync(String operation) {
		if (asyncInProgress) {
			throw new IllegalStateException("Can't start async operation (" + operation
					+ ") because another async operation (" + asyncOperation + ") is in progress.");
		}
		asyncOperation = operation;
		asyncInProgress = true;
	}

	private synchronized void flagEndAsync() {
		asyncInProgress = false;
	}

	private void endQuery(QueryInventoryFinishedListener listener, IabResult result, Inventory inventory) {
		// The flag is cleared before the listener runs, so the listener may start another
		// operation at once without flagStartAsync refusing it.
		flagEndAsync();
		listener.onQueryInventoryFinished(result, inventory);
	}

	private void endPurchase(IabResult result, Purchase purchase) {
		PurchaseFinishedListener listener = purchaseListener;
		// The field is read and cleared before the call. A listener that launches another purchase
		// sets a new purchaseListener that this call then leaves alone.
		purchaseListener = null;
		flagEndAsync();
		logDebug("Purchase finished: " + result);
		listener.onPurchaseFinished(result, purchase);
	}

	private static IabResult toResult(BillingResult result) {
		return new IabResult(result.getResponseCode(), result.getDebugMessage());
	}

	private static Purchase toPurchase(com.android.billingclient.api.Purchase p, String sku) {
		// Uses the given sku rather than the library's sku list, which is how one library purchase
		// becomes one Purchase per sku.
		return new Purchase(sku, p.getOriginalJson(), p.getSignature(), p.getPurchaseToken());
	}

	private static SkuDetails toSkuDetails(com.android.billingclient.api.SkuDetails details) {
		try {
			return new SkuDetails(details.getOriginalJson());
		} catch (JSONException e) {
			// Rethrown unchecked because the library's callback lambda can't throw a checked
			// JSONException.
			throw new IllegalStateException(e);
		}
	}

	private void logDebug(String message) {
		if (debugLog) {
			Logger.d(TAG, message);
		}
	}
}
