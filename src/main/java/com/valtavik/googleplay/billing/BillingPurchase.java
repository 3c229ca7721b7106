/*
 * One purchase returned by a purchase query, tagged with the product type it was queried under
 * ("inapp" or "subs"). toJSON gives the game what it needs to verify and finish the purchase: its
 * product ids, order id, token, time, state, acknowledgement and renewal flags, and the original
 * JSON with its signature.
 */
package com.valtavik.googleplay.billing;

import com.android.billingclient.api.Purchase;
import com.valtavik.utils.Log;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingPurchase {
	private final String type;
	private final Purchase purchase;

	public BillingPurchase(String type, Purchase purchase) {
		this.type = type;
		this.purchase = purchase;
	}

	public String getType() {
		return type;
	}

	public Purchase getPurchase() {
		return purchase;
	}

	public JSONObject toJSON() {
		JSONObject data = new JSONObject();
		try {
			List<String> skus = purchase.getSkus();
			// The first product id on its own, for purchases of a single product.
			data.put("product_id", skus.isEmpty() ? "" : skus.get(0));
			data.put("product_ids", new JSONArray(skus));
			data.put("type", type);
			data.put("order_id", purchase.getOrderId());
			data.put("purchase_token", purchase.getPurchaseToken());
			data.put("purchase_time", purchase.getPurchaseTime());
			data.put("purchase_state", purchase.getPurchaseState());
			data.put("acknowledged", purchase.isAcknowledged());
			data.put("auto_renewing", purchase.isAutoRenewing());
			data.put("package_name", purchase.getPackageName());
			data.put("original_json", purchase.getOriginalJson());
			data.put("signature", purchase.getSignature());
		} catch (JSONException e) {
			Log.e("[BillingPurchase] toJSON: Failed to create purchase JSON. Exception: " + e.getMessage());
		}
		return data;
	}
}
