package com.ralvalix.playerapp;

import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * A reward bought in the shop, from the Parse BCPProductReceipt class (user pointer, product
 * pointer, createdAt). A placeholder receipt has no parseSelf and cannot be resent.
 */
public class BCPProductReceipt {

    public BCPProduct product;
    public User user;
    public String receiptId;
    public Date purchaseDate;
    public ParseObject parseSelf;

    public BCPProductReceipt(BCPProduct aProduct, User aUser, String aReceiptId, Date aPurchaseDate, ParseObject aParseSelf) {
        product = aProduct;
        user = aUser;
        receiptId = aReceiptId;
        purchaseDate = aPurchaseDate;
        parseSelf = aParseSelf;
    }

    /**
     * Receipts of the user whose username is this email, newest first. On error the list is null.
     */
    public static void loadProductReceiptsForUserId(String email, final BCPArrayCallback<ArrayList> callback) {
        ParseQuery<ParseUser> userQuery = ParseUser.getQuery();
        userQuery.whereEqualTo("username", email.toLowerCase());
        ParseQuery<ParseObject> query = ParseQuery.getQuery("BCPProductReceipt");
        query.whereMatchesQuery("user", userQuery);
        query.include("product");
        query.orderByDescending("createdAt");
        query.setLimit(1000);
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> objects, ParseException e) {
                callback.done(e == null ? receiptsFromObjects(objects) : null, e);
            }
        });
    }

    /**
     * The current user's receipts for products of this shop bought between from and to, both
     * inclusive. The list is never null: on error it is empty and the error is passed along.
     */
    public static void loadProductReceiptsForShopId(String shopId, Date from, Date to, final BCPArrayCallback<ArrayList> callback) {
        ParseQuery<ParseObject> productQuery = ParseQuery.getQuery("BCPProduct");
        productQuery.whereEqualTo("shop", ParseObject.createWithoutData("BCPShop", shopId));
        ParseQuery<ParseObject> query = ParseQuery.getQuery("BCPProductReceipt");
        query.whereEqualTo("user", User.getCurrentUser().parseSelf);
        query.whereMatchesQuery("product", productQuery);
        query.whereGreaterThanOrEqualTo("createdAt", from);
        query.whereLessThanOrEqualTo("createdAt", to);
        query.include("product");
        query.setLimit(1000);
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> objects, ParseException e) {
                callback.done(e == null ? receiptsFromObjects(objects) : new ArrayList(), e);
            }
        });
    }

    /**
     * A receipt whose product pointer came without data gets an empty product.
     */
    private static ArrayList receiptsFromObjects(List<ParseObject> objects) {
        ArrayList receipts = new ArrayList();
        for (int i = 0; i < objects.size(); i++) {
            ParseObject receipt = objects.get(i);
            BCPProduct prod = receipt.containsKey("product") ? new BCPProduct(receipt.getParseObject("product")) : new BCPProduct("", "", 0, "");
            receipts.add(new BCPProductReceipt(prod, User.getCurrentUser(), receipt.getObjectId(), receipt.getCreatedAt(), receipt));
        }
        return receipts;
    }

    /**
     * Asks the backend to send this receipt's email again.
     */
    public void resendEmail(final BCPStringCallback<String> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("receiptId", parseSelf.getObjectId());
        ParseCloud.callFunctionInBackground("resendReceiptEmail", params, new FunctionCallback<String>() {
            public void done(String response, ParseException e) {
                callback.done(response, e);
            }
        });
    }
}
