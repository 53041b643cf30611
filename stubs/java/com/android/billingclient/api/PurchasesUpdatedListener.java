// Stand-in for the Play Billing Library's PurchasesUpdatedListener (purchases is null when none).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {

    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
