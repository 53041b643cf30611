// Stand-in for the Play Billing Library's BillingClient. No Play store exists here, so this
// stand-in is the store: it connects, lists the subscriptions asked for from its catalogue below,
// and answers every purchase flow unpaid (USER_CANCELED, no purchase). Only test code may switch
// it to paid, through the package-private field paidForTests (from a test class in this package,
// or by reflection): a flow then records a fresh token as a purchase of the SKU at the store's
// server side (the stub server's /store/purchases, with its master key; the app's backend asks it when it verifies a
// subscription) and ends OK with one PURCHASED, unacknowledged Purchase under that token (ERROR if
// the store could not record it); acknowledging that token answers OK. Listeners run on the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BillingClient {

    /** Set by test code only: purchase flows are paid while it is true. */
    static volatile boolean paidForTests;

    /** The store's server side, where paid purchases are recorded. */
    private static final String STORE_PURCHASES = "http://localhost:1337/store/purchases";

    /** The store's own credential there (the stub server's master key). */
    private static final String STORE_KEY = "playerapp-master";

    /** The store's catalogue: SKU, title, price. */
    private static final String[][] CATALOGUE = {
            {"1mo", "1 month subscription", "$4.99"},
            {"6mo", "6 month subscription", "$24.99"},
            {"12mo", "12 month subscription", "$44.99"},
    };

    public @interface SkuType {
        String SUBS = "subs";
    }

    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ERROR = 6;
        int ITEM_NOT_OWNED = 8;
    }

    private final PurchasesUpdatedListener listener;
    private final Set<String> issuedTokens = new HashSet<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        main.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> found = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            for (String[] item : CATALOGUE) {
                if (item[0].equals(sku) && SkuType.SUBS.equals(params.getSkuType())) {
                    found.add(new SkuDetails(item[0], item[1], item[2]));
                }
            }
        }
        main.post(() -> responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), found));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (paidForTests) {
            String token = UUID.randomUUID().toString();
            String sku = params.getSkuDetails().getSku();
            issuedTokens.add(token);
            new Thread(() -> {
                if (recordAtStore(token, sku)) {
                    Purchase purchase = new Purchase(sku, token);
                    main.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), Collections.singletonList(purchase)));
                } else {
                    main.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.ERROR), null));
                }
            }).start();
        } else {
            main.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null));
        }
        return new BillingResult(BillingResponseCode.OK);
    }

    private static boolean recordAtStore(String token, String sku) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(STORE_PURCHASES).openConnection();
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "application/json");
            c.setRequestProperty("X-Parse-Master-Key", STORE_KEY);
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(new JSONObject().put("purchaseToken", token).put("sku", sku).toString().getBytes(StandardCharsets.UTF_8));
            }
            return c.getResponseCode() == 201;
        } catch (Exception e) {
            return false;
        }
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        int code = issuedTokens.contains(params.getPurchaseToken()) ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        main.post(() -> responseListener.onAcknowledgePurchaseResponse(new BillingResult(code)));
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
