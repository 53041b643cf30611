package com.ralvalix.playerapp;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.util.HashMap;

/**
 * A store subscription recorded on the backend. The backend checks the purchase token with the
 * store and sets the user's subscribed flag; the app only reads that flag back (User.refresh).
 */
public class BCPSubscription {

    public final String subscriptionId;

    private BCPSubscription(String aSubscriptionId) {
        subscriptionId = aSubscriptionId;
    }

    /**
     * Records the purchase for the user. The backend answers with the new subscription's id.
     */
    public static void createNewSubscriptionWithToken(String purchaseToken, User user, String sku, final BCPSubscriptionCallback<BCPSubscription> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("purchaseToken", purchaseToken);
        params.put("sku", sku);
        params.put("userId", user.parseSelf.getObjectId());
        ParseCloud.callFunctionInBackground("createSubscription", params, new FunctionCallback<String>() {
            public void done(String subscriptionId, ParseException e) {
                if (e == null) {
                    callback.done(new BCPSubscription(subscriptionId), null);
                } else {
                    callback.done(null, e);
                }
            }
        });
    }

    /**
     * Has the backend validate this subscription with the store.
     */
    public void verifySubscription(final BCPStringCallback<String> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("subscriptionId", subscriptionId);
        ParseCloud.callFunctionInBackground("verifySubscription", params, new FunctionCallback<String>() {
            public void done(String status, ParseException e) {
                callback.done(status, e);
            }
        });
    }
}
