package com.android.billingclient.api;

import java.util.List;

/** Stand-in for Play Billing 1.x (see BillingClient): one purchase, as the store signed it. */
public class Purchase {
	private final String originalJson;
	private final String signature;
	private final String sku;

	/**
	 * Takes the sku as its own argument and never parses originalJson, unlike Play Billing, which
	 * reads the sku from that JSON.
	 */
	public Purchase(String originalJson, String signature, String sku) {
		this.originalJson = originalJson;
		this.signature = signature;
		this.sku = sku;
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return signature;
	}

	public String getSku() {
		return sku;
	}

	public static class PurchasesResult {
		private final int responseCode;
		private final List<Purchase> purchases;

		PurchasesResult(int responseCode, List<Purchase> purchases) {
			this.responseCode = responseCode;
			this.purchases = purchases;
		}

		public int getResponseCode() {
			return responseCode;
		}

		public List<Purchase> getPurchasesList() {
			return purchases;
		}
	}
}
