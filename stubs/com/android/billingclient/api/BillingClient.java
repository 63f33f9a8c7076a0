/*
 * Stand-in for Google Play Billing, which is not served here: a store that never takes payment. It
 * connects at once, answers product queries from a catalogue that the host fills with
 * putProduct, cancels every purchase flow (USER_CANCELED, no purchases), has an empty purchase
 * history and acknowledges whatever it is asked to. Its answers come at once, on the caller's
 * thread.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BillingClient
{
	private static final Map<String, ProductDetails> catalogue = new ConcurrentHashMap<>();

	private final PurchasesUpdatedListener listener;

	private BillingClient(PurchasesUpdatedListener listener)
	{
		this.listener = listener;
	}

	/** Puts a product into the store's catalogue, replacing one with the same id. */
	public static void putProduct(ProductDetails productDetails)
	{
		catalogue.put(productDetails.getProductId(), productDetails);
	}

	public static Builder newBuilder(Context context)
	{
		return new Builder();
	}

	public void startConnection(BillingClientStateListener stateListener)
	{
		stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
	}

	public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener)
	{
		List<ProductDetails> found = new ArrayList<>();
		for (QueryProductDetailsParams.Product product : params.productList)
		{
			ProductDetails details = catalogue.get(product.productId);
			if (details != null)
			{
				found.add(details);
			}
		}
		responseListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), found);
	}

	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params)
	{
		BillingResult result = new BillingResult(BillingResponseCode.USER_CANCELED, "purchase not completed");
		listener.onPurchasesUpdated(result, null);
		return result;
	}

	public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener responseListener)
	{
		responseListener.onPurchaseHistoryResponse(new BillingResult(BillingResponseCode.OK, ""), new ArrayList<>());
	}

	public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener)
	{
		responseListener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK, ""));
	}

	public static class Builder
	{
		private PurchasesUpdatedListener listener;

		public Builder setListener(PurchasesUpdatedListener listener)
		{
			this.listener = listener;
			return this;
		}

		public Builder enablePendingPurchases()
		{
			return this;
		}

		public BillingClient build()
		{
			return new BillingClient(listener);
		}
	}

	public static final class ProductType
	{
		public static final String SUBS = "subs";
	}

	public static final class BillingResponseCode
	{
		public static final int OK = 0;
		public static final int USER_CANCELED = 1;
	}
}
