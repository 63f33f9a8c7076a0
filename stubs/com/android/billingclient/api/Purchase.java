/*
 * Stand-in for Google Play Billing, which is not served here: a plain holder of one purchase. The
 * stand-in store never makes one, since it never takes payment.
 */
package com.android.billingclient.api;

public class Purchase
{
	private final String packageName;
	private final String purchaseToken;
	private final int purchaseState;
	private final boolean acknowledged;

	public Purchase(String packageName, String purchaseToken, int purchaseState, boolean acknowledged)
	{
		this.packageName = packageName;
		this.purchaseToken = purchaseToken;
		this.purchaseState = purchaseState;
		this.acknowledged = acknowledged;
	}

	public String getPackageName()
	{
		return packageName;
	}

	public String getPurchaseToken()
	{
		return purchaseToken;
	}

	public int getPurchaseState()
	{
		return purchaseState;
	}

	public boolean isAcknowledged()
	{
		return acknowledged;
	}

	public static final class PurchaseState
	{
		public static final int PURCHASED = 1;
		public static final int PENDING = 2;
	}
}
