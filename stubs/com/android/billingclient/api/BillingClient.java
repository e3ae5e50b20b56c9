package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;

/**
 * Stand-in for Google Play Billing 1.x (com.android.billingclient:billing), which needs the Play
 * Store app. It is a store where nothing has been bought: it connects, lists no purchases and no
 * products, and every purchase flow ends unpaid (the user cancelled). Response codes are the
 * library's: 0 OK, 1 USER_CANCELED.
 */
public class BillingClient {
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

	public void startConnection(BillingClientStateListener stateListener) {
		ready = true;
		stateListener.onBillingSetupFinished(0);
	}

	public void endConnection() {
		ready = false;
	}

	public int isFeatureSupported(String feature) {
		return 0;
	}

	public Purchase.PurchasesResult queryPurchases(String skuType) {
		return new Purchase.PurchasesResult(0, new ArrayList<Purchase>());
	}

	public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
		responseListener.onSkuDetailsResponse(0, new ArrayList<SkuDetails>());
	}

	/**
	 * The flow starts, and the purchase is never paid for.
	 */
	public int launchBillingFlow(Activity activity, BillingFlowParams params) {
		listener.onPurchasesUpdated(1, null);
		return 0;
	}
}
