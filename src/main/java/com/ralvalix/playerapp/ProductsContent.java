/*
 * Loads a shop's products for the current user and marks the ones the user cannot buy. The steps
 * run in sequence: refresh the user so the store points are current, show the points on the parent
 * shop fragment, load the products, disable the unaffordable ones, then load this month's receipts
 * and disable any product already bought. caller must be set before loading, because errors and
 * refreshes go through it. frag is optional and controls the loading dialog and the points
 * display.
 */
package com.ralvalix.playerapp;

import android.app.ProgressDialog;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the products of a shop shown by the products list.
 */
public class ProductsContent {

    /**
     * An array of Products items.
     */
    public static final List<BCPProduct> PRODUCTS = new ArrayList<>();
    public static final List<BCPProductReceipt> RECEIPTS = new ArrayList<>();

    /**
     * A map of Products items, by ID.
     */
    public static final Map<String, BCPProduct> PRODUCT_MAP = new HashMap<>();
    public static RecyclerView caller;
    public static BCPProductsListFragment frag;
    public static String shop;

    public static void loadProducts(final String shopId) {
        shop = shopId;
        PRODUCTS.clear();
        RECEIPTS.clear();
        startLoadingDialog();
        // The refresh comes first, so the points comparison below uses the user's current balance.
        User.getCurrentUser().refresh(new BCPStringCallback<String>() {
            @Override
            public void done(String response, Exception e) {
                if (e == null) {
                    // Points are shown only when the list fragment is nested in a shop fragment.
                    if (frag != null && frag.getParentFragment() instanceof BCPShopFragment) {
                        ((BCPShopFragment) frag.getParentFragment()).showPoints();
                    }
                    BCPProduct.loadAllProductsForShop(shopId, new BCPArrayCallback<ArrayList>() {
                        @Override
                        public void done(ArrayList arrayList, Exception e) {
                            // The dialog closes once the products arrive, before the receipts
                            // load. The receipt marking can therefore appear after the list is
                            // visible.
                            hideLoadingDialog();
                            if (e != null) {
                                Toast.makeText(caller.getContext(), "An error occured while loading rewards.", Toast.LENGTH_LONG).show();
                                caller.getAdapter().notifyDataSetChanged();
                                return;
                            }
                            for (int i = 0; i < arrayList.size(); i++) {
                                // The test is strictly greater than: with 100 points, a product
                                // costing 100 stays available and one costing 101 is disabled.
                                if (((BCPProduct) arrayList.get(i)).pointsCost > User.getCurrentUser().storePoints) {
                                    ((BCPProduct) arrayList.get(i)).available = false;
                                    ((BCPProduct) arrayList.get(i)).unavailableReason = "You do not have enough points to purchase this.";
                                }
                                // Map IDs are 1-based, so the third product gets the key "3".
                                addProduct(String.valueOf(i + 1), (BCPProduct) arrayList.get(i));
                            }

                            if (PRODUCTS.size() == 0) {
                                // A placeholder entry with cost 0 keeps the list from being empty.
                                // It still goes through the receipt check below.
                                addProduct("1", new BCPProduct("No Products Found", "", 0, ""));
                            }
                            // Window runs from midnight on the first of this month until now.
                            // On the 15th at 14:00 it covers the 1st 00:00 to the 15th 14:00.
                            Calendar firstOfMonth = Calendar.getInstance();
                            firstOfMonth.set(Calendar.DAY_OF_MONTH, 1);
                            firstOfMonth.set(Calendar.HOUR_OF_DAY, 0);
                            firstOfMonth.set(Calendar.MINUTE, 0);
                            firstOfMonth.set(Calendar.SECOND, 0);
                            firstOfMonth.set(Calendar.MILLISECOND, 0);
                            Calendar today = Calendar.getInstance();

                            // Products already bought this month cannot be bought again
                            BCPProductReceipt.loadProductReceiptsForShopId(shopId, firstOfMonth.getTime(), today.getTime(), new BCPArrayCallback<ArrayList>() {
                                @Override
                                public void done(ArrayList list, Exception e) {
                                    for (int i = 0; i < list.size(); i++) {
                                        for (int j = 0; j < PRODUCTS.size(); j++) {
                                            // Receipts match products by productIdentifier
                                            // (compareTo). A match disables the product, including
                                            // one already disabled for points.
                                            if (((BCPProductReceipt)list.get(i)).product.compareTo(PRODUCTS.get(j))) {
                                                PRODUCTS.get(j).available = false;
                                                PRODUCTS.get(j).unavailableReason = "You can only purchase one of this item each month.";
                                            }
                                        }
                                    }

                                    // caller must be set before loading, since the list refreshes
                                    // only through it.
                                    caller.getAdapter().notifyDataSetChanged();
                                }
                            });
                        }
                    });
                } else {
                    hideLoadingDialog();
                    Toast.makeText(caller.getContext(), "An error occured while loading rewards.", Toast.LENGTH_LONG).show();
                    caller.getAdapter().notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Registers the list fragment whose dialog and parent the load uses.
     */
    public static void setFragment(BCPProductsListFragment f) {
        frag = f;
    }

    public static void startLoadingDialog() {
        if (frag != null) {
            frag.progress = new ProgressDialog(frag.getActivity());
            frag.progress.setTitle("Loading");
            frag.progress.setMessage("Loading products...");
            frag.progress.setCancelable(false);
            frag.progress.show();
        }
    }

    public static void hideLoadingDialog() {
        if (frag != null && frag.progress != null && frag.progress.isShowing()) {
            frag.progress.dismiss();
        }
    }

    public static void setCaller(RecyclerView view) {
        caller = view;
    }

    /**
     * The key overwrites any earlier product stored under the same ID.
     */
    private static void addProduct(String id, BCPProduct item) {
        PRODUCTS.add(item);
        PRODUCT_MAP.put(id, item);
    }
}
