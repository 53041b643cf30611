/*
 * Models a shop item priced in points and wraps the Parse calls that list a shop's items and buy
 * one. loadAllProductsForShop builds instances from BCPProduct rows through the ParseObject
 * constructor. purchaseProductForUser hands the item's productIdentifier and a user's object id to
 * a cloud function. Every instance starts marked available with an empty unavailableReason, and
 * nothing here changes those two fields.
 */
package com.ralvalix.playerapp;

import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BCPProduct {

    public String name;
    public int pointsCost;
    public String profilePicUrl;
    public boolean available;
    public String productIdentifier;
    public String unavailableReason;

    public BCPProduct(String n, String ppu, int cost, String pId) {
        name = n;
        profilePicUrl = ppu;
        pointsCost = cost;
        productIdentifier = pId;
        available = true;
        unavailableReason = "";
    }

    /**
     * Keys missing from the row leave their fields at Java defaults: null strings and a pointsCost
     * of 0.
     */
    public BCPProduct(ParseObject prod) {
        if (prod.containsKey("name"))
            name = prod.getString("name");
        if (prod.containsKey("profilePicUrl"))
            profilePicUrl = prod.getString("profilePicUrl");
        if (prod.containsKey("pointsCost"))
            pointsCost = prod.getInt("pointsCost");
        if (prod.containsKey("productIdentifier"))
            productIdentifier = prod.getString("productIdentifier");
        available = true;
        unavailableReason = "";
    }

    public static void loadAllProductsForShop(String shopId, final BCPArrayCallback<ArrayList> callback) {
        ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("BCPProduct");
        // Matches on a pointer built from the shop id alone, without fetching the shop row.
        query.whereEqualTo("shop", ParseObject.createWithoutData("BCPShop", shopId));
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    ArrayList prods = new ArrayList();
                    for (int i = 0; i < objects.size(); i++) {
                        BCPProduct thisProd = new BCPProduct(objects.get(i));
                        prods.add(thisProd);
                    }
                    // An empty result gives an empty list rather than null; null is passed only
                    // together with an error.
                    callback.done(prods, null);
                } else {
                    callback.done(null, e);
                }
            }
        });
    }

    public void purchaseProductForUser(final User usr, final BCPStringCallback<String> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("productIdentifier", productIdentifier);
        params.put("userId", usr.parseSelf.getObjectId());
        ParseCloud.callFunctionInBackground("purchaseProduct", params, new FunctionCallback<String>() {
            public void done(String response, ParseException e) {
                // The cloud function's response is dropped. The callback always gets "", and
                // success shows only as e being null.
                callback.done("", e);
            }
        });
    }

    /**
     * Returns true when both identifiers are equal. This instance's productIdentifier must be
     * non-null, because equals is called on it.
     */
    public boolean compareTo(BCPProduct other) {
        if (productIdentifier.equals(other.productIdentifier)) return true;
        else return false;
    }
}
