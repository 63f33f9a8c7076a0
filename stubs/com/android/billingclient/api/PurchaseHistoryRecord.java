/*
 * Stand-in for Google Play Billing, which is not served here: a plain holder of one record of the
 * purchase history, by its token.
 */
package com.android.billingclient.api;

public class PurchaseHistoryRecord
{
	private final String purchaseToken;

	public PurchaseHistoryRecord(String purchaseToken)
	{
		this.purchaseToken = purchaseToken;
	}

	public String getPurchaseToken()
	{
		return purchaseToken;
	}
}
