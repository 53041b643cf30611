/*
 * Holds the pairings for the team pairing screen as static state shared by the fragment, its
 * RecyclerView and the asynchronous load callbacks. loadFirebasePairings loads the event, then
 * watches its pairings and the round timer. It fills ALL_PAIRINGS with every round and copies into
 * PAIRINGS only the pairings of the selected round that match the search text. changeRound and
 * filterPairings rebuild PAIRINGS from ALL_PAIRINGS without going back to the server. Call
 * setEventId and setCaller before loading, because the callbacks use the event id and the
 * RecyclerView without null checks; setFragment only drives the progress dialog.
 */
package com.ralvalix.playerapp;

import android.app.ProgressDialog;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Content helper class for pairings info
 * Helps get pairings info for screens
 */
public class TeamPairingsContent {

    // Currnet pairings lists
    public static final List<BCPPairingListModel> PAIRINGS = new ArrayList<BCPPairingListModel>();
    /**
     * Every loaded pairing across all rounds. PAIRINGS is the filtered view of it that the adapter
     * displays.
     */
    public static final List<BCPPairingListModel> ALL_PAIRINGS = new ArrayList<BCPPairingListModel>();
    public static HashMap<String, Object> currentTimer;
    public static Boolean currentTimerPaused = false;

    /**
     * Keyed by table number as text. If two pairings share a table, the map keeps only the one
     * added last, while the list keeps both. ALL_PAIRINGS_MAP spans rounds, so table 4 in rounds 1
     * and 2 keeps whichever entry was added later.
     */
    public static final Map<String, BCPPairingListModel> PAIRINGS_MAP = new HashMap<String, BCPPairingListModel>();
    public static final Map<String, BCPPairingListModel> ALL_PAIRINGS_MAP = new HashMap<String, BCPPairingListModel>();

    private static TeamPairingFragment frag;
    private static RecyclerView caller;

    private static String eventId;
    public static FullEvent currentEvent;

    private static int roundNo;
    public static int highestRound;

    public static String filterString;

    // Load pairings from firebase
    public static void loadFirebasePairings(final int roundNo) {
        // Stored before the asynchronous work so the timer request and later filtering use this
        // round.
        TeamPairingsContent.roundNo = roundNo;
        // A reload drops any active search, so the new list starts unfiltered.
        filterString = "";
        startLoadingDialog("Loading pairings...");

        // Clear listeners
        BCPPairingListModel.unobserveAllTeamPairings();
        // Older listeners are detached first so callbacks from an earlier load do not overwrite
        // the lists rebuilt by this one.
        FullEvent.unobserveAllTimers();

        FullEvent.loadEventWithEventId(eventId, new BCPFullEventCallback<FullEvent>() {
            @Override
            public void done(final FullEvent event, Exception e) {
                if (event != null) {
                    currentEvent = event;

                    // Runs alongside the pairing and timer requests. Its result only sets
                    // userIsPlayer and does not refresh the list.
                    Player.loadPlayerForEventIdAndUser(eventId, new BCPArrayCallback<ArrayList>() {
                        @Override
                        public void done(ArrayList array, Exception e) {
                            if (e == null) {
                                currentEvent.userIsPlayer = (array.size() > 0);
                            }
                        }
                    });

                    // Load pairings if applicable
                    BCPPairingListModel.observeForTeamPairingsWithEventId(eventId, new BCPArrayCallback<ArrayList>() {
                        @Override
                        public void done(ArrayList array, Exception e) {
                            // The dialog is hidden on error too, but the lists and adapter are
                            // only touched on success.
                            hideLoadingDialog();
                            if (e == null) {
                                clearTempPairings();
                                clearAllPairings();
                                // Recomputed from scratch: rounds 1, 3, 2 give highestRound 3.
                                // With an empty result it stays 0 and currentRound is left
                                // unchanged.
                                highestRound = 0;
                                if (array.size() > 0) {
                                    for (int i = 0; i < array.size(); i++) {
                                        // Put pairing in list and set highest round number
                                        addAllPairing((BCPPairingListModel) array.get(i));
                                        if (((BCPPairingListModel) array.get(i)).roundNumber > highestRound) {
                                            highestRound = ((BCPPairingListModel) array.get(i)).roundNumber;
                                        }
                                    }

                                    // Re-applies the current filter so PAIRINGS is rebuilt for the
                                    // selected round, which may differ from highestRound.
                                    filterPairings(filterString);
                                    currentEvent.currentRound = highestRound;
                                }
                                caller.getAdapter().notifyDataSetChanged();
                            }
                        }
                    });

                    // Load timer if applicable
                    currentEvent.observeTimerForRound(TeamPairingsContent.roundNo, new BCPHashMapCallback<HashMap>() {
                        @Override
                        public void done(HashMap timer, Exception e) {
                            if (e == null) {
                                currentTimer = timer;
                                // A missing timerPaused key counts as not paused; a present one is
                                // read as a Boolean.
                                if (currentTimer.containsKey("timerPaused")) {
                                    currentTimerPaused = (Boolean) currentTimer.get("timerPaused");
                                } else {
                                    currentTimerPaused = false;
                                }
                                caller.getAdapter().notifyDataSetChanged();
                            }
                        }
                    });
                } else {
                    hideLoadingDialog();
                    // Shown only when the event itself fails to load, and it needs caller for its
                    // context.
                    Toast.makeText(caller.getContext(), "An error occured while loading pairings.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    // Set current pairings fragment
    public static void setFragment(TeamPairingFragment fragment) {
        frag = fragment;
    }

    // Start loading dialog
    public static void startLoadingDialog(String text) {
        if (frag != null) {
            // A fresh dialog is created on each call and stored on the fragment so
            // hideLoadingDialog can dismiss it.
            frag.progress = new ProgressDialog(frag.getActivity());
            frag.progress.setTitle("Loading");
            frag.progress.setMessage(text);
            frag.progress.show();
        }
    }

    // Hide loading dialog
    public static void hideLoadingDialog() {
        // Each level is checked, so hiding does nothing when there is no fragment, no dialog or no
        // visible dialog.
        if (frag != null) {
            if (frag.progress != null) {
                if (frag.progress.isShowing()) {
                    frag.progress.dismiss();
                }
            }
        }
    }

    // Set current recycler view caller
    public static void setCaller(RecyclerView callingView) {
        caller = callingView;
    }

    // Get round number
    public static int getRoundNo() {
        return roundNo;
    }

    // Set event id
    public static void setEventId(String eventId) {
        TeamPairingsContent.eventId = eventId;
    }

    // ------------------------------ Pairings ------------------------------ //

    // Add pairing
    private static void addTempPairing(BCPPairingListModel pairing) {
        PAIRINGS.add(pairing);
        // Keys by table number as text; table 7 is stored under "7".
        PAIRINGS_MAP.put(String.valueOf(pairing.tableNumber), pairing);
    }

    // Add all pairing
    private static void addAllPairing(BCPPairingListModel pairing) {
        ALL_PAIRINGS.add(pairing);
        ALL_PAIRINGS_MAP.put(String.valueOf(pairing.tableNumber), pairing);
    }

    // Clear filtered pairings
    private static void clearTempPairings() {
        PAIRINGS.clear();
        PAIRINGS_MAP.clear();
    }

    // Clear all pairings
    private static void clearAllPairings() {
        ALL_PAIRINGS.clear();
        ALL_PAIRINGS_MAP.clear();
    }

    // Change round
    public static void changeRound(int round) {
        // Only changes which round is shown. Nothing is reloaded, so the new round must already be
        // in ALL_PAIRINGS.
        roundNo = round;

        filterPairings(filterString);
    }

    // Filter pairings list based on string
    public static void filterPairings(String filter) {

        filterString = filter;
        // PAIRINGS is rebuilt from empty on every call, so repeated calls never add duplicates.
        clearTempPairings();

        if (filter != "" && filter != null) {
            for (int i = 0; i < ALL_PAIRINGS.size(); i++) {
                if (ALL_PAIRINGS.get(i) != null) {
                    // A pairing matches when either player's search string contains the lowercased
                    // filter; a null search string never matches. It must also be in the selected
                    // round.
                    if ((ALL_PAIRINGS.get(i).player1SearchString != null && (ALL_PAIRINGS.get(i).player1SearchString.contains(filter.toLowerCase()))) || (ALL_PAIRINGS.get(i).player2SearchString != null && (ALL_PAIRINGS.get(i).player2SearchString.contains(filter.toLowerCase())))) {
                        if (ALL_PAIRINGS.get(i).roundNumber == roundNo) {
                            addTempPairing(ALL_PAIRINGS.get(i));
                        }
                    }
                }
            }
            // The RecyclerView may still be unset here, because filterPairings can run before
            // setCaller.
            if (caller != null) {
                caller.getAdapter().notifyDataSetChanged();
            }
        } else {
            // With no filter, every pairing of the selected round is shown.
            for (int i = 0; i < ALL_PAIRINGS.size(); i++) {
                if (ALL_PAIRINGS.get(i).roundNumber == roundNo) {
                    addTempPairing(ALL_PAIRINGS.get(i));
                }
            }
            if (caller != null) {
                caller.getAdapter().notifyDataSetChanged();
            }
        }
    }
}
