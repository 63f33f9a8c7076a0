/*
 * Stand-in for Google Play Billing, which is not served here: a plain holder of a subscription
 * product's store data (id, name and offers, each offer with its base plan, token and pricing
 * phases), built by the host that fills the store's catalogue.
 */
package com.android.billingclient.api;

import java.util.List;

public class ProductDetails
{
	private final String productId;
	private final String name;
	private final List<SubscriptionOfferDetails> subscriptionOfferDetails;

	public ProductDetails(String productId, String name, List<SubscriptionOfferDetails> subscriptionOfferDetails)
	{
		this.productId = productId;
		this.name = name;
		this.subscriptionOfferDetails = subscriptionOfferDetails;
	}

	public String getProductId()
	{
		return productId;
	}

	public String getName()
	{
		return name;
	}

	public List<SubscriptionOfferDetails> getSubscriptionOfferDetails()
	{
		return subscriptionOfferDetails;
	}

	public static class SubscriptionOfferDetails
	{
		private final String basePlanId;
		private final String offerToken;
		private final PricingPhases pricingPhases;

		public SubscriptionOfferDetails(String basePlanId, String offerToken, PricingPhases pricingPhases)
		{
			this.basePlanId = basePlanId;
			this.offerToken = offerToken;
			this.pricingPhases = pricingPhases;
		}

		public String getBasePlanId()
		{
			return basePlanId;
		}

		public String getOfferToken()
		{
			return offerToken;
		}

		public PricingPhases getPricingPhases()
		{
			return pricingPhases;
		}
	}

	public static class PricingPhases
	{
		private final List<PricingPhase> pricingPhaseList;

		public PricingPhases(List<PricingPhase> pricingPhaseList)
		{
			this.pricingPhaseList = pricingPhaseList;
		}

		public List<PricingPhase> getPricingPhaseList()
		{
			return pricingPhaseList;
		}
	}

	public static class PricingPhase
	{
		private final String formattedPrice;

		public PricingPhase(String formattedPrice)
		{
			this.formattedPrice = formattedPrice;
		}

		public String getFormattedPrice()
		{
			return formattedPrice;
		}
	}
}
