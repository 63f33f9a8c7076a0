/*
 * Stand-in for Google Play Billing, which is not served here: the listener that a billing call answers.
 */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener
{
	void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
