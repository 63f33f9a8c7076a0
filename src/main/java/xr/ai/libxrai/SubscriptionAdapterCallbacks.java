/*
 * Callback contract that UnitySubscriptionAdapter uses to report purchases, subscription checks
 * and log text to its owner. It is package-private, so only classes in this package can implement
 * it.
 */
package xr.ai.libxrai;

interface SubscriptionAdapterCallbacks {

		// called from handlePurchase with the purchase token and package name of each updated purchase
		void onPurchasesAcknowledged(String purchaseToken, String packageName);
		// called when a purchase acknowledgement request completes,
		// allowing the client to check if any subscriptions have been updated
		void onPurchasesUpdated();
		// logging back to unity
		void log(String message);
		// called from the purchase history query with the token of the first record, to check active subscriptions
		void checkSubscriptions(String purchaseToken);

}
