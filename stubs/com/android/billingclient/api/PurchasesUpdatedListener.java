/*
 * Stand-in for Google Play Billing, which is not served here: the listener that a billing call answers.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener
{
	void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
