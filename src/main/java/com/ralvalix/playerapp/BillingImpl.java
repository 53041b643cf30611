/*
 * Connects to Google Play Billing, loads details for three subscription products into a
 * SubscriptionFragment, launches purchase flows for them and completes each finished purchase.
 * initialize must run first, because it stores the fragment and builds the client that purchase
 * and handlePurchase use. Every purchase result arrives in onPurchasesUpdated. It acknowledges new
 * purchases with Play, and the acknowledgement callback then creates a BCPSubscription from the
 * purchase token, verifies it, refreshes the current user and finally tells the fragment of
 * success. Cancellations, other billing codes and failure to create the subscription are reported
 * to the fragment through userCancelled or otherError.
 */
package com.ralvalix.playerapp;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

public class BillingImpl implements PurchasesUpdatedListener   {

    /**
     * Set only by initialize, and purchase and handlePurchase use it without a null check, so
     * initialize must be called before either.
     */
    private BillingClient billingClient;
    /**
     * Receives the purchase outcomes, and each use in the purchase callbacks first checks it for
     * null.
     */
    private SubscriptionFragment fragment;

    public void initialize(Activity context, final SubscriptionFragment fragment)  {
        this.fragment = fragment;
        // setListener(this) makes onPurchasesUpdated the receiver of every result from a launched
        // purchase flow.
        billingClient = BillingClient.newBuilder(context).enablePendingPurchases().setListener(this).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                ArrayList<String> skuList = new ArrayList<>();
                // These product ids are queried as subscriptions, so only products configured
                // under these ids come back with details.
                skuList.add("1mo");
                skuList.add("6mo");
                skuList.add("12mo");
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
                billingClient.querySkuDetailsAsync(params.build(),
                        new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(BillingResult billingResult,
                                                             List<SkuDetails> skuDetailsList) {
                                // Uses the final fragment parameter captured by this callback
                                // rather than the field, with no null check, and does not inspect
                                // the response code.
                                fragment.updateSkusForBilling(skuDetailsList);
                            }
                        });
            }
            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Opens Play's purchase screen for one product from the list the fragment received; the
     * outcome arrives later in onPurchasesUpdated, not from this method.
     */
    public void purchase(Activity context, SkuDetails skuDetails)    {
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails).build();
        billingClient.launchBillingFlow(context, flowParams).getResponseCode();
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // An OK code with a null list fails this test and also the cancel test, so it ends in the
        // last branch and reaches otherError carrying the OK code.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            if (fragment != null) {
                fragment.userCancelled();
            }
        } else {
            // Handle any other error codes.
            if (fragment != null) {
                fragment.otherError(result.getResponseCode());
            }
        }
    }

    /**
     * Builds the acknowledgement callback first and then sends the acknowledgement, so the
     * server-side steps only start once Play has answered it.
     */
    private void handlePurchase(final Purchase purchase)    {
        AcknowledgePurchaseResponseListener ackPurchase = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                // Runs once Play answers the acknowledgement, whatever its result. The record is
                // built from the purchase token, the current user and the first product id on the
                // purchase.
                BCPSubscription.createNewSubscriptionWithToken(purchase.getPurchaseToken(), User.getCurrentUser(),
                        purchase.getSkus().get(0), new BCPSubscriptionCallback<BCPSubscription>() {
                    @Override
                    public void done(BCPSubscription object, Exception e) {
                        if (e == null) {
                            // Errors from verification and from the user refresh are not checked,
                            // and success is reported only after the refresh callback fires.
                            object.verifySubscription(new BCPStringCallback<String>() {
                                @Override
                                public void done(String object, Exception e) {
                                    User.getCurrentUser().refresh(new BCPStringCallback<String>() {
                                        @Override
                                        public void done(String object, Exception e) {
                                            if (fragment != null) {
                                                fragment.purchaseSuccessful();
                                            }
                                        }
                                    });
                                }
                            });
                        } else
                            if (fragment != null) {
                                // A failure to create the subscription record is reported with a
                                // fixed code instead of a billing response code.
                                fragment.otherError(0);
                            }
                    }
                });
            }
        };
        // Only completed purchases that have not yet been acknowledged go on, so pending or
        // already acknowledged purchases never reach the subscription steps.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                // Everything after this call happens asynchronously in ackPurchase.
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, ackPurchase);
            }
        }
    }




}
