package com.android.billingclient.api;

/** Stand-in for Play Billing 1.x (see BillingClient): a product the store offers. */
public class SkuDetails {
}
