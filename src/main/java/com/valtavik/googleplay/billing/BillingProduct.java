/*
 * One product returned by a SKU details query. toJSON gives the game what it shows in the store:
 * product id, type, title, description and price, in text and in micros with its currency, and
 * the subscription period for subscriptions.
 */
package com.valtavik.googleplay.billing;

import com.android.billingclient.api.SkuDetails;
import com.valtavik.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingProduct {
	private final SkuDetails skuDetails;

	public BillingProduct(SkuDetails skuDetails) {
		this.skuDetails = skuDetails;
	}

	public JSONObject toJSON() {
		JSONObject data = new JSONObject();
		try {
			data.put("product_id", skuDetails.getSku());
			data.put("type", skuDetails.getType());
			data.put("title", skuDetails.getTitle());
			data.put("description", skuDetails.getDescription());
			data.put("price", skuDetails.getPrice());
			data.put("price_amount_micros", skuDetails.getPriceAmountMicros());
			data.put("price_currency_code", skuDetails.getPriceCurrencyCode());
			data.put("subscription_period", skuDetails.getSubscriptionPeriod());
			data.put("original_json", skuDetails.getOriginalJson());
		} catch (JSONException e) {
			Log.e("[BillingProduct] toJSON: Failed to create product JSON. Exception: " + e.getMessage());
		}
		return data;
	}
}
