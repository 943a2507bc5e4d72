/*
 * Captures install referrer broadcasts and keeps their query parameters in the private "CTR2"
 * shared preferences. getUtmParams later reads back the four utm keys from that same store.
 */
package com.zf.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import logging.Logger;

public class ZInstallReceiver extends BroadcastReceiver {

	private void copyIfPresent(
        		SharedPreferences prefs,
        		String key,
        		Map<String, String> utmParams) {
        String value = prefs.getString(key, "");
        // Keys whose stored value is missing fall back to an empty default and are left out of the
        // map.
        if (value != "") utmParams.put(key, value);
	}

	/**
	 * Takes the text after the first '?' (or the whole string) and splits it on '&' and '='. For
	 * example, "x?utm_source=a&utm_medium=b" yields {utm_source=a, utm_medium=b}. Pieces without
	 * '=' and pieces like "k=" are skipped, "k=v=w" stores k→v, and values are not URL-decoded.
	 */
	private static HashMap<String, String> parseReferrer(String referrer) {
		HashMap<String, String> params = new HashMap<String, String>();

		int queryIndex = referrer.indexOf("?");
		String queryString = (queryIndex != -1) ? referrer.substring(queryIndex + 1) : referrer;
		String[]  keyValues = queryString.split("&");

		for (String keyValue : keyValues) {
			String[] keyValuePair = keyValue.split("=");
			if (keyValuePair.length >= 2) params.put(keyValuePair[0], keyValuePair[1]);
		}

		return params;
	}
    
   private static SharedPreferences trackingPrefs(Context ctx) {
       return ctx.getSharedPreferences("CTR2", Context.MODE_PRIVATE);
   }

    public Map<String, String> getUtmParams(Context ctx) {
        SharedPreferences prefs = trackingPrefs(ctx);
        // A TreeMap returns the found utm parameters sorted by key.
        Map<String, String> utmParams = new TreeMap<String, String>();

        copyIfPresent(prefs, "utm_source", utmParams);
        copyIfPresent(prefs, "utm_campaign", utmParams);
        copyIfPresent(prefs, "utm_medium", utmParams);
        copyIfPresent(prefs, "utm_content", utmParams);		

        return utmParams;
    }

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		String referrer = extras != null ? extras.getString("referrer") : null;

		if (referrer == null) {
			Logger.e("ZInstallReceiver", "onReceive, referrer string is null");
			return;
		}

		Logger.d("ZInstallReceiver", "onReceive, " + referrer);

		HashMap<String, String> params = ZInstallReceiver.parseReferrer(referrer);
        SharedPreferences.Editor editor = trackingPrefs(context).edit();

        // Every parsed pair is stored, not only utm keys, and each one overwrites any earlier
        // value.
        for (Map.Entry<String, String> param : params.entrySet()) {
        	editor.putString(param.getKey(), param.getValue());
        	Logger.d("ZInstallReceiver", "UTM Tag: " + param.getKey() + " -> " + param.getValue());
        }

		// commit writes the values synchronously before onReceive returns.
		editor.commit();

	}

}
