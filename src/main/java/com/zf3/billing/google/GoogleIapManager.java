/*
 * Wraps the Play Billing client for a game and sends product, purchase, acknowledge and consume
 * results back through the native callback methods at the end of the class, mostly posted to the
 * game thread. init registers for activity events and connects. A successful setup runs
 * restorePurchases, whose history check then runs queryPurchases, and the owned purchases found
 * there flow through onPurchasesUpdated as restored items. purchase first looks up any existing
 * purchase of the SKU, then launches the store flow, whose outcome arrives in onPurchasesUpdated.
 * Several maps double as in-progress markers, and failed steps are re-posted on a shared
 * main-thread handler with a delay that doubles up to a cap. requestProductsData must load SKU
 * details before purchase, acknowledge or consume can find a SKU.
 */
package com.zf3.billing.google;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClient.ConnectionState;
import com.android.billingclient.api.BillingClient.FeatureType;
import com.android.billingclient.api.BillingClient.SkuType;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.zf3.core.ZLog;
import com.zf3.core.events.GameActivityOnDestroyCalled;
import com.zf3.core.events.GameActivityOnResumeCalled;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.Subscribe;

import services.ServiceLocator;
import threads.GameThreadManager;

/**
 * Registered as both the connection listener and the purchase listener of the client built in
 * ensureConnected, so store callbacks arrive in onBillingSetupFinished,
 * onBillingServiceDisconnected and onPurchasesUpdated. Most state-changing methods synchronize on
 * this instance because store callbacks and game calls may come from different threads.
 */
public class GoogleIapManager implements BillingClientStateListener, PurchasesUpdatedListener {
    /**
     * Static, so every instance shares it; cleanup clears all of its pending posts, including
     * retries and the scheduled product refresh.
     */
    private final static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Looked up once at construction and may be null; init and ensureConnected refuse to proceed
     * without it.
     */
    private final GameThreadManager threadManager = ServiceLocator.getInstance().getService(GameThreadManager.class);
    private BillingClient billingClient = null;
    /**
     * Pending SKU-details requests keyed by SKU type. A null value means that type's response has
     * not arrived yet, and a non-empty map marks a product request as in progress.
     */
    private final Map<String, BillingResult> skuDetailsResponses = new HashMap<>();
    /**
     * Holds the SKUs passed as consumables to the latest requestProductsData. It decides whether a
     * purchase is reported at once or acknowledged first, and it triggers the warnings in
     * acknowledge and consume.
     */
    private final Set<String> consumableSkus = new HashSet<>();
    /**
     * Details from the latest product request, keyed by SKU; a SKU missing here makes purchase,
     * acknowledge and consume fail with "not available".
     */
    private final Map<String, SkuDetails> skuDetailsById = new HashMap<>();
    /**
     * Re-runs the latest requestProductsData with the same arrays; kept so it can be taken off the
     * handler before a new request or a reposted refresh.
     */
    private Runnable productsRetry = null;
    /**
     * SKUs whose store flow has been launched and whose outcome is still awaited; insertion order
     * lets onPurchasesUpdated pick the oldest one when a failed result names no SKU.
     */
    private final Set<String> purchasingSkus = new LinkedHashSet<>();
    /**
     * Set when a billing flow is launched so that the next activity resume does not run
     * queryPurchases; that one resume clears it.
     */
    private boolean skipNextResume = false;
    /**
     * Purchase tokens with an acknowledge call in flight; a second request for the same token is
     * dropped until the response removes it.
     */
    private final Set<String> acknowledgingTokens = new HashSet<>();
    /**
     * Same role as acknowledgingTokens, for consume calls.
     */
    private final Set<String> consumingTokens = new HashSet<>();
    /**
     * In-progress marker for restorePurchases, keyed by SKU type, with null for a history query
     * still awaited.
     */
    private final Map<String, BillingResult> restoreResponses = new HashMap<>();
    /**
     * In-progress marker for queryPurchases with the same null-pending convention; the values
     * stored are the unaltered store results.
     */
    private final Map<String, BillingResult> queryResponses = new HashMap<>();
    /**
     * Delay in milliseconds for the next scheduleRetry post, shared by every kind of retry. It
     * doubles after each post and returns to 1000 on successes and fresh user actions.
     */
    private long retryDelayMs = 1000L;
    /**
     * Set by cleanup; afterwards ensureConnected always returns false and scheduleRetry posts
     * nothing.
     */
    private boolean finalised = false;
    private final Runnable connectRetry;
    private final Runnable restoreRetry;
    private final Runnable queryRetry;

    /**
     * Builds the three fixed retry runnables once, so each keeps one identity and scheduleRetry's
     * removeCallbacks can cancel an earlier pending post of the same kind before posting again.
     */
    public GoogleIapManager() {
        // retry actions posted to the main handler
        this.connectRetry = () -> this.ensureConnected();
        this.restoreRetry = this::restorePurchases;
        this.queryRetry = this::queryPurchases;
    }

    /**
     * Without a thread manager it reports a failed setup directly on the calling thread and never
     * subscribes. Otherwise it subscribes to activity events and starts connecting, and on a fresh
     * instance the result arrives later in onBillingSetupFinished.
     */
    public void init() {
        ZLog.debug("Billing", "init");
        if (this.threadManager == null) {
            ZLog.error("Billing", "Failed to initialise billing: thread manager is absent.");
            this.onSetupFinished(false);
        } else {
            ServiceLocator.getInstance().getEventBus().register(this);
            this.ensureConnected();
        }

    }

    /**
     * Stops billing work. finalised is set before the connection ends, so any retry requested from
     * here on is not posted; the manager then unsubscribes and drops every pending post on the
     * shared handler.
     */
    public void cleanup() {
        ZLog.debug("Billing", "cleanup: disconnecting");
        this.finalised = true;

        // A failure while ending the connection is only logged, so the event bus and handler are
        // still cleaned up.
        try {
            if (this.billingClient != null) {
                this.billingClient.endConnection();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ZLog.error("Billing", "Failed to endConnection().");
        }

        ServiceLocator.getInstance().getEventBus().unregister(this);
        mainHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Activity destruction ends billing for good, since cleanup sets finalised and nothing clears
     * it.
     */
    @Subscribe
    public void onActivityDestroy(GameActivityOnDestroyCalled event) {
        ZLog.debug("Billing", "onActivityDestroy");
        this.cleanup();
    }

    /**
     * Refreshes owned purchases with a fresh retry delay each time the game returns to the
     * foreground, except for the one resume flagged by startPurchase.
     */
    @Subscribe
    public void onActivityResume(GameActivityOnResumeCalled event) {
        ZLog.debug("Billing", "onActivityResume: " + (this.skipNextResume ? "skip" : "query purchases"));
        if (this.skipNextResume) {
            this.skipNextResume = false;
        } else {
            this.resetRetryDelay();
            this.queryPurchases();
        }

    }

    /**
     * Reports the setup result on the game thread. On success it resets the delay and runs
     * restorePurchases; on failure it posts connectRetry. ensureConnected also calls it directly
     * with a synthetic ERROR result when building or starting the client throws, so those failures
     * retry the same way.
     */
    @Override
    public void onBillingSetupFinished(BillingResult result) {
        boolean success = result.getResponseCode() == BillingResponseCode.OK;
        logResult(success, "onBillingSetupFinished:" + describeResponse(result) + describeConnection(this.billingClient));
        this.threadManager.runOnGameThread(() -> {
            this.notifySetupResult(success);
        });
        if (success) {
            this.resetRetryDelay();
            this.restorePurchases();
        } else {
            this.scheduleRetry(this.connectRetry);
        }

    }

    /**
     * Treated as a setup failure for the game, followed by a reconnect attempt with the backed-off
     * delay.
     */
    @Override
    public void onBillingServiceDisconnected() {
        ZLog.warning("Billing", "onBillingServiceDisconnected:" + describeConnection(this.billingClient));
        this.threadManager.runOnGameThread(() -> {
            this.notifySetupFailed();
        });
        this.scheduleRetry(this.connectRetry);
    }

    /**
     * Shared handler for both SKU-details responses. A result counts only if it is OK and the list
     * is non-null. Each SkuDetails received is stored by SKU and forwarded to onSkuDetailsReceived
     * on the calling thread rather than through the game thread.
     */
    private synchronized void onSkuDetailsResult(String type, BillingResult result, List<SkuDetails> skuDetailsList) {
        boolean success = result.getResponseCode() == BillingResponseCode.OK && skuDetailsList != null;
        logResult(success, "onSkuDetailsResponse: " + type + describeResponse(result) + "\n\t" + type + ": " + (skuDetailsList != null ? skuDetailsList.size() : null));
        if (success) {
            Iterator<SkuDetails> iterator = skuDetailsList.iterator();

            while(iterator.hasNext()) {
                SkuDetails item = iterator.next();
                ZLog.debug("Billing", item.toString());
                this.skuDetailsById.put(item.getSku(), item);
                this.onSkuDetailsReceived(item);
            }
        }

        // The result is recorded for its type even on failure; replacing the null placeholder is
        // what lets checkProductsComplete see this type as answered.
        this.skuDetailsResponses.put(type, result);
        this.checkProductsComplete();
    }

    private void onInappSkuDetails(BillingResult result, List<SkuDetails> skuDetailsList) {
        this.onSkuDetailsResult(SkuType.INAPP, result, skuDetailsList);
    }

    private void onSubsSkuDetails(BillingResult result, List<SkuDetails> skuDetailsList) {
        this.onSkuDetailsResult(SkuType.SUBS, result, skuDetailsList);
    }

    /**
     * Returns true only when the client can take calls now. A missing, closed or disconnected
     * client is rebuilt with this instance as listener, and a connecting client gives false.
     * Otherwise startConnection is called and false is returned, so callers fail or retry now
     * while the later onBillingSetupFinished runs restorePurchases. Build or start failures go to
     * onBillingSetupFinished as ERROR results, which schedules connectRetry.
     */
    private synchronized boolean ensureConnected() {
        ZLog.debug("Billing", "checkConnection:" + describeConnection(this.billingClient));
        if (this.finalised) {
            ZLog.error("Billing", "Billing client was finalised.");
            return false;
        } else if (this.threadManager == null) {
            ZLog.error("Billing", "Thread manager is absent.");
            return false;
        } else {
            // CLOSED and DISCONNECTED both lead to a new client, which then reaches
            // startConnection below.
            if (this.billingClient == null || this.billingClient.getConnectionState() == ConnectionState.CLOSED || this.billingClient.getConnectionState() == ConnectionState.DISCONNECTED) {
                Context context = ServiceLocator.getInstance().getContext();
                if (context == null) {
                    ZLog.error("Billing", "Context is absent.");
                    return false;
                }

                try {
                    // Pending purchases are enabled here; processPurchases handles their pending
                    // entries by cancelling the SKUs that were waiting.
                    this.billingClient = BillingClient.newBuilder(context).enablePendingPurchases().setListener(this).build();
                } catch (Exception e) {
                    e.printStackTrace();
                    ZLog.error("Billing", "Failed to BillingClient.build().");
                    this.onBillingSetupFinished(billingError("Failed to BillingClient.build()."));
                    return false;
                }
            }

            if (this.billingClient.isReady()) {
                ZLog.debug("Billing", "Billing client is ready.");
                return true;
            } else if (this.billingClient.getConnectionState() == ConnectionState.CONNECTED) {
                ZLog.warning("Billing", "Billing client connected but not ready.");
                return true;
            } else if (this.billingClient.getConnectionState() == ConnectionState.CONNECTING) {
                ZLog.debug("Billing", "Billing client already connecting.");
                return false;
            } else {
                ZLog.debug("Billing", "Connecting.");

                try {
                    // The outcome comes asynchronously in onBillingSetupFinished; false tells the
                    // caller the client is not usable yet.
                    this.billingClient.startConnection(this);
                    return false;
                } catch (Exception e) {
                    e.printStackTrace();
                    ZLog.error("Billing", "Failed to startConnection().");
                    this.onBillingSetupFinished(billingError("Failed to startConnection()."));
                    return false;
                }
            }
        }
    }

    /**
     * Starts a user purchase with a fresh retry delay. The SKU's current purchase is looked up
     * first. An already-purchased SKU is delivered as a success without a new store flow, and a
     * pending one is reported as an error. Only otherwise does startPurchase launch the flow.
     */
    public void purchase(String sku) {
        ZLog.debug("Billing", "purchase: " + sku);
        this.resetRetryDelay();
        this.runWithPurchaseCheck(sku, () -> this.startPurchase(sku));
    }

    /**
     * Blocks a second flow for a SKU still awaiting its outcome. It marks the SKU as purchasing
     * and sets skipNextResume before handing the launch to the UI thread, so both are in place
     * before the launch runs.
     */
    private synchronized void startPurchase(String sku) {
        if (this.purchasingSkus.contains(sku)) {
            ZLog.warning("Billing", sku + ": already purchasing");
        } else {
            SkuDetails skuDetails = this.skuDetailsById.get(sku);
            if (skuDetails == null) {
                String error = sku + ": not available";
                ZLog.error("Billing", error);
                this.notifyPurchaseFailure(sku, error);
            } else if (!this.ensureConnected()) {
                this.notifyPurchaseFailure(sku, "Connection to store failed.");
            } else {
                this.purchasingSkus.add(sku);
                this.skipNextResume = true;
                this.threadManager.runOnUIThread(() -> {
                    this.launchBillingFlow(skuDetails, sku);
                });
            }
        }
    }

    /**
     * Runs on the UI thread with the current activity. An OK result only means the store screen
     * opened; the real outcome arrives in onPurchasesUpdated. A non-OK result or a thrown
     * exception removes the SKU from purchasingSkus and reports a failure at once.
     */
    private void launchBillingFlow(SkuDetails skuDetails, String sku) {
        Activity activity = ServiceLocator.getInstance().getActivity();
        BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();

        BillingResult result;
        try {
            result = this.billingClient.launchBillingFlow(activity, flowParams);
        } catch (Exception e) {
            e.printStackTrace();
            ZLog.error("Billing", "Failed to launchBillingFlow().");
            result = billingError("Failed to launchBillingFlow().");
        }

        if (result.getResponseCode() != BillingResponseCode.OK) {
            ZLog.error("Billing", "purchase failed:\n\tsku:" + sku + describeResponse(result));
            this.purchasingSkus.remove(sku);
            this.notifyPurchaseFailure(sku, describeError(result));
        }

    }

    /**
     * Asks the store for currently owned purchases of both types and feeds them to
     * onPurchasesUpdated as restored items. Only one run goes at a time: a non-empty
     * queryResponses means a run is still waiting. No connection reports a restore failure without
     * a retry.
     */
    public void queryPurchases() {
        ZLog.debug("Billing", "queryPurchases:");
        synchronized(this) {
            if (!this.queryResponses.isEmpty()) {
                ZLog.warning("Billing", "queryPurchases: is in progress");
                return;
            }

            if (!this.ensureConnected()) {
                this.threadManager.runOnGameThread(() -> {
                    this.notifyRestoreNoConnection();
                });
                return;
            }

            // Both placeholders go in before either call is made. A synchronous failure of the
            // first call lands in onPurchasesQueried while this lock is still held, which is
            // allowed because monitors are reentrant, and it cannot make the map look complete
            // early.
            this.queryResponses.put(SkuType.INAPP, null);
            boolean subsSupported = this.isSubscriptionSupported();
            if (subsSupported) {
                this.queryResponses.put(SkuType.SUBS, null);
            }

            try {
                this.billingClient.queryPurchasesAsync(SkuType.INAPP, (result, purchases) -> {
                    this.onInappPurchasesQueried(result, purchases);
                });
            } catch (Exception e) {
                e.printStackTrace();
                ZLog.error("Billing", "Failed to queryPurchasesAsync(inapp).");
                this.onPurchasesQueried(SkuType.INAPP, billingError("Failed to queryPurchasesAsync(inapp)."), null);
            }

            if (subsSupported) {
                try {
                    this.billingClient.queryPurchasesAsync(SkuType.SUBS, (result, purchases) -> {
                        this.onSubsPurchasesQueried(result, purchases);
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    ZLog.error("Billing", "Failed to queryPurchasesAsync(subs).");
                    this.onPurchasesQueried(SkuType.SUBS, billingError("Failed to queryPurchasesAsync(subs)."), null);
                }
            }

        }
    }

    private void onInappPurchasesQueried(BillingResult result, List<Purchase> purchases) {
        this.onPurchasesQueried(SkuType.INAPP, result, purchases);
    }

    private void onSubsPurchasesQueried(BillingResult result, List<Purchase> purchases) {
        this.onPurchasesQueried(SkuType.SUBS, result, purchases);
    }

    /**
     * Store callback for launched flows, also fed by onPurchasesQueried. OK or ITEM_ALREADY_OWNED
     * with a list is processed, and ITEM_ALREADY_OWNED marks the purchases as restored. Any other
     * outcome is mapped to SKUs, taken from the purchases or else the oldest purchasing SKU. Those
     * SKUs are removed from purchasingSkus and then re-checked as owned, cancelled or failed.
     */
    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        synchronized(this) {
            int code = result.getResponseCode();
            boolean okOrOwned = code == BillingResponseCode.OK || code == BillingResponseCode.ITEM_ALREADY_OWNED;
            boolean purchaseFound = okOrOwned && purchases != null;
            StringBuilder log = new StringBuilder("onPurchasesUpdated:" + describeResponse(result) + "\n\tpurchases count: " + (purchases != null ? purchases.size() : null));
            if (purchases != null) {
                Iterator<Purchase> iterator = purchases.iterator();

                while(iterator.hasNext()) {
                    Purchase purchase = iterator.next();
                    log.append("\n\tskus: [");
                    log.append(purchase.getSkus().size());
                    log.append("] ");
                    log.append(purchase.getSkus().toString());
                }
            }

            logResult(purchaseFound, log.toString());
            if (purchaseFound) {
                ZLog.debug("Billing", "onPurchasesUpdated: purchase initiated successfully");
                this.processPurchases(purchases, code == BillingResponseCode.ITEM_ALREADY_OWNED);
            } else {
                List<String> skus = new ArrayList<>();
                if (purchases != null) {
                    Iterator<Purchase> iterator = purchases.iterator();

                    while(iterator.hasNext()) {
                        Purchase purchase = iterator.next();
                        skus.addAll(purchase.getSkus());
                    }
                }

                // Example: a failed result with no purchases while SKUs "a" and "b" are both
                // purchasing is ambiguous; the warning is logged and "a", inserted first, takes
                // the result below.
                if (skus.isEmpty() && this.purchasingSkus.size() != 1) {
                    ZLog.warning("Billing", "onPurchasesUpdated: ambiguous purchase result");
                }

                // With nothing purchasing and no SKUs in the result, skus stays empty and every
                // report below does nothing.
                if (skus.isEmpty() && !this.purchasingSkus.isEmpty()) {
                    skus.add(this.purchasingSkus.iterator().next());
                }

                this.purchasingSkus.removeAll(skus);
                // Reached only with a null purchase list, since an owned result with a list is
                // processed above. Each SKU is looked up again: a purchased entry is delivered, a
                // pending one is reported as an error, and otherwise the SKU fails as owned but
                // not found.
                if (code == BillingResponseCode.ITEM_ALREADY_OWNED) {
                    ZLog.error("Billing", "onPurchasesUpdated: item already owned " + skus.toString());
                    Iterator<String> iterator = skus.iterator();

                    while(iterator.hasNext()) {
                        String sku = iterator.next();
                        this.runWithPurchaseCheck(sku, () -> {
                            this.notifyNotOwned(sku);
                        });
                    }
                } else if (code == BillingResponseCode.USER_CANCELED) {
                    // Cancellation goes to the game as onPurchaseCanceled per SKU, with no retry.
                    ZLog.debug("Billing", "onPurchasesUpdated: user canceled purchase " + skus.toString());
                    this.cancelPurchases(skus);
                } else {
                    ZLog.error("Billing", "onPurchasesUpdated: purchase failed " + skus.toString());
                    this.failPurchases(skus, describeError(result));
                }

            }
        }
    }

    /**
     * Loads SKU details for the given consumable inapp, non-consumable inapp and subscription
     * SKUs, replacing the consumable set and the details map. Only one request runs at a time.
     * Success is reported once every requested type answers OK, and the same request is then
     * re-posted as a refresh. A failure or no connection reports the error and retries with the
     * backed-off delay.
     */
    public void requestProductsData(String[] inappConsumables, String[] inappNonConsumables, String[] subsNonConsumables) {
        ZLog.debug("Billing", "requestProductsData:\n\tinapp: " + (inappConsumables.length + inappNonConsumables.length) + "\n\tsubs: " + subsNonConsumables.length);
        synchronized(this) {
            if (!this.skuDetailsResponses.isEmpty()) {
                ZLog.warning("Billing", "requestProductsData: already in progress");
                return;
            }

            // Cancels a pending retry or refresh of the previous request, whose arrays this call
            // replaces.
            if (this.productsRetry != null) {
                mainHandler.removeCallbacks(this.productsRetry);
            }

            this.productsRetry = () -> {
                this.retryRequestProducts(inappConsumables, inappNonConsumables, subsNonConsumables);
            };
            this.consumableSkus.clear();
            this.consumableSkus.addAll(Arrays.asList(inappConsumables));
            // Cleared before the responses arrive, so purchase, acknowledge and consume treat
            // every SKU as unavailable until this request answers.
            this.skuDetailsById.clear();
            if (inappConsumables.length > 0 || inappNonConsumables.length > 0) {
                this.skuDetailsResponses.put(SkuType.INAPP, null);
            }

            // Subscription SKUs on a device without subscription support get no placeholder, so
            // the request can complete on the inapp answer alone, and the warning further down is
            // the only trace.
            boolean subsSupported = this.isSubscriptionSupported();
            if (subsNonConsumables.length > 0 && subsSupported) {
                this.skuDetailsResponses.put(SkuType.SUBS, null);
            }

            // Example: three empty arrays add no placeholder, so success is reported at once with
            // no store call and no refresh posted.
            if (this.skuDetailsResponses.isEmpty()) {
                ZLog.debug("Billing", "No products requested.");
                this.threadManager.runOnGameThread(() -> {
                    this.onRequestProductsSucceeded();
                });
                return;
            }

            // The placeholders are dropped again so this failed attempt does not block its own
            // retry as "already in progress".
            if (!this.ensureConnected()) {
                this.skuDetailsResponses.clear();
                this.threadManager.runOnGameThread(() -> {
                    this.notifyProductsNoConnection();
                });
                this.scheduleRetry(this.productsRetry);
                return;
            }

            SkuDetailsParams.Builder params;
            // Consumable and non-consumable inapp SKUs share one inapp query; only consumableSkus
            // remembers which ones were consumable.
            if (inappConsumables.length > 0 || inappNonConsumables.length > 0) {
                List<String> iapSkus = new ArrayList<>();
                iapSkus.addAll(Arrays.asList(inappConsumables));
                iapSkus.addAll(Arrays.asList(inappNonConsumables));

                try {
                    params = SkuDetailsParams.newBuilder();
                    params.setSkusList(iapSkus).setType(SkuType.INAPP);
                    this.billingClient.querySkuDetailsAsync(params.build(), (result, skuDetailsList) -> {
                        this.onInappSkuDetails(result, skuDetailsList);
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    ZLog.error("Billing", "Failed to querySkuDetailsAsync(inapp).");
                    this.onSkuDetailsResult(SkuType.INAPP, billingError("Failed to querySkuDetailsAsync(inapp)."), null);
                }
            }

            if (subsNonConsumables.length > 0) {
                if (subsSupported) {
                    try {
                        params = SkuDetailsParams.newBuilder();
                        params.setSkusList(Arrays.asList(subsNonConsumables)).setType(SkuType.SUBS);
                        this.billingClient.querySkuDetailsAsync(params.build(), (result, skuDetailsList) -> {
                            this.onSubsSkuDetails(result, skuDetailsList);
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        ZLog.error("Billing", "Failed to querySkuDetailsAsync(subs).");
                        this.onSkuDetailsResult(SkuType.SUBS, billingError("Failed to querySkuDetailsAsync(subs)."), null);
                    }
                } else {
                    ZLog.warning("Billing", "subscriptions not supported:" + describeResponse(this.billingClient.isFeatureSupported(FeatureType.SUBSCRIPTIONS)));
                }
            }

        }
    }

    private void retryRequestProducts(String[] inappConsumables, String[] inappNonConsumables, String[] subsNonConsumables) {
        this.requestProductsData(inappConsumables, inappNonConsumables, subsNonConsumables);
    }

    /**
     * Checks the purchase history of both types, and the records are only counted in the log. When
     * every type answers OK it runs queryPurchases, which delivers the owned purchases; a failure
     * reports to the game and posts restoreRetry. It runs once at a time, marked by
     * restoreResponses, and without a connection it reports failure with no retry.
     */
    public void restorePurchases() {
        ZLog.debug("Billing", "restorePurchases:");
        synchronized(this) {
            if (!this.restoreResponses.isEmpty()) {
                ZLog.warning("Billing", "restorePurchases: is in progress");
                return;
            }

            if (!this.ensureConnected()) {
                this.threadManager.runOnGameThread(() -> {
                    this.notifyRestoreUnavailable();
                });
                return;
            }

            // As in queryPurchases, both placeholders are set before any call, so a synchronous
            // failure cannot complete the run early.
            this.restoreResponses.put(SkuType.INAPP, null);
            boolean subsSupported = this.isSubscriptionSupported();
            if (subsSupported) {
                this.restoreResponses.put(SkuType.SUBS, null);
            }

            try {
                this.billingClient.queryPurchaseHistoryAsync(SkuType.INAPP, (result, history) -> {
                    this.onInappRestoreResult(result, history);
                });
            } catch (Exception e) {
                e.printStackTrace();
                ZLog.error("Billing", "Failed to queryPurchaseHistoryAsync(inapp).");
                this.onRestoreResponse(SkuType.INAPP, billingError("Failed to queryPurchaseHistoryAsync(inapp)."), null);
            }

            if (subsSupported) {
                try {
                    this.billingClient.queryPurchaseHistoryAsync(SkuType.SUBS, (result, history) -> {
                        this.onSubsRestoreResult(result, history);
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    ZLog.error("Billing", "Failed to queryPurchaseHistoryAsync(subs).");
                    this.onRestoreResponse(SkuType.SUBS, billingError("Failed to queryPurchaseHistoryAsync(subs)."), null);
                }
            }

        }
    }

    private void onInappRestoreResult(BillingResult result, List<PurchaseHistoryRecord> history) {
        this.onRestoreResponse(SkuType.INAPP, result, history);
    }

    private void onSubsRestoreResult(BillingResult result, List<PurchaseHistoryRecord> history) {
        this.onRestoreResponse(SkuType.SUBS, result, history);
    }

    /**
     * Acknowledges the SKU's current purchase, found by a store query of its type; for a
     * consumable this only adds a warning. A missing SKU, a failed lookup or an absent purchase
     * reports an acknowledge failure and a purchase failure, then retries acknowledge for the SKU.
     */
    public synchronized void acknowledge(String sku) {
        ZLog.debug("Billing", "acknowledge: " + sku);
        if (this.consumableSkus.contains(sku)) {
            ZLog.warning("Billing", sku + ": acknowledging consumable inapp");
        }

        this.queryPurchasesForSku(sku, (purchase) -> {
            this.acknowledgeIfFound(sku, purchase);
        }, (error) -> {
            this.onAcknowledgeFailure(sku, error);
        });
    }

    /**
     * Only purchased entries are acknowledged. An unconfirmed one fails and is retried, an already
     * acknowledged one goes straight to handleAcknowledged, and a token already in flight is
     * ignored. The token is recorded before the call, so a second request during the wait is
     * dropped.
     */
    private synchronized void acknowledgePurchase(Purchase purchase) {
        ZLog.debug("Billing", "acknowledge: " + purchase.getSkus().toString());
        if (purchase.getPurchaseState() != 1) {
            String error = purchase.getSkus().toString() + ": purchase not confirmed";
            ZLog.error("Billing", error);
            this.failAcknowledge(purchase, error);
        } else if (purchase.isAcknowledged()) {
            ZLog.warning("Billing", "already acknowledged: " + purchase.getPurchaseToken());
            this.handleAcknowledged(purchase);
        } else if (this.acknowledgingTokens.contains(purchase.getPurchaseToken())) {
            ZLog.warning("Billing", "already acknowledging: " + purchase.getPurchaseToken());
        } else if (!this.ensureConnected()) {
            this.failAcknowledge(purchase, "Connection to store failed.");
        } else {
            this.acknowledgingTokens.add(purchase.getPurchaseToken());
            AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();

            try {
                this.billingClient.acknowledgePurchase(params, (result) -> {
                    this.onAcknowledgeResult(purchase, result);
                });
            } catch (Exception e) {
                e.printStackTrace();
                ZLog.error("Billing", "Failed to acknowledgePurchase().");
                this.onAcknowledgeResponse(purchase, billingError("Failed to acknowledgePurchase()."));
            }

        }
    }

    private void onAcknowledgeResult(Purchase purchase, BillingResult result) {
        this.onAcknowledgeResponse(purchase, result);
    }

    /**
     * Clears the in-flight token whatever the outcome, so a retry can send it again. OK hands over
     * to handleAcknowledged; anything else reports failures and schedules acknowledgePurchase
     * again.
     */
    private synchronized void onAcknowledgeResponse(Purchase purchase, BillingResult result) {
        boolean success = result.getResponseCode() == BillingResponseCode.OK;
        logResult(success, "onAcknowledgePurchaseResponse:" + describeResponse(result) + "\n\ttoken: " + purchase.getPurchaseToken() + "\n\tskus: " + purchase.getSkus().toString());
        this.acknowledgingTokens.remove(purchase.getPurchaseToken());
        if (success) {
            this.handleAcknowledged(purchase);
        } else {
            this.failAcknowledge(purchase, describeError(result));
        }

    }

    /**
     * Consumes the SKU's current purchase as found by a store lookup; a SKU not in consumableSkus
     * only adds a warning. Lookup failures and an absent purchase report onConsumeFailed and retry
     * consume for the SKU.
     */
    public synchronized void consume(String sku) {
        ZLog.debug("Billing", "consume: " + sku);
        if (!this.consumableSkus.contains(sku)) {
            ZLog.warning("Billing", sku + ": attempt to consume non-consumable purchase");
        }

        this.queryPurchasesForSku(sku, (purchase) -> {
            this.consumeIfFound(sku, purchase);
        }, (error) -> {
            this.reportConsumeError(sku, error);
        });
    }

    /**
     * Consumes one purchase. It must be in the purchased state, a token already being consumed is
     * ignored, and the token is recorded before the async call. An unconfirmed state or no
     * connection reports a consume failure for every unit and retries this purchase later.
     */
    public synchronized void consume(Purchase purchase) {
        ZLog.debug("Billing", "consume: " + purchase.getSkus().toString());
        if (purchase.getPurchaseState() != 1) {
            String error = purchase.getSkus().toString() + ": purchase not confirmed";
            ZLog.error("Billing", error);
            this.failConsumeWithRetry(purchase, error);
        } else if (this.consumingTokens.contains(purchase.getPurchaseToken())) {
            ZLog.warning("Billing", "already consuming: " + purchase.getPurchaseToken());
        } else if (!this.ensureConnected()) {
            this.failConsumeWithRetry(purchase, "Connection to store failed.");
        } else {
            this.consumingTokens.add(purchase.getPurchaseToken());
            ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();

            try {
                this.billingClient.consumeAsync(params, (result, purchaseToken) -> {
                    this.handleConsumeResponse(purchase, result, purchaseToken);
                });
            } catch (Exception e) {
                e.printStackTrace();
                ZLog.error("Billing", "Failed to consumeAsync().");
                this.onConsumeResponse(purchase, billingError("Failed to consumeAsync()."), purchase.getPurchaseToken());
            }

        }
    }

    private void handleConsumeResponse(Purchase purchase, BillingResult result, String consumedToken) {
        this.onConsumeResponse(purchase, result, consumedToken);
    }

    /**
     * A token that differs from the requested one is only logged; the requested token is the one
     * that gets cleared and reported. Success reports every SKU unit consumed and resets the
     * delay; failure reports every unit and retries consume for this purchase.
     */
    private synchronized void onConsumeResponse(Purchase purchase, BillingResult result, String consumedToken) {
        boolean success = result.getResponseCode() == BillingResponseCode.OK;
        logResult(success, "onConsumeResponse:" + describeResponse(result) + "\n\ttoken: " + purchase.getPurchaseToken() + "\n\tskus: " + purchase.getSkus().toString());
        if (!purchase.getPurchaseToken().equals(consumedToken)) {
            ZLog.log("Inconsistent consume purchase token:\n\trequested:" + purchase.getPurchaseToken() + "\n\tresponded:" + consumedToken);
        }

        this.consumingTokens.remove(purchase.getPurchaseToken());
        if (success) {
            this.notifyConsumed(purchase);
        } else {
            this.failConsumeWithRetry(purchase, describeError(result));
        }

    }

    /**
     * Finishes a product request once no placeholder is left. The first non-OK result found is
     * reported, the map is cleared so a new request is allowed, and productsRetry is posted with
     * backoff. If all are OK, success is reported, the delay is reset, and the same request is
     * re-posted after 14,400,000 ms, four hours, as a refresh.
     */
    private synchronized void checkProductsComplete() {
        if (!this.skuDetailsResponses.containsValue(null)) {
            Iterator<BillingResult> iterator = this.skuDetailsResponses.values().iterator();

            while(iterator.hasNext()) {
                BillingResult result = iterator.next();
                if (result.getResponseCode() != BillingResponseCode.OK) {
                    this.skuDetailsResponses.clear();
                    this.threadManager.runOnGameThread(() -> {
                        this.notifyProductsFailed(result);
                    });
                    this.scheduleRetry(this.productsRetry);
                    return;
                }
            }

            this.skuDetailsResponses.clear();
            this.threadManager.runOnGameThread(() -> {
                this.onRequestProductsSucceeded();
            });
            this.resetRetryDelay();
            if (this.productsRetry != null) {
                mainHandler.removeCallbacks(this.productsRetry);
                mainHandler.postDelayed(this.productsRetry, 14400000L);
            }

        }
    }

    /**
     * Records the history result for its type. The records are not used here; checkRestoreComplete
     * leaves delivery to queryPurchases.
     */
    private synchronized void onRestoreResponse(String type, BillingResult result, List<PurchaseHistoryRecord> historyList) {
        boolean success = result.getResponseCode() == BillingResponseCode.OK && historyList != null;
        logResult(success, "onRestorePurchasesResponse: " + type + describeResponse(result) + "\n\t" + type + ": " + (historyList != null ? historyList.size() : null));
        this.restoreResponses.put(type, result);
        this.checkRestoreComplete();
    }

    /**
     * Handles a purchased entry from queryPurchases. A non-consumable not yet acknowledged is
     * acknowledged first, and its later delivery goes through handleAcknowledged and
     * processPurchase, so it is reported as a new success rather than a restore. Any other
     * purchase is reported as restored.
     */
    private void processRestoredPurchase(Purchase purchase) {
        if (!this.hasConsumableItem(purchase) && !purchase.isAcknowledged()) {
            this.acknowledgePurchase(purchase);
        } else {
            this.threadManager.runOnGameThread(() -> {
                this.notifyPurchaseRestored(purchase);
            });
        }

        this.resetRetryDelay();
    }

    /**
     * Walks the purchases once and returns when the iterator is exhausted. Pending purchases
     * cancel their waiting SKUs, and other non-purchased states are only logged. Purchased entries
     * leave purchasingSkus, then fail on a bad signature or go to processPurchase or
     * processRestoredPurchase, depending on restored.
     */
    private synchronized void processPurchases(List<Purchase> purchases, boolean restored) {
        Iterator iterator = purchases.iterator();

        while(true) {
            while(true) {
                while(true) {
                    while(iterator.hasNext()) {
                        Purchase purchase = (Purchase)iterator.next();
                        ZLog.debug("Billing", purchase.toString());
                        if (purchase.getPurchaseState() == 2) {
                            ZLog.debug("Billing", "processPurchases: pending " + purchase.getSkus().toString());
                            List<String> cancelPurchases = new ArrayList();
                            Iterator skuIterator = purchase.getSkus().iterator();

                            while(skuIterator.hasNext()) {
                                String sku = (String)skuIterator.next();

                                // The SKU is removed from the set on its first pass, so repeating
                                // for the quantity adds each waiting SKU to the cancel list only
                                // once. Example: quantity 3 of a purchasing "a" cancels "a" once.
                                for(int i = 0; i < purchase.getQuantity(); ++i) {
                                    if (this.purchasingSkus.contains(sku)) {
                                        this.purchasingSkus.remove(sku);
                                        cancelPurchases.add(sku);
                                    }
                                }
                            }

                            this.cancelPurchases(cancelPurchases);
                        } else if (purchase.getPurchaseState() != 1) {
                            ZLog.debug("Billing", "processPurchases: not purchased " + purchase.getSkus().toString());
                        } else {
                            // Removed before the signature check, so a rejected purchase does not
                            // leave its SKU blocked in startPurchase.
                            this.purchasingSkus.removeAll(purchase.getSkus());
                            // The store's original JSON and signature are checked by
                            // SignatureVerifier; a false result reports every unit of the purchase
                            // as failed.
                            if (!this.hasValidSignature(purchase)) {
                                ZLog.error("Billing", "processPurchases: invalid signature " + purchase.getSkus().toString());
                                this.notifyPurchaseError(purchase, "invalid signature");
                            } else if (!restored) {
                                this.processPurchase(purchase);
                            } else {
                                this.processRestoredPurchase(purchase);
                            }
                        }
                    }

                    return;
                }
            }
        }
    }

    /**
     * True only for an OK answer to the client's subscriptions feature check; any other code
     * counts as unsupported.
     */
    private boolean isSubscriptionSupported() {
        return this.billingClient.isFeatureSupported(FeatureType.SUBSCRIPTIONS).getResponseCode() == BillingResponseCode.OK;
    }

    /**
     * True when the purchase's SKUs are consumable. A consumable SKU followed by a non-consumable
     * one logs the mixture error and gives false, so such a purchase is treated as non-consumable
     * and acknowledged.
     */
    private boolean hasConsumableItem(Purchase purchase) {
        boolean isConsumable = false;
        Iterator<String> iterator = purchase.getSkus().iterator();

        while(iterator.hasNext()) {
            String sku = iterator.next();
            if (this.consumableSkus.contains(sku)) {
                isConsumable = true;
            } else if (isConsumable) {
                ZLog.error("Billing", "Purchase cannot contain a mixture of consumableand non-consumable items: " + purchase.getSkus().toString());
                isConsumable = false;
                break;
            }
        }

        return isConsumable;
    }

    /**
     * Consumable purchases and ones already acknowledged are reported as succeeded at once, which
     * leaves consumption to the game's consume call. Other purchases are acknowledged first and
     * reported only after handleAcknowledged finds them again.
     */
    private void processPurchase(Purchase purchase) {
        if (!this.hasConsumableItem(purchase) && !purchase.isAcknowledged()) {
            this.acknowledgePurchase(purchase);
        } else {
            this.threadManager.runOnGameThread(() -> {
                this.notifyPurchaseSucceeded(purchase);
            });
        }

        this.resetRetryDelay();
    }

    private boolean hasValidSignature(Purchase purchase) {
        return SignatureVerifier.verify(purchase.getOriginalJson(), purchase.getSignature());
    }

    /**
     * Cancel and failure reports for plain SKUs run on the game thread, with one callback per SKU.
     */
    private void cancelPurchases(List<String> skus) {
        this.threadManager.runOnGameThread(() -> {
            this.notifyPurchasesCanceled(skus);
        });
    }

    private void failPurchases(List<String> skus, String error) {
        this.threadManager.runOnGameThread(() -> {
            this.reportPurchasesFailed(skus, error);
        });
    }

    private void failPurchase(String sku, String error) {
        this.notifyPurchaseFailure(sku, error);
    }

    /**
     * A purchase whose acknowledge failed gets acknowledge-failed and purchase-failed callbacks
     * for every unit, then a later acknowledgePurchase retry with the same Purchase object.
     */
    private void failAcknowledge(Purchase purchase, String error) {
        this.threadManager.runOnGameThread(() -> {
            this.notifyAcknowledgeFailures(purchase, error);
        });
        this.notifyPurchaseError(purchase, error);
        this.scheduleRetry(() -> {
            this.acknowledgeAgain(purchase);
        });
    }

    /**
     * Same as failAcknowledge when only the SKU is known, so the retry goes back through
     * acknowledge and a fresh store lookup.
     */
    private void failAcknowledgeSku(String sku, String error) {
        this.threadManager.runOnGameThread(() -> {
            this.notifyAcknowledgeFailed(sku, error);
        });
        this.notifyPurchaseFailure(sku, error);
        this.scheduleRetry(() -> {
            this.acknowledgeSku(sku);
        });
    }

    private void acknowledgeAgain(Purchase purchase) {
        this.acknowledgePurchase(purchase);
    }

    private void acknowledgeSku(String sku) {
        this.acknowledge(sku);
    }

    /**
     * Posts the runnable on the main handler after the current delay, first removing an earlier
     * post of the same instance, then doubles the delay up to 900,000 ms. Example: successive
     * failures wait 1, 2, 4 and so on up to 512 seconds, then 900 seconds each until a reset.
     * After cleanup nothing is posted.
     */
    private synchronized void scheduleRetry(Runnable retry) {
        if (!this.finalised) {
            ZLog.debug("Billing", "Will retry in " + this.retryDelayMs / 1000L + " seconds.");
            mainHandler.removeCallbacks(retry);
            mainHandler.postDelayed(retry, this.retryDelayMs);
            this.retryDelayMs = Math.min(this.retryDelayMs * 2L, 900000L);
        }

    }

    /**
     * Called after successes and fresh user actions, so the next failure waits only one second
     * again.
     */
    private synchronized void resetRetryDelay() {
        this.retryDelayMs = 1000L;
    }

    /**
     * Runs next only when the store shows no purchased or pending purchase for the SKU; lookup
     * errors report a purchase failure instead.
     */
    private void runWithPurchaseCheck(String sku, Runnable next) {
        this.queryPurchasesForSku(sku, (purchase) -> {
            this.checkPurchaseState(sku, next, purchase);
        }, (error) -> {
            this.failPurchase(sku, error);
        });
    }

    /**
     * Case 1 is the purchased state and case 2 the pending one, as the log messages show; an
     * unspecified state falls through to next, like an absent purchase.
     */
    private void checkPurchaseState(String sku, Runnable next, Purchase purchase) {
        if (purchase != null) {
            switch(purchase.getPurchaseState()) {
                case 1:
                    ZLog.warning("Billing", sku + ": already purchased");
                    // Delivered as a new purchase rather than a restore; this path also
                    // acknowledges it if needed and clears it from purchasingSkus.
                    this.processPurchases(Collections.singletonList(purchase), false);
                    return;
                case 2:
                    ZLog.warning("Billing", sku + ": pending user action");
                    this.notifyPurchaseError(purchase, "purchase is pending user action");
                    return;
                default:
                    ZLog.warning("Billing", sku + ": state is unspecified");
            }
        }

        next.run();
    }

    /**
     * Finds the SKU's current purchase through a store query of the type recorded in its
     * SkuDetails. onSuccess gets the first purchase containing the SKU, or null if there is none.
     * onError gets a message when the details, the connection or the call fail.
     */
    private void queryPurchasesForSku(String sku, PurchaseCallback onSuccess, ErrorCallback onError) {
        SkuDetails skuDetails = this.skuDetailsById.get(sku);
        if (skuDetails == null) {
            String error = sku + ": not available";
            ZLog.error("Billing", error);
            onError.onError(error);
        } else if (!this.ensureConnected()) {
            onError.onError("Connection to store failed.");
        } else {
            try {
                this.billingClient.queryPurchasesAsync(skuDetails.getType(), (result, purchases) -> {
                    handleQueryPurchasesResult(sku, skuDetails, onError, onSuccess, result, purchases);
                });
            } catch (Exception e) {
                e.printStackTrace();
                String error = "Failed to queryPurchasesAsync(" + sku + ").";
                ZLog.error("Billing", error);
                onError.onError(error);
            }

        }
    }

    /**
     * Static, so it touches no manager state; the callbacks it calls do that themselves. The list
     * is scanned in order and the first purchase whose SKU list contains the SKU is passed on.
     */
    private static void handleQueryPurchasesResult(String sku, SkuDetails skuDetails, ErrorCallback onError, PurchaseCallback onSuccess, BillingResult result, List<Purchase> purchases) {
        boolean success = result.getResponseCode() == BillingResponseCode.OK;
        logResult(success, "onQueryPurchasesResponse: " + sku + describeResponse(result) + "\n\t" + skuDetails.getType() + ": " + purchases.size());
        if (!success) {
            onError.onError(describeError(result));
        } else {
            Iterator<Purchase> iterator = purchases.iterator();

            Purchase purchase;
            do {
                if (!iterator.hasNext()) {
                    onSuccess.onPurchase(null);
                    return;
                }

                purchase = iterator.next();
            } while(!purchase.getSkus().contains(sku));

            onSuccess.onPurchase(purchase);
        }

    }

    /**
     * Second step after acknowledgement: the freshly queried purchase goes back through
     * processPurchase, which reports it as succeeded if the store shows it acknowledged. If it is
     * not found, the committed purchase is reported as failed.
     */
    private void onPurchaseLookedUp(Purchase committedPurchase, Purchase purchase) {
        if (purchase == null) {
            String error = "purchase not found: " + committedPurchase.getSkus().toString();
            ZLog.error("Billing", error);
            this.notifyPurchaseError(committedPurchase, error);
        } else {
            this.processPurchase(purchase);
        }

    }

    private void notifyPurchaseLookupFailed(Purchase committedPurchase, String error) {
        this.notifyPurchaseError(committedPurchase, error);
    }

    /**
     * Reports acknowledge success per unit, then queries the purchase again by its first SKU so
     * the success report uses the store's current copy, and resets the backoff.
     */
    private void handleAcknowledged(Purchase purchase) {
        this.threadManager.runOnGameThread(() -> {
            this.notifyAcknowledgeSucceeded(purchase);
        });
        this.queryPurchasesForSku(purchase.getSkus().iterator().next(), (ownedPurchase) -> {
            this.onPurchaseLookedUp(purchase, ownedPurchase);
        }, (error) -> {
            this.notifyPurchaseLookupFailed(purchase, error);
        });
        this.resetRetryDelay();
    }

    /**
     * Bridge from the SKU lookup: a found purchase is consumed directly, and an absent one is
     * reported and retried through consume(sku).
     */
    private void consumeIfFound(String sku, Purchase purchase) {
        if (purchase == null) {
            String error = "consume: " + sku + ": purchase not found";
            ZLog.error("Billing", error);
            this.failConsumeRetry(sku, error);
        } else {
            this.consume(purchase);
        }

    }

    /**
     * Bridge from the SKU lookup: a found purchase is acknowledged directly, and an absent one is
     * reported and retried through acknowledge(sku).
     */
    private void acknowledgeIfFound(String sku, Purchase purchase) {
        if (purchase == null) {
            String error = "acknowledge: " + sku + ": purchase not found";
            ZLog.error("Billing", error);
            this.failAcknowledgeSku(sku, error);
        } else {
            this.acknowledgePurchase(purchase);
        }

    }

    private void onAcknowledgeFailure(String sku, String error) {
        this.failAcknowledgeSku(sku, error);
    }

    private void reportConsumeError(String sku, String error) {
        this.failConsumeRetry(sku, error);
    }

    private static void logResult(boolean success, String log) {
        if (success) {
            ZLog.debug("Billing", log);
        } else {
            ZLog.error("Billing", log);
        }

    }

    /**
     * Turns an OK answer into ITEM_ALREADY_OWNED before passing it to onPurchasesUpdated, so the
     * owned purchases are processed as restored. A non-OK code passes unchanged and lands in the
     * failure branch there. The unaltered result is then stored for checkPurchasesComplete.
     */
    private synchronized void onPurchasesQueried(String type, BillingResult result, List<Purchase> purchasesList) {
        boolean success = result.getResponseCode() == BillingResponseCode.OK && purchasesList != null;
        logResult(success, "onQueryPurchasesResponse: " + type + describeResponse(result) + "\n\t" + type + ": " + (purchasesList != null ? purchasesList.size() : null));
        BillingResult.Builder builder = BillingResult.newBuilder();
        builder.setResponseCode(result.getResponseCode()).setDebugMessage(result.getDebugMessage());
        if (result.getResponseCode() == BillingResponseCode.OK) {
            builder.setResponseCode(BillingResponseCode.ITEM_ALREADY_OWNED);
        }

        // Must run before the result is stored, so the purchases are handled before a complete map
        // can report restore success.
        this.onPurchasesUpdated(builder.build(), purchasesList);
        this.queryResponses.put(type, result);
        this.checkPurchasesComplete();
    }

    /**
     * Finishes a queryPurchases run once every placeholder is answered. Any non-OK result reports
     * a restore failure and posts queryRetry; if all are OK, restore success is reported. Either
     * way the map is cleared so the next run can start.
     */
    private synchronized void checkPurchasesComplete() {
        if (!this.queryResponses.containsValue(null)) {
            Iterator<BillingResult> iterator = this.queryResponses.values().iterator();

            while(iterator.hasNext()) {
                BillingResult result = iterator.next();
                if (result.getResponseCode() != BillingResponseCode.OK) {
                    this.queryResponses.clear();
                    this.threadManager.runOnGameThread(() -> {
                        this.notifyRestoreFailed(result);
                    });
                    this.scheduleRetry(this.queryRetry);
                    return;
                }
            }

            this.queryResponses.clear();
            this.threadManager.runOnGameThread(() -> {
                this.onRestorePurchasesSucceeded();
            });
        }
    }

    /**
     * Finishes the history step of restorePurchases. A non-OK type reports an error and posts
     * restoreRetry; only when every type is OK does it hand over to queryPurchases.
     */
    private synchronized void checkRestoreComplete() {
        if (!this.restoreResponses.containsValue(null)) {
            Iterator<BillingResult> iterator = this.restoreResponses.values().iterator();

            while(iterator.hasNext()) {
                BillingResult result = iterator.next();
                if (result.getResponseCode() != BillingResponseCode.OK) {
                    this.restoreResponses.clear();
                    this.threadManager.runOnGameThread(() -> {
                        this.notifyRestoreError(result);
                    });
                    this.scheduleRetry(this.restoreRetry);
                    return;
                }
            }

            // Cleared before calling queryPurchases, so a new restore can start while the query
            // runs.
            this.restoreResponses.clear();
            this.queryPurchases();
        }
    }

    /**
     * Consume failure known only by SKU: it is reported, then retried through consume(sku), which
     * looks the purchase up again.
     */
    private void failConsumeRetry(String sku, String error) {
        this.threadManager.runOnGameThread(() -> {
            this.notifyConsumeFailed(sku, error);
        });
        this.scheduleRetry(() -> {
            this.consumeSku(sku);
        });
    }

    private void consumeSku(String sku) {
        this.consume(sku);
    }

    private void notifyConsumed(Purchase purchase) {
        this.threadManager.runOnGameThread(() -> {
            this.notifyConsumeSucceeded(purchase);
        });
        this.resetRetryDelay();
    }

    /**
     * Reports a consume failure for every unit and retries with the same Purchase object, which
     * skips a new lookup.
     */
    private void failConsumeWithRetry(Purchase purchase, String error) {
        this.threadManager.runOnGameThread(() -> {
            this.reportPurchaseConsumeFailures(purchase, error);
        });
        this.scheduleRetry(() -> {
            this.consumePurchase(purchase);
        });
    }

    private void consumePurchase(Purchase purchase) {
        this.consume(purchase);
    }

    private void notifyProductsFailed(BillingResult result) {
        this.onRequestProductsFailed(describeError(result));
    }

    private void notifyProductsNoConnection() {
        this.onRequestProductsFailed("Connection to store failed.");
    }

    private void notifySetupFailed() {
        this.onSetupFinished(false);
    }

    private void notifySetupResult(boolean success) {
        this.onSetupFinished(success);
    }

    private void notifyRestoreFailed(BillingResult result) {
        this.onRestorePurchasesFailed(describeError(result));
    }

    private void notifyRestoreError(BillingResult result) {
        this.onRestorePurchasesFailed(describeError(result));
    }

    private void notifyRestoreNoConnection() {
        this.onRestorePurchasesFailed("Connection to store failed.");
    }

    private void notifyRestoreUnavailable() {
        this.onRestorePurchasesFailed("Connection to store failed.");
    }

    private void notifyConsumeFailed(String sku, String error) {
        this.onConsumeFailed(sku, error);
    }

    private void notifyAcknowledgeFailed(String sku, String error) {
        this.onAcknowledgeFailed(sku, error);
    }

    /**
     * Each unit of each SKU gets its own callback. Example: quantity 2 of SKUs [a] calls
     * onConsumeSucceeded(a) twice.
     */
    private void notifyConsumeSucceeded(Purchase purchase) {
        Iterator<String> iterator = purchase.getSkus().iterator();

        while(iterator.hasNext()) {
            String sku = iterator.next();

            for(int i = 0; i < purchase.getQuantity(); ++i) {
                this.onConsumeSucceeded(sku);
            }
        }

    }

    private void notifyAcknowledgeFailures(Purchase purchase, String error) {
        Iterator<String> iterator = purchase.getSkus().iterator();

        while(iterator.hasNext()) {
            String sku = iterator.next();

            for(int i = 0; i < purchase.getQuantity(); ++i) {
                this.onAcknowledgeFailed(sku, error);
            }
        }

    }

    private void notifyAcknowledgeSucceeded(Purchase purchase) {
        Iterator<String> iterator = purchase.getSkus().iterator();

        while(iterator.hasNext()) {
            String sku = iterator.next();

            for(int i = 0; i < purchase.getQuantity(); ++i) {
                this.onAcknowledgeSucceeded(sku);
            }
        }

    }

    private void reportPurchaseConsumeFailures(Purchase purchase, String error) {
        Iterator<String> iterator = purchase.getSkus().iterator();

        while(iterator.hasNext()) {
            String sku = iterator.next();

            for(int i = 0; i < purchase.getQuantity(); ++i) {
                this.onConsumeFailed(sku, error);
            }
        }

    }

    private void notifyPurchasesCanceled(List<String> skus) {
        Iterator<String> iterator = skus.iterator();

        while(iterator.hasNext()) {
            String sku = iterator.next();
            this.onPurchaseCanceled(sku);
        }

    }

    private void reportPurchasesFailed(List<String> skus, String error) {
        Iterator<String> iterator = skus.iterator();

        while(iterator.hasNext()) {
            String sku = iterator.next();
            this.onPurchaseFailed(sku, error);
        }

    }

    private void notifyPurchaseFailed(String sku, String error) {
        this.onPurchaseFailed(sku, error);
    }

    private void notifyPurchaseFailure(String sku, String error) {
        this.threadManager.runOnGameThread(() -> {
            this.notifyPurchaseFailed(sku, error);
        });
    }

    private void notifyPurchaseError(Purchase purchase, String error) {
        this.threadManager.runOnGameThread(() -> {
            this.notifyPurchaseFailures(purchase, error);
        });
    }

    /**
     * Per-unit failure report used for signature, pending, lookup and acknowledge errors.
     */
    private void notifyPurchaseFailures(Purchase purchase, String error) {
        Iterator<String> iterator = purchase.getSkus().iterator();

        while(iterator.hasNext()) {
            String sku = iterator.next();

            for(int i = 0; i < purchase.getQuantity(); ++i) {
                this.onPurchaseFailed(sku, error);
            }
        }

    }

    private void notifyNotOwned(String sku) {
        this.notifyPurchaseFailure(sku, sku + ": owned purchase was not found");
    }

    /**
     * The receipt is built once, and the same store JSON and receipt go with every unit's
     * callback.
     */
    private void notifyPurchaseSucceeded(Purchase purchase) {
        String receiptJson = this.buildReceiptJson(purchase);
        Iterator<String> iterator = purchase.getSkus().iterator();

        while(iterator.hasNext()) {
            String sku = iterator.next();

            for(int i = 0; i < purchase.getQuantity(); ++i) {
                this.onPurchaseSucceeded(sku, purchase.getOriginalJson(), receiptJson);
            }
        }

    }

    private void notifyPurchaseRestored(Purchase purchase) {
        String receiptJson = this.buildReceiptJson(purchase);
        Iterator<String> iterator = purchase.getSkus().iterator();

        while(iterator.hasNext()) {
            String sku = iterator.next();

            for(int i = 0; i < purchase.getQuantity(); ++i) {
                this.onPurchaseRestored(sku, purchase.getOriginalJson(), receiptJson);
            }
        }

    }

    /**
     * Builds a small JSON object holding the store signature and the Base64 form of the purchase's
     * original JSON in UTF-8; if encoding throws, the payload falls back to empty.
     */
    private String buildReceiptJson(Purchase purchase) {
        byte[] payload;
        try {
            payload = purchase.getOriginalJson().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            payload = new byte[0];
        }

        String encodedData = Base64.encodeToString(payload, 2);
        return "{\"signature\" : \"" + purchase.getSignature() + "\", \"purchase-info\" : \"" + encodedData + "\"}";
    }

    /**
     * Declared native, so these callbacks are implemented in native code through JNI. All but
     * onSkuDetailsReceived are invoked through runOnGameThread, and so is onSetupFinished except
     * when init finds no thread manager.
     */
    private native void onSetupFinished(boolean success);

    private native void onSkuDetailsReceived(SkuDetails skuDetails);

    private native void onRequestProductsSucceeded();

    private native void onRequestProductsFailed(String error);

    private native void onRestorePurchasesSucceeded();

    private native void onRestorePurchasesFailed(String error);

    private native void onConsumeFailed(String sku, String error);

    private native void onAcknowledgeFailed(String sku, String error);

    private native void onConsumeSucceeded(String sku);

    private native void onAcknowledgeSucceeded(String sku);

    private native void onPurchaseCanceled(String sku);

    private native void onPurchaseFailed(String sku, String error);

    private native void onPurchaseSucceeded(String sku, String purchaseData, String receipt);

    private native void onPurchaseRestored(String sku, String purchaseData, String receipt);

    /**
     * A null client renders as the word null through string concatenation; otherwise the raw state
     * number is followed by its name.
     */
    private static String describeConnection(BillingClient billingClient) {
        if (billingClient == null) {
            return "\n\tconnection state:" + billingClient;
        } else {
            String state = "\n\tconnection state: [" + billingClient.getConnectionState() + "] ";
            switch(billingClient.getConnectionState()) {
                case ConnectionState.DISCONNECTED:
                    state = state + "DISCONNECTED";
                    break;
                case ConnectionState.CONNECTING:
                    state = state + "CONNECTING";
                    break;
                case ConnectionState.CONNECTED:
                    state = state + "CONNECTED";
                    break;
                case ConnectionState.CLOSED:
                    state = state + "CLOSED";
                    break;
                default:
                    state = state + "UNKNOWN";
            }

            return state;
        }
    }

    /**
     * Formats the numeric response code, its name and, when non-empty, the store debug message;
     * through describeError this text is also the error message the game receives.
     */
    private static String describeResponse(BillingResult result) {
        String log = "\n\tresponse code: [" + result.getResponseCode() + "] ";
        switch(result.getResponseCode()) {
            case BillingResponseCode.SERVICE_TIMEOUT:
                log = log + "SERVICE_TIMEOUT";
                break;
            case BillingResponseCode.FEATURE_NOT_SUPPORTED:
                log = log + "FEATURE_NOT_SUPPORTED";
                break;
            case BillingResponseCode.SERVICE_DISCONNECTED:
                log = log + "SERVICE_DISCONNECTED";
                break;
            case BillingResponseCode.OK:
                log = log + "OK";
                break;
            case BillingResponseCode.USER_CANCELED:
                log = log + "USER_CANCELED";
                break;
            case BillingResponseCode.SERVICE_UNAVAILABLE:
                log = log + "SERVICE_UNAVAILABLE";
                break;
            case BillingResponseCode.BILLING_UNAVAILABLE:
                log = log + "BILLING_UNAVAILABLE";
                break;
            case BillingResponseCode.ITEM_UNAVAILABLE:
                log = log + "ITEM_UNAVAILABLE";
                break;
            case BillingResponseCode.DEVELOPER_ERROR:
                log = log + "DEVELOPER_ERROR";
                break;
            case BillingResponseCode.ERROR:
                log = log + "ERROR";
                break;
            case BillingResponseCode.ITEM_ALREADY_OWNED:
                log = log + "ITEM_ALREADY_OWNED";
                break;
            case BillingResponseCode.ITEM_NOT_OWNED:
                log = log + "ITEM_NOT_OWNED";
                break;
            default:
                log = log + "UNKNOWN";
        }

        if (!result.getDebugMessage().isEmpty()) {
            log = log + "\n\tmessage: " + result.getDebugMessage();
        }

        return log;
    }

    private static String describeError(BillingResult result) {
        return "Error" + describeResponse(result);
    }

    /**
     * Synthetic ERROR result for exceptions thrown by client calls, so they flow through the same
     * result handlers as store answers.
     */
    private BillingResult billingError(String error) {
        return BillingResult.newBuilder().setResponseCode(BillingResponseCode.ERROR).setDebugMessage(error).build();
    }

    /**
     * Error callback for queryPurchasesForSku; it receives a readable message.
     */
    private interface ErrorCallback {
        void onError(String err);
    }

    /**
     * Receives the matching purchase, or null when the store shows none for the SKU.
     */
    private interface PurchaseCallback {
        void onPurchase(Purchase purchase);
    }
}
