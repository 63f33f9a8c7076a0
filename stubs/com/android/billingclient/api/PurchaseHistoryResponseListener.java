/*
 * Stand-in for Google Play Billing, which is not served here: the listener that a billing call answers.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchaseHistoryResponseListener
{
	void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> list);
}
