package billing;

import org.json.JSONException;

/**
 * A product's details as the store gives them (title, description, price, currency, micros, icon).
 */
public class SkuDetails extends com.android.billingclient.api.SkuDetails {
	public SkuDetails(String json) throws JSONException {
		super(json);
	}
}
