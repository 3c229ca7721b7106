/*
 * Gathers purchases from several purchase queries, one per product type, into one result and tells
 * a listener when all have answered. The caller creates it with the number of queries, then passes
 * getRequest(type) as the listener of each query, so every recorded purchase is tagged with its
 * type. All listeners add to the same purchase and error lists and lower the same pendingCount. At
 * zero the CompleteListener gets the outer object, and toJSON then reports both lists, optionally
 * dropping some subscriptions.
 */
package com.valtavik.googleplay.billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.valtavik.utils.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestPurchases {
	public interface CompleteListener {
		void onCompleted(RequestPurchases requestPurchases);
	}

	private int pendingCount;
	private final CompleteListener listener;
	private final List<BillingPurchase> purchases;
	private final List<BillingError> errors;

	public RequestPurchases(int pendingCount, CompleteListener listener) {
		this.pendingCount = pendingCount;
		this.listener = listener;

		this.purchases = new ArrayList<>();
		this.errors = new ArrayList<>();
	}

	/**
	 * Each call makes a new listener bound to this object; several can be live at once and all
	 * share its lists and counter.
	 */
	public PurchaseQueryListener getRequest(String type) {
		return new PurchaseQueryListener(type);
	}

	/**
	 * With includeSubs false, a purchase is skipped only when its type is "subs" and
	 * purchase.getPurchase().isAcknowledged() returns true; every other purchase and every error is always
	 * written.
	 */
	public JSONObject toJSON(boolean includeSubs) {
		JSONObject data = new JSONObject();

		JSONArray purchases = new JSONArray();
		for (BillingPurchase purchase : this.purchases) {
			if (!includeSubs && "subs".equals(purchase.getType()) && purchase.getPurchase().isAcknowledged()) {
				continue;
			}

			purchases.put(purchase.toJSON());
		}

		JSONArray errors = new JSONArray();
		for (BillingError err : this.errors) {
			errors.put(err.toJSON());
		}

		try {
			data.put("purchases", purchases);
			data.put("errors", errors);
		} catch (JSONException e) {
			Log.e("[RequestPurchases] requestProducts: Failed to create products JSON. Exception: " +  e.getMessage());
		}

		return data;
	}

	/**
	 * Inner (non-static) class, so its callbacks update the enclosing object's lists, counter and
	 * listener directly.
	 */
	class PurchaseQueryListener implements PurchasesResponseListener {
		private final String productType;

		@Override
		public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
			Log.d("[RequestPurchases] onQueryPurchasesResponse.");

			int responseCode = result.getResponseCode();
			String responseMessage = result.getDebugMessage();

			if (responseCode == 0) {
				Log.d("[RequestPurchases] onQueryPurchasesResponse. Success.");
				for (Purchase purchase : purchases) {
					RequestPurchases.this.purchases.add(new BillingPurchase(productType, purchase));
				}

			} else {
				Log.d("[RequestPurchases] onQueryPurchasesResponse. Failed. Code: " + responseCode + ", Message: " + responseMessage);
				// On failure, one error is added per purchase returned with the response, keyed by
				// purchase.getPurchaseToken(); an empty list adds no error but the response is still counted
				// below.
				for (Purchase purchase : purchases) {
					RequestPurchases.this.errors.add(new BillingError(purchase.getPurchaseToken(), responseCode, responseMessage));
				}
			}

			// Whichever listener answers lowers the shared counter, so completion comes after the
			// pendingCount-th response regardless of which product type it was.
			pendingCount--;
			if (pendingCount <= 0) {
				listener.onCompleted(RequestPurchases.this);
			}
		}

		private PurchaseQueryListener(String productType) {
			this.productType = productType;
		}
	}
}
