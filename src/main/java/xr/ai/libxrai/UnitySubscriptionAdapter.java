/*
 * Wraps Google Play Billing for subscription products. The constructor starts the connection,
 * onBillingSetupFinished queries details for each configured product id in turn, and
 * onProductDetailsResponse caches the launch parameters and a summary for each product.
 * LaunchBillingFlow works only for products whose details have already arrived. Purchase results
 * flow through onPurchasesUpdated into handlePurchase, which reports and acknowledges them, and
 * onAcknowledgePurchaseResponse then notifies the callbacks. QueryPurchases sends the first
 * history record's token to checkSubscriptions. The cached map and list are filled from
 * asynchronous callbacks, so they use concurrent or synchronized collections.
 */
package xr.ai.libxrai;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class UnitySubscriptionAdapter implements BillingClientStateListener, PurchasesUpdatedListener, ProductDetailsResponseListener,
        PurchaseHistoryResponseListener, AcknowledgePurchaseResponseListener {


        private final Activity                  activity;
        private final String[]                  productIds;
        private final SubscriptionAdapterCallbacks callbacks;
        
        private BillingClient billingClient;
        /**
         * Keyed by the product id from each details response. It fills asynchronously, so it can
         * be empty or partial until every query has answered.
         */
        private ConcurrentHashMap<String, BillingFlowParams.ProductDetailsParams> allProductDetailsParams;

        /**
         * Entries appear in the order the details responses arrive, not in the order of
         * productIds.
         */
        private List<ProductSummary> productSummaries;

        public UnitySubscriptionAdapter(Activity inActivity, SubscriptionAdapterCallbacks inCallbacks, String[] inProductIds) {
                activity        = inActivity;
                callbacks       = inCallbacks;
                // Cloned so that later changes to the caller's array cannot change which products
                // get queried.
                productIds      = inProductIds.clone();

                allProductDetailsParams = new ConcurrentHashMap<>();
                productSummaries = Collections.synchronizedList(new ArrayList<>());
                
                // This object is the purchases listener, so every purchase result reaches
                // onPurchasesUpdated below.
                billingClient =
                        BillingClient.newBuilder(activity)
                                .setListener(this)
                                .enablePendingPurchases() 
                                .build();

                // The connection is asynchronous; no product query is sent until
                // onBillingSetupFinished reports OK.
                billingClient.startConnection(this);
        }

        /**
         * Returns without any log when no details are cached for productId, which happens before
         * the details response arrives or for an id that was never configured. Exceptions are
         * logged, not rethrown.
         */
        public void LaunchBillingFlow(String productId) {
                try {
                        ArrayList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();

                        BillingFlowParams.ProductDetailsParams productDetailsParams = allProductDetailsParams.get(productId);
                        if(productDetailsParams == null) {
                                return;
                        }

                        productDetailsParamsList.add(productDetailsParams);
                        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                .setProductDetailsParamsList(productDetailsParamsList)
                                .build();

                        billingClient.launchBillingFlow(activity, flowParams);

                } catch(Exception e) {
                        callbacks.log("UnitySubscriptionAdapter fail launchBilling " + e.toString());
                }
        }

        /**
         * The history for subscription products is delivered to onPurchaseHistoryResponse on this
         * same object.
         */
        public void QueryPurchases() {
                // This is async 
                QueryPurchaseHistoryParams queryPurchaseHistoryParams =
                        QueryPurchaseHistoryParams.newBuilder()
                                .setProductType(BillingClient.ProductType.SUBS)
                                .build();
                billingClient.queryPurchaseHistoryAsync(queryPurchaseHistoryParams, this);
        }

     
        /**
         * onPurchasesAcknowledged fires for every purchase, pending ones included, before the
         * state check and before any acknowledgement. Only a PURCHASED purchase that is not yet
         * acknowledged is sent for acknowledgement.
         */
        public void handlePurchase(Purchase purchase) {

                callbacks.onPurchasesAcknowledged(purchase.getPurchaseToken(), purchase.getPackageName());

                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        callbacks.log("Purchase has been made");

                        if (!purchase.isAcknowledged()) {
                                AcknowledgePurchaseParams acknowledgePurchaseParams =
                                        AcknowledgePurchaseParams.newBuilder()
                                                .setPurchaseToken(purchase.getPurchaseToken())
                                                .build();
                                try {
                                        billingClient.acknowledgePurchase(acknowledgePurchaseParams, this);
                                } catch (Exception e) {
                                        callbacks.log("UnitySubscriptionAdapter fail handlePurchase " + e.toString());
                                }
                        }
                }
        }

        /** AcknowledgePurchaseResponseListener callbacks */
        @Override
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                // Called whatever the result code, so the client re-checks even when the
                // acknowledgement failed.
                callbacks.onPurchasesUpdated();
        }

        /** PurchasesUpdatedListener on purchases updated callback, happens async **/
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                
                // An OK result with a null list also falls into the error branch and is logged.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                        for (Purchase purchase : purchases) {
                                handlePurchase(purchase);
                        }
                } else {
                        callbacks.log("An error occured with error code " + billingResult.getResponseCode() + " with message: " + billingResult.getDebugMessage());
                }
        }

        @Override
        public void onBillingSetupFinished(BillingResult billingResult) {

                // On any other response code nothing is queried or logged, and LaunchBillingFlow
                // will find no products.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        
                        // One query per product id, so each response should hold exactly one
                        // product; onProductDetailsResponse rejects any other count.
                        for(final String productId: productIds) {
                                QueryProductDetailsParams queryProductDetailsParams =
                                QueryProductDetailsParams.newBuilder()
                                        .setProductList(Collections.singletonList(
                                                QueryProductDetailsParams.Product.newBuilder()
                                                        .setProductId(productId)
                                                        .setProductType(BillingClient.ProductType.SUBS)
                                                        .build()))
                                        .build();
                        
                                billingClient.queryProductDetailsAsync(queryProductDetailsParams, this);
                        }
                }
        }

        @Override
        public void onBillingServiceDisconnected() {
                // Reconnects at once after every disconnect; a successful reconnect runs
                // onBillingSetupFinished again.
                billingClient.startConnection(this);
        }


/** result of the purchase history query; only the purchase token of the first record is checked */
@Override
        public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> list) {

                // The billing result code is not checked here; a null or empty history produces no
                // callback.
                if (list == null || list.size() == 0) {
                        return ;
                }
                
                // Only index 0 is used; any other records are ignored.
                PurchaseHistoryRecord mostRecent = list.get(0);

                callbacks.checkSubscriptions(mostRecent.getPurchaseToken());        
        }


/** result of a product details query, we pack the product summary with info such as id,name,price so it can be queried  */
@Override
        public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list)  {
                
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        callbacks.log("onProductDetailsResponse Error: " + billingResult.getDebugMessage());
                        return;
                }
                if (list == null) {
                        callbacks.log("onProductDetailsResponse Error: Returned null");
                        return;
                }
                // A count other than 1 is rejected, because each query asked for a single product
                // id.
                if (list.size() != 1) {
                        callbacks.log("onProductDetailsResponse Error: Returned " + list.size() + " product details, expecting 1");
                        return;
                }

                ProductDetails productDetails = list.get(0);

                // The purchase flow always uses the offer token of the first subscription offer.
                // The price shown in the summary may come from a different offer chosen in
                // createProductSummary.
                BillingFlowParams.ProductDetailsParams detailParams =
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                        .setOfferToken(productDetails.getSubscriptionOfferDetails().get(0).getOfferToken())
                        .build();

                // put replaces any earlier entry for the same product id, so the latest response
                // wins.
                allProductDetailsParams.put(productDetails.getProductId(), detailParams);
                productSummaries.add(createProductSummary(productDetails));
                
        }

        /**
         * Returns the live synchronized list, not a copy. Code that iterates it must synchronize
         * on the list, and the list may still grow while details responses arrive.
         */
        public List<ProductSummary> getProductSummaries() {
                return productSummaries;
        }

        /**
         * Plain holder of id, name and formatted price, built by createProductSummary. price can
         * be null.
         */
        public static class ProductSummary {
                String id;
                String name;
                String price;

                public ProductSummary(String id, 
                String name, 
                String price) {
                        this.id = id;
                        this.name = name;
                        this.price = price;
                }

                public String getId() {
                        return this.id;
                }

                public String getName() {
                        return this.name;
                }

                public String getPrice() {
                        return this.price;
                }

                
        }

/**
 * For product "pro", a base plan id of "pro-1" or "PRO-1" is chosen over the first offer. If no
 * plan matches, the first offer is used. The price is the formatted price of that offer's first
 * pricing phase.
 */
private ProductSummary createProductSummary(ProductDetails productDetails) {
        String productId = productDetails.getProductId();
        String productName = productDetails.getName();
        
        String price = null;
        List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetailsList = productDetails.getSubscriptionOfferDetails();
        // With no offers, price stays null.
        if (!subscriptionOfferDetailsList.isEmpty()) {
                ProductDetails.SubscriptionOfferDetails subscriptionOfferDetailFound = subscriptionOfferDetailsList.get(0);

                // prefer the offer whose base plan id is "${product-id}-1" (case insensitive), otherwise keep the first one
                for (ProductDetails.SubscriptionOfferDetails subOfferDetails : subscriptionOfferDetailsList) {
                        // Check if the base plan id matches the desired base plan
                        if (subOfferDetails.getBasePlanId() != null && subOfferDetails.getBasePlanId().equalsIgnoreCase(productDetails.getProductId() + "-1")) {
                        // Found the desired base plan, so store it in the variable
                        subscriptionOfferDetailFound = subOfferDetails;
                        break; // Exit the loop after finding the desired base plan
                        }
                }

                if (subscriptionOfferDetailFound != null) {
                        price = subscriptionOfferDetailFound.getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
                }
        }

        // The id and name come straight from ProductDetails; only the price depends on the offer
        // chosen above.
        return new ProductSummary(productId, productName, price);
}


}
