package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Google Play Billing 1.x (com.android.billingclient:billing), which needs the Play
 * Store app. It is a store where nothing has been bought: it connects, lists no purchases and no
 * products, and every purchase flow ends unpaid (the user cancelled). Only a test's own call to
 * addPurchase puts a purchase in the store; it is listed, and its flow ends paid. Response codes
 * are the library's: 0 OK, 1 USER_CANCELED.
 */
public class BillingClient {
	private static final List<Purchase> inappPurchases = new ArrayList<>();
	private static final List<Purchase> subsPurchases = new ArrayList<>();
	private final PurchasesUpdatedListener listener;
	private boolean ready = false;

	private BillingClient(PurchasesUpdatedListener listener) {
		this.listener = listener;
	}

	public static Builder newBuilder(Context context) {
		return new Builder();
	}

	public static class Builder {
		private PurchasesUpdatedListener listener;

		public Builder setListener(PurchasesUpdatedListener listener) {
			this.listener = listener;
			return this;
		}

		public BillingClient build() {
			if (listener == null)
				throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
			return new BillingClient(listener);
		}
	}

	public boolean isReady() {
		return ready;
	}

	/**
	 * Connects and calls back at once, always with 0; Play Billing calls back later, once bound to
	 * the Play Store.
	 */
	public void startConnection(BillingClientStateListener stateListener) {
		ready = true;
		stateListener.onBillingSetupFinished(0);
	}

	public void endConnection() {
		ready = false;
	}

	/**
	 * Every feature is reported supported (0) here; Play Billing answers -2,
	 * FEATURE_NOT_SUPPORTED, for one it lacks.
	 */
	public int isFeatureSupported(String feature) {
		return 0;
	}

	/**
	 * For tests only: the store holds this purchase of type "inapp" or "subs" from now on.
	 */
	public static synchronized void addPurchase(String skuType, Purchase purchase) {
		("subs".equals(skuType) ? subsPurchases : inappPurchases).add(purchase);
	}

	public static synchronized void clearPurchases() {
		inappPurchases.clear();
		subsPurchases.clear();
	}

	public Purchase.PurchasesResult queryPurchases(String skuType) {
		synchronized (BillingClient.class) {
			return new Purchase.PurchasesResult(0, new ArrayList<>("subs".equals(skuType) ? subsPurchases : inappPurchases));
		}
	}

	/**
	 * Answers at once with no products, whatever was asked.
	 */
	public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
		responseListener.onSkuDetailsResponse(0, new ArrayList<SkuDetails>());
	}

	/**
	 * The flow starts, and the purchase is never paid for, unless a test put it in the store.
	 */
	public int launchBillingFlow(Activity activity, BillingFlowParams params) {
		for (Purchase purchase : queryPurchases(params.getSkuType()).getPurchasesList()) {
			if (purchase.getSku().equals(params.getSku())) {
				listener.onPurchasesUpdated(0, new ArrayList<>(Collections.singletonList(purchase)));
				return 0;
			}
		}
		listener.onPurchasesUpdated(1, null);
		return 0;
	}
}
