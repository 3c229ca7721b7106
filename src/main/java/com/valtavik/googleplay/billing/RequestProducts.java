/*
 * Collects the results of one or more SKU detail queries into a single result and notifies a
 * listener once all of them have answered. The caller sets pendingCount to the number of queries
 * it will issue and passes this same object as the response listener to each one. Each response
 * adds products on success or errors on failure, then lowers the count. At zero the
 * CompleteListener receives this object, and toJSON packs both lists under "products" and
 * "errors".
 */
package com.valtavik.googleplay.billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.valtavik.utils.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestProducts implements SkuDetailsResponseListener {
	public interface CompleteListener {
		void onCompleted(RequestProducts requestProducts);
	}

	/**
	 * Number of responses still awaited; a starting value of 0 or less makes the very first
	 * response complete the request.
	 */
	private int pendingCount;
	private final CompleteListener listener;
	private final ArrayList<BillingProduct> products;
	private final ArrayList<BillingError> errors;

	public RequestProducts(int pendingCount, CompleteListener listener) {
		this.pendingCount = pendingCount;
		this.listener = listener;

		products = new ArrayList<>();
		errors = new ArrayList<>();
	}

	public ArrayList<BillingProduct> getProducts() {
		return products;
	}

	@Override
	public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
		Log.d("[RequestProducts] onSkuDetailsResponse.");

		int responseCode = result.getResponseCode();
		String responseMessage = result.getDebugMessage();

		// 0 is the billing library's OK code. Any other code adds one BillingError per returned
		// entry, keyed by skuDetails.getSku(), or a single BillingError with an empty string when no
		// list came back.
		if (responseCode == 0) {
			Log.d("[RequestProducts] onSkuDetailsResponse: Success.");
			if (skuDetailsList != null) {
				for (SkuDetails skuDetails : skuDetailsList) {
					products.add(new BillingProduct(skuDetails));
				}
			}

		} else {
			Log.e("[RequestProducts] onSkuDetailsResponse: Failed. Code: " + responseCode + ", Message: " + responseMessage);
			if (skuDetailsList != null) {
				for (SkuDetails skuDetails : skuDetailsList) {
					errors.add(new BillingError(skuDetails.getSku(), responseCode, responseMessage));
				}
			} else {
				errors.add(new BillingError("", responseCode, responseMessage));
			}
		}

		// The listener is called on every response that leaves the count at or below zero, not
		// just the first one to reach it.
		pendingCount--;
		if (pendingCount <= 0) {
			listener.onCompleted(this);
		}
	}

	public JSONObject toJSON() {
		JSONObject data = new JSONObject();

		JSONArray products = new JSONArray();
		for (BillingProduct product : this.products) {
			products.put(product.toJSON());
		}

		JSONArray errors = new JSONArray();
		for (BillingError err : this.errors) {
			errors.put(err.toJSON());
		}

		try {
			data.put("products", products);
			data.put("errors", errors);
		} catch (JSONException e) {
			Log.e("[RequestProducts] toJSON: Failed to create products JSON. Exception: " +  e.getMessage());
		}

		return data;
	}

}
