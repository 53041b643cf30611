/*
 * Static state shared by the player-profile screens: the METRICS and PAIRINGS lists read by their
 * adapters, the current placing, and the fragment and recycler views to refresh. loadMetrics
 * empties METRICS and refills it with enabled metrics. loadFirebasePairings loads the event, then
 * watches its pairings and keeps only those of the given player. Both show a progress dialog on
 * the registered fragment and hide it in their callbacks. Callers must register the fragment and
 * the matching recycler view before loading, since the callbacks refresh that view's adapter.
 */
package com.ralvalix.playerapp;

import android.app.ProgressDialog;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class PlayerProfileContent {

    /**
     * When null, the show and hide methods do nothing, so loads run without a progress dialog.
     */
    private static PlayerProfile frag;
    private static RecyclerView metricsCaller;
    private static RecyclerView pairingsCaller;

    /**
     * Final and shared by reference with the adapter, so it is cleared and refilled rather than
     * replaced.
     */
    public static final List<PlayerProfileMetricsItem> METRICS = new ArrayList<PlayerProfileMetricsItem>();
    public static final List<BCPPairingListModel> PAIRINGS = new ArrayList<BCPPairingListModel>();
    public static Placing placing;

    public static void loadMetrics(String playerId, String eventId) {
        // Cleared before the load so a reload does not duplicate rows.
        METRICS.clear();

        startLoadingDialog("Loading placings metrics...");

        Player.observePlayerMetrics(playerId, eventId, new BCPArrayCallback<ArrayList>() {
            @Override
            public void done(ArrayList list, Exception e) {
                hideLoadingDialog();
                // A null list leaves METRICS empty and skips the adapter refresh.
                if (list == null) {
                } else {
                    for (int i = 0; i < list.size(); i++) {
                        PlayerProfileMetricsItem it = (PlayerProfileMetricsItem) list.get(i);
                        // Only metrics switched on are kept; the order of the returned list is
                        // kept.
                        if (it.isOn) {
                            METRICS.add(it);
                        }
                    }
                    metricsCaller.getAdapter().notifyDataSetChanged();
                }
            }
        });
    }

    public static void loadFirebasePairings(String eventId, String playerId) {
        startLoadingDialog("Loading pairings...");

        // Earlier pairing observers are removed first so only the one started below updates
        // PAIRINGS.
        BCPPairingListModel.unobserveAllPairings();
        FullEvent.loadEventWithEventId(eventId, new BCPFullEventCallback<FullEvent>() {
            @Override
            public void done(FullEvent object, Exception e) {
                if (object != null) {
                    BCPPairingListModel.observeForPairingsWithEventId(eventId, new BCPArrayCallback<ArrayList>() {
                        @Override
                        public void done(ArrayList list, Exception e) {
                            hideLoadingDialog();
                            if (e != null) {

                            } else {
                                PAIRINGS.clear();

                                // An empty result leaves PAIRINGS cleared, and the adapter is told
                                // either way.
                                if (list.size() > 0) {
                                    for (int i = 0; i < list.size(); i++) {
                                        BCPPairingListModel pair = (BCPPairingListModel) list.get(i);
                                        // A pairing is kept when the player is on either side,
                                        // e.g. "a" keeps pairing (a, b) and drops (c, d).
                                        if (playerId.equals(pair.player1Id) || playerId.equals(pair.player2Id)) {
                                            PAIRINGS.add(pair);
                                        }
                                    }
                                }
                                pairingsCaller.getAdapter().notifyDataSetChanged();
                            }
                        }
                    });
                } else {
                    // A failed event load hides the dialog and shows a toast using the pairings
                    // view's context.
                    hideLoadingDialog();
                    Toast.makeText(pairingsCaller.getContext(), "An error occured while loading pairings.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public static void startLoadingDialog(String text) {
        if (frag != null) {
            // Each call makes a new dialog and overwrites the reference, so hideLoadingDialog can
            // reach only the latest one.
            frag.progress = new ProgressDialog(frag.getActivity());
            frag.progress.setTitle("Loading");
            frag.progress.setMessage(text);
            frag.progress.setCancelable(false);
            frag.progress.show();
        }
    }

    public static void hideLoadingDialog() {
        // Dismisses only a dialog that is still showing.
        if (frag != null && frag.progress != null && frag.progress.isShowing()) {
            frag.progress.dismiss();
        }
    }

    public static void setFragment(PlayerProfile attached) {
        frag = attached;
    }

    public static void setMetricsCaller(RecyclerView caller) {
        metricsCaller = caller;
    }

    public static void setPairingsCaller(RecyclerView caller) {
        pairingsCaller = caller;
    }

    public static void setPlacing(Placing p) {
        placing = p;
    }
}
