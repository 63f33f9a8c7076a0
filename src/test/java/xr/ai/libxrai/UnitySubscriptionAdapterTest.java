/*
 * Checks UnitySubscriptionAdapter against the billing library's catalogue. setUp registers two
 * products and builds the adapter for "pro", "basic" and a missing "gold". Every callback becomes
 * one string in calls, so each test compares the exact sequence. The listener methods are called
 * directly with hand-made results, so each path is reached without a billing service.
 */
package xr.ai.libxrai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetails.PricingPhase;
import com.android.billingclient.api.ProductDetails.PricingPhases;
import com.android.billingclient.api.ProductDetails.SubscriptionOfferDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnitySubscriptionAdapterTest
{
	/**
	 * A success result with an empty debug message.
	 */
	static final BillingResult OK = new BillingResult(BillingClient.BillingResponseCode.OK, "");

	final List<String> calls = new ArrayList<>();
	final SubscriptionAdapterCallbacks callbacks = new SubscriptionAdapterCallbacks() {
		public void onPurchasesAcknowledged(String purchaseToken, String packageName) { calls.add("acknowledged " + purchaseToken + " " + packageName); }
		public void onPurchasesUpdated() { calls.add("updated"); }
		public void log(String message) { calls.add("log " + message); }
		public void checkSubscriptions(String purchaseToken) { calls.add("check " + purchaseToken); }
	};
	UnitySubscriptionAdapter adapter;

	static SubscriptionOfferDetails offer(String basePlanId, String price)
	{
		// Each offer token is the base plan id plus "-token", with a single pricing phase.
		return new SubscriptionOfferDetails(basePlanId, basePlanId + "-token", new PricingPhases(List.of(new PricingPhase(price))));
	}

	static ProductDetails product(String id, SubscriptionOfferDetails... offers)
	{
		return new ProductDetails(id, id + " plan", List.of(offers));
	}

	@Before
	public void setUp()
	{
		// The products must exist before the adapter is built, since construction already looks
		// them up and logs the missing "gold".
		BillingClient.putProduct(product("pro", offer("pro-0", "$1.00"), offer("PRO-1", "$9.99")));
		BillingClient.putProduct(product("basic", offer("basic-m", "$2.99"), offer("basic-y", "$29.99")));
		adapter = new UnitySubscriptionAdapter(Host.launch(), callbacks, new String[] {"pro", "basic", "gold"});
	}

	@Test
	public void productsAreListedAndTheUnpaidFlowIsCancelled()
	{
		List<String> summaries = new ArrayList<>();
		for (UnitySubscriptionAdapter.ProductSummary summary : adapter.getProductSummaries())
			summaries.add(summary.getId() + " " + summary.getName() + " " + summary.getPrice());
		// Pro is priced from its "PRO-1" offer ($9.99), and basic from its first offer ($2.99).
		assertEquals(List.of("pro pro plan $9.99", "basic basic plan $2.99"), summaries);
		assertEquals(List.of("log onProductDetailsResponse Error: Returned 0 product details, expecting 1"), calls);
		calls.clear();
		adapter.LaunchBillingFlow("gold");
		// An unknown product launches nothing and reports nothing.
		assertEquals(List.of(), calls);
		adapter.LaunchBillingFlow("pro");
		assertEquals(1, calls.size());
		// The flow for "pro" comes back as USER_CANCELED and is logged with that code.
		assertTrue(calls.get(0).startsWith("log An error occured with error code " + BillingClient.BillingResponseCode.USER_CANCELED));
	}

	@Test
	public void badDetailsResponsesAreRejected()
	{
		calls.clear();
		// A non-OK code logs its debug message; a null list and a list of two are also refused.
		adapter.onProductDetailsResponse(new BillingResult(6, "service error"), null);
		adapter.onProductDetailsResponse(OK, null);
		ProductDetails other = product("other", offer("other-1", "$1"));
		adapter.onProductDetailsResponse(OK, List.of(other, other));
		assertEquals(List.of("log onProductDetailsResponse Error: service error",
				"log onProductDetailsResponse Error: Returned null",
				"log onProductDetailsResponse Error: Returned 2 product details, expecting 1"), calls);
		// The rejected responses leave the two earlier summaries untouched.
		assertEquals(2, adapter.getProductSummaries().size());
	}

	@Test
	public void purchasesAreReportedAndOnlyPaidOnesAcknowledged()
	{
		calls.clear();
		// Expected: the unacknowledged purchase gets acknowledged, logged and updated; the pending
		// one only acknowledged; the acknowledged one acknowledged and logged.
		adapter.onPurchasesUpdated(OK, List.of(new Purchase("glass.xrai.subtitles.leion", "paid", Purchase.PurchaseState.PURCHASED, false),
				new Purchase("glass.xrai.subtitles.leion", "waiting", Purchase.PurchaseState.PENDING, false),
				new Purchase("glass.xrai.subtitles.leion", "done", Purchase.PurchaseState.PURCHASED, true)));
		// An OK result with a null list is logged as an error with code 0 and an empty message.
		adapter.onPurchasesUpdated(OK, null);
		assertEquals(List.of("acknowledged paid glass.xrai.subtitles.leion", "log Purchase has been made", "updated",
				"acknowledged waiting glass.xrai.subtitles.leion",
				"acknowledged done glass.xrai.subtitles.leion", "log Purchase has been made",
				"log An error occured with error code 0 with message: "), calls);
	}

	@Test
	public void historySendsTheNewestTokenToCheckSubscriptions()
	{
		calls.clear();
		adapter.QueryPurchases();
		assertEquals(List.of(), calls);
		// Only the first record's token goes to checkSubscriptions.
		adapter.onPurchaseHistoryResponse(OK, List.of(new PurchaseHistoryRecord("newest"), new PurchaseHistoryRecord("older")));
		assertEquals(List.of("check newest"), calls);
	}
}
