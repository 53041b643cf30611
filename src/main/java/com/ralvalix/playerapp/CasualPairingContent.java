/*
 * Holds one shared static list of the current user's casual pairings for a RecyclerView, and
 * reloads it from the server behind a progress dialog that cannot be cancelled. setCaller must
 * provide the RecyclerView before a load completes. setFragment provides the fragment whose
 * activity hosts the dialog; without it no dialog is shown.
 */
package com.ralvalix.playerapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class CasualPairingContent {

    public static final List<BCPCasualPairing> PAIRINGS = new ArrayList<BCPCasualPairing>();

    public static RecyclerView caller;
    private static CasualPairingListFragment frag;

    public static void loadCasualPairings(Context context) {
        // Emptied before the request is sent, so the list stays empty until the callback fills it
        // or an error leaves it empty.
        PAIRINGS.clear();

        startLoadingDialog("Loading your games...");

        BCPCasualPairing.loadCasualPairingsForOwnerId(User.getCurrentUser().parseSelf.getObjectId(), context, new BCPArrayCallback<ArrayList>() {
            @Override
            public void done(ArrayList object, Exception e) {
                hideLoadingDialog();
                if (e != null) {
                    Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
                    return;
                }

                // Non-subscribers get at most the first 10 pairings and subscribers get all of
                // them; with 15 results an unsubscribed user sees 10, and with 4 results every
                // user sees 4.
                int maxSize = 10;
                if (User.getCurrentUser().subscribed || maxSize > object.size()) {
                    maxSize = object.size();
                }

                for (int x = 0; x<maxSize; x++) {
                    PAIRINGS.add((BCPCasualPairing) object.get(x));
                }

                // Redraws the RecyclerView given to setCaller, which must have been set by the
                // time the load finishes.
                caller.getAdapter().notifyDataSetChanged();
            }
        });
    }

    public static void setFragment(CasualPairingListFragment pFrag) {
        frag = pFrag;
    }

    public static void setCaller(RecyclerView r) {
        caller = r;
    }

    /**
     * Starts the dialog that should appear when the user needs to wait for item
     * download
     */
    public static void startLoadingDialog(String loadingText) {
        if (frag != null) {
            // Each call creates a new dialog on the fragment, and since it cannot be cancelled
            // only hideLoadingDialog closes it.
            frag.progress = new ProgressDialog(frag.getActivity());
            frag.progress.setTitle("Loading");
            frag.progress.setMessage(loadingText);
            frag.progress.setCancelable(false);
            frag.progress.show();
        }
    }

    /**
     * Hides the dialog once it's been shown.
     */
    public static void hideLoadingDialog() {
        if (frag != null && frag.progress != null) {
            if (frag.progress.isShowing()) {
                frag.progress.dismiss();
            }
        }
    }
};
