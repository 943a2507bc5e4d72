/*
 * Base analytics sink. The constructor fills a shared superprops JSON object with app name,
 * package, version and market, and most logging methods only write a line to the log. Target
 * bitmasks set through initEnum decide which services a call addresses. Only the parameterized
 * logEvent reads them, handing a complete ecommerce event to logEcommerceEvent when the GOOGLE bit
 * is set. getConversionData turns install UTM parameters into an entry iterator.
 */
package com.zf;

import android.app.Activity;
import android.content.Context;

import com.zf.analytics.ZInstallReceiver;
import com.zf.modules.device.ZSystemInfo;
import utils.ThreadPools;
import logging.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class ZAnalytics implements LifecycleListener {
  protected String TAG = "Analytics";
  protected Activity activity;
  protected Context app;
  protected GamePreferences prefs;

  /**
   * Bit values supplied by initEnum. All of them are 0 until it is called.
   */
  protected int FLURRY;
  protected int PIXAPI;
  protected int APPSFLYER;
  protected int FACEBOOK;
  protected int GOOGLE;

  protected JSONObject superprops = new JSONObject();

  private ThreadPoolExecutor longFunctionsExecutor;

  private final AtomicReference<Map<String, Object>> conversionDataAtomic;
  private final AtomicReference<Map<String, String>> appOpenAttributionAtomic;

  public ZAnalytics(final Activity activity, ZSystemInfo sysInfo,
      GamePreferences prefs) {
    longFunctionsExecutor = ThreadPools.createExecutor(1, 1);

    conversionDataAtomic = new AtomicReference<>();
    appOpenAttributionAtomic = new AtomicReference<>();

    this.activity = activity;
    app = activity.getApplicationContext();
    this.prefs = prefs;

    // A JSONException is printed, and the constructor continues with whatever keys were already
    // put.
    try {
      superprops.put("app", "Cut the Rope 2");
      superprops.put("package", sysInfo.getPackageName());
      superprops.put("version", sysInfo.getAppVersion());
      superprops.put("market", "google");
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  public void initEnum(int FLURRY, int PIXAPI, int APPSFLYER, int FACEBOOK,
      int GOOGLE) {
    this.FLURRY = FLURRY;
    this.PIXAPI = PIXAPI;
    this.APPSFLYER = APPSFLYER;
    this.FACEBOOK = FACEBOOK;
    this.GOOGLE = GOOGLE;
  }

  String getOption(String option) {
    return prefs.getString(option);
  }

  public void incrementProperty(String property, int value) {
    Logger.log(TAG, "Property incremented: " + property + " += " + value);
  }

  public void onStart() {}

  public void onStop() {}

  @Override
  public void zOnResume() {}

  @Override
  public void zOnPause() {}

  @Override
  public void zOnDestroy() {}

  /**
   * Does nothing in this class. logEvent calls it once an ecommerce event has all three fields.
   */
  public void logEcommerceEvent(String id, String price, String currency) {

  }

  public void trackPayment(Map<String, String> event, Map<String, String> params) {}

  public void logTutorialCompleted(int targets) {
    Logger.log(TAG, "Tutorial completed");
  }

  public void logEvent(String event, String param, int targets) {
    Logger.log(TAG, "Event logged: " + event + " " + param);
  }

  public void logPurchase(double price, String currency, String product, int targets) {
    Logger.log(TAG, "Purchase logged: " + price + " " + currency);
  }

  public void logPurchaseWithVerification(double price, String currency, String product,
      String purchaseData, String signature, int targets) {
    Logger.log(TAG, "Purchase with verification logged: " + price + " " + currency);
  }

  public void logEvent(String event, int targets) {
    Logger.log(TAG, "Event fired: " + event);
  }

  public void logEvent(String event, Map<String, String> params, int targets) {
    Logger.log(TAG, "Event logged (with params): " + event);

    // Requires the GOOGLE bit in targets. For example, GOOGLE=4 and targets=6 gives 4, which
    // passes. Before initEnum, GOOGLE is 0 and this test never passes.
    if ((targets & GOOGLE) >= 1) {
        if(event.equals("ecommerce")) {
      String id = params.get("id");
      String price = params.get("price");
      String currency = params.get("currency");
        // Needs all of id, price and currency. If any is missing, only an error line is logged.
        if(id != null && price != null && currency != null) {
      logEcommerceEvent(id, price, currency);
      Logger.log(TAG, "Ecommerce event (" + id + ", " + price + ", " + currency + ")");
      } else {
      Logger.log(TAG, "Wrong ecommerce event params");
      }
      }
    }
  }

  public void setProperty(String property, String value) {
    Logger.log(TAG, "Property set: " + property + " = " + value);
  }

  public String getAppsflyerDeviceId() {
    return "";
  }

  public void setCurrencyCode(String currency, int targets) {
    Logger.log(TAG, "Currency set: " + currency);
  }

  public Iterator<Map.Entry<String, Object>> getConversionData() {
    // Asks a new ZInstallReceiver for this activity's UTM parameters.
    Map<String, String> params = new ZInstallReceiver().
            getUtmParams(activity);
    Map<String, Object> conversionData = null;
    // Null or empty parameters return null, not an empty iterator. Otherwise the values are copied
    // into an Object-valued map to fit the return type; for example, {utm_source=x} yields one
    // entry.
    if(params != null && params.size() > 0) {
      conversionData = new HashMap<>();
      conversionData.putAll(params);
    }
    return (conversionData == null) ?
              null : conversionData.entrySet().iterator();
  }

  /**
   * Returns null, so callers have to handle a null iterator here as well as from
   * getConversionData.
   */
  public Iterator<Map.Entry<String, String>> getAppOpenAttribution() {
    return null;
  }
}
