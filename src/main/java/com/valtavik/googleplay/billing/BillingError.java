/*
 * A failed billing answer for one product (or "" when the answer named none): the billing
 * response code and its debug message, packed by toJSON.
 */
package com.valtavik.googleplay.billing;

import com.valtavik.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingError {
	private final String productId;
	private final int code;
	private final String message;

	public BillingError(String productId, int code, String message) {
		this.productId = productId;
		this.code = code;
		this.message = message;
	}

	public JSONObject toJSON() {
		JSONObject data = new JSONObject();
		try {
			data.put("product_id", productId);
			data.put("code", code);
			data.put("message", message);
		} catch (JSONException e) {
			Log.e("[BillingError] toJSON: Failed to create error JSON. Exception: " + e.getMessage());
		}
		return data;
	}
}
