package com.android.billingclient.api;

/** Stand-in for Play Billing 1.x (see BillingClient). */
public interface BillingClientStateListener {
	void onBillingSetupFinished(int responseCode);

	void onBillingServiceDisconnected();
}
