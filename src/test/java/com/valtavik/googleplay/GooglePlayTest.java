/*
 * Robolectric tests for the Play helpers: AppReview's failure path, the product and purchase
 * request collectors, and SafetyNetHelper.attest without an API key. RequestProducts and
 * RequestPurchases take a count of expected responses and a completion callback. Each response
 * fills their items or errors and lowers the count, and the callback fires once when it reaches
 * zero. After that, toJSON serializes what was gathered. The static helpers build billing results
 * and purchases, and pull one key out of each object in a JSON array.
 */
package com.valtavik.googleplay;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.*;
import com.valtavik.activities.MainActivity;
import com.valtavik.googleplay.billing.*;
import com.valtavik.googleplay.service.AppReview;
import com.valtavik.utils.SafetyNetHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.*;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayTest {
	/**
	 * A copy-on-write list, so callbacks that land on another thread can add to it while the test
	 * thread polls it.
	 */
	List<String> said = new CopyOnWriteArrayList<>();

	@Before
	public void setUp() {
		// The helpers under test take no context argument, so a running MainActivity is set up
		// before each test.
		Robolectric.buildActivity(MainActivity.class).setup();
	}

	static BillingResult res(int code, String msg) {
		return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(msg).build();
	}

	/**
	 * Builds a purchase of product "vip" with the given token and acknowledged flag; "sig" is only
	 * a placeholder signature.
	 */
	static Purchase buy(String token, boolean ack) throws JSONException {
		return new Purchase("{\"orderId\":\"o\",\"productId\":\"vip\",\"purchaseToken\":\"" + token
			+ "\",\"purchaseTime\":5,\"purchaseState\":0,\"acknowledged\":" + ack + "}", "sig");
	}

	static List<String> tokens(JSONArray a, String key) throws JSONException {
		List<String> l = new ArrayList<>();
		for (int i = 0; i < a.length(); i++)
			l.add(a.getJSONObject(i).getString(key));
		return l;
	}

	@Test
	public void reviewFailsWhereTheFlowCannotRun() throws Exception {
		new AppReview().startReview(new AppReview.IAppReviewListener() {
			public void onFail() {
				said.add("fail");
			}

			public void onSuccess() {
				said.add("success");
			}
		});
		// Polls at most 500 times, idling the main looper and sleeping 10 ms each time, about 5 s
		// in all, and stops at the first callback; the review must then report exactly one
		// failure.
		for (int i = 0; i < 500 && said.isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals(List.of("fail"), said);
	}

	@Test
	public void productAnswersAreGatheredAndToldAtZero() throws Exception {
		List<RequestProducts> done = new ArrayList<>();
		SkuDetails sku = new SkuDetails("{\"productId\":\"coins\",\"type\":\"inapp\",\"title\":\"Coins\","
			+ "\"price\":\"$0.99\",\"price_amount_micros\":990000,\"price_currency_code\":\"USD\"}");
		// Two responses are expected. The first, a success with one SKU, must not complete; the
		// second, code 2 with a null list, brings the count to zero and calls done exactly once.
		RequestProducts rp = new RequestProducts(2, done::add);
		rp.onSkuDetailsResponse(res(0, ""), List.of(sku));
		assertTrue(done.isEmpty());
		rp.onSkuDetailsResponse(res(2, "down"), null);
		assertEquals(List.of(rp), done);
		JSONObject j = rp.toJSON(), p = j.getJSONArray("products").getJSONObject(0);
		assertEquals(List.of("coins"), tokens(j.getJSONArray("products"), "product_id"));
		assertEquals("$0.99", p.getString("price"));
		assertEquals(990000, p.getLong("price_amount_micros"));
		assertEquals("USD", p.getString("price_currency_code"));
		JSONObject e = j.getJSONArray("errors").getJSONObject(0);
		assertEquals(1, j.getJSONArray("errors").length());
		// A failed response with no list is recorded as a single error with an empty product_id,
		// carrying the result's code and debug message.
		assertEquals("", e.getString("product_id"));
		assertEquals(2, e.getInt("code"));
		assertEquals("down", e.getString("message"));

		RequestProducts one = new RequestProducts(1, done::add);
		// A failed response that still carries SKUs records each SKU id as an error and adds no
		// products.
		one.onSkuDetailsResponse(res(6, "err"), List.of(sku));
		assertEquals(List.of("coins"), tokens(one.toJSON().getJSONArray("errors"), "product_id"));
		assertEquals(0, one.toJSON().getJSONArray("products").length());
	}

	@Test
	public void purchasesDropAcknowledgedSubsOnlyWithoutSubsAndKeyErrorsByToken() throws Exception {
		List<RequestPurchases> done = new ArrayList<>();
		// Three responses are expected. getRequest gives the listener for each product type, and
		// the in-app listener is called twice, both calls counting toward three.
		RequestPurchases rp = new RequestPurchases(3, done::add);
		((PurchasesResponseListener) rp.getRequest("subs")).onQueryPurchasesResponse(res(0, ""), List.of(buy("s-ack", true), buy("s-new", false)));
		((PurchasesResponseListener) rp.getRequest("inapp")).onQueryPurchasesResponse(res(0, ""), List.of(buy("i-ack", true)));
		assertTrue(done.isEmpty());
		((PurchasesResponseListener) rp.getRequest("inapp")).onQueryPurchasesResponse(res(6, "err"), List.of(buy("bad", false)));
		// The third response completes it even though it failed, and done holds the request once.
		assertEquals(List.of(rp), done);
		// toJSON(false) leaves out acknowledged subscriptions only, so s-ack is dropped while the
		// acknowledged in-app i-ack stays.
		assertEquals(List.of("s-new", "i-ack"), tokens(rp.toJSON(false).getJSONArray("purchases"), "purchase_token"));
		JSONObject j = rp.toJSON(true);
		// toJSON(true) keeps every purchase, subscriptions first in the order given, each tagged
		// with its type.
		assertEquals(List.of("s-ack", "s-new", "i-ack"), tokens(j.getJSONArray("purchases"), "purchase_token"));
		assertEquals(List.of("subs", "subs", "inapp"), tokens(j.getJSONArray("purchases"), "type"));
		// A failed purchase response keys its error by the purchase token ("bad") under product_id
		// and keeps the response code 6.
		assertEquals(List.of("bad"), tokens(j.getJSONArray("errors"), "product_id"));
		assertEquals(6, j.getJSONArray("errors").getJSONObject(0).getInt("code"));
	}

	@Test
	public void attestReportsTheMissingKeyAndIsSilentWithoutListener() {
		// With no API key set, attest tells the listener that google_api_key is empty; the second
		// call with a null listener must neither add anything nor throw.
		SafetyNetHelper.attest("nonce", new SafetyNetHelper.Listener() {
			public void onSucceed(String response) {
				said.add("ok " + response);
			}

			public void onFailed(String message) {
				said.add(message);
			}
		});
		SafetyNetHelper.attest("nonce", null);
		assertEquals(List.of("google_api_key is empty"), said);
	}
}
