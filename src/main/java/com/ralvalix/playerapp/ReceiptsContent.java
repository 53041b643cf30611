/*
 * Loads the current user's product receipts into a static list for the receipts list, showing a
 * loading dialog on the registered fragment meanwhile. When the load returns nothing, a
 * placeholder receipt is added so the list always shows at least one row. caller must be set
 * before loadReceipts runs, since the list refreshes only through its adapter.
 */
package com.ralvalix.playerapp;

import android.app.ProgressDialog;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the current user's product receipts shown by the receipts list.
 */
public class ReceiptsContent {

    /**
     * The loaded receipts.
     */
    public static final List<BCPProductReceipt> RECEIPTS = new ArrayList<BCPProductReceipt>();
    /**
     * The loaded receipts, by ID.
     */
    public static final Map<String, BCPProductReceipt> RECEIPT_MAP = new HashMap<String, BCPProductReceipt>();
    public static RecyclerView caller;
    public static ReceiptFragment frag;

    public static void loadReceipts() {
        RECEIPTS.clear();
        startLoadingDialog();
        // Receipts are requested by the current user's email.
        BCPProductReceipt.loadProductReceiptsForUserId(User.getCurrentUser().email, new BCPArrayCallback<ArrayList>() {
            @Override
            public void done(ArrayList receipts, Exception e) {
                hideLoadingDialog();
                // A null result is treated as having no receipts. The error itself is not shown.
                if (receipts == null) {
                    addReceipt("1", new BCPProductReceipt(new BCPProduct("No Product Receipts Found", "", 0, ""), User.getCurrentUser(), "", null, null));
                }
                else {
                    for (int i = 0; i < receipts.size(); i++) {
                        // Keys are 1-based positions, matching the placeholder key "1".
                        addReceipt(String.valueOf(i + 1), (BCPProductReceipt)receipts.get(i));
                    }

                    if (RECEIPTS.size() == 0) {
                        addReceipt("1", new BCPProductReceipt(new BCPProduct("No Product Receipts Found", "", 0, ""), User.getCurrentUser(), "", null, null));
                    }
                }

                caller.getAdapter().notifyDataSetChanged();
            }
        });
    }

    public static void setFragment(ReceiptFragment f) {
        frag = f;
    }

    public static void startLoadingDialog() {
        if (frag != null) {
            frag.progress = new ProgressDialog(frag.getActivity());
            frag.progress.setTitle("Loading");
            frag.progress.setMessage("Loading your product receipts...");
            frag.progress.setCancelable(false);
            frag.progress.show();
        }
    }

    public static void hideLoadingDialog() {
        // Only a dialog that is actually showing is dismissed, so a missing fragment or dialog is
        // skipped.
        if (frag != null && frag.progress != null && frag.progress.isShowing()) {
            frag.progress.dismiss();
        }
    }

    public static void setCaller(RecyclerView view) {
        caller = view;
    }

    private static void addReceipt(String id, BCPProductReceipt item) {
        RECEIPTS.add(item);
        RECEIPT_MAP.put(id, item);
    }
}
