/*
 * Holds the shared, static state behind the pairings screen. loadFirebasePairings loads the event,
 * then observes individual pairings (and team pairings for team events) and the round's timer.
 * Each pairing update refills ONLY_PAIRINGS or ONLY_TEAMPAIRINGS, merges them into ALL_PAIRINGS
 * with populatePairingsArray, and then filterPairings copies the current round's matching entries
 * into PAIRINGS, the list the adapter shows. setEventId, setCaller and setFragment must be called
 * before loading, because the load, dialog and update paths read eventId, caller and frag.
 * clearData empties the lists.
 */
package com.ralvalix.playerapp;

import android.app.ProgressDialog;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PairingsContent {

    /**
     * The filtered entries for the current round. The adapter holds this exact list object, so it
     * is always cleared and refilled in place.
     */
    public static final List<BCPPairingListModel> PAIRINGS = new ArrayList<>();

    /**
     * Every round's entries after merging; with both kinds present, each team pairing is followed
     * by its individual pairings.
     */
    public static final List<BCPPairingListModel> ALL_PAIRINGS = new ArrayList<>();

    /**
     * The latest raw result from the individual-pairing observer; ONLY_TEAMPAIRINGS holds the
     * team-pairing observer's result.
     */
    public static final List<BCPPairingListModel> ONLY_PAIRINGS = new ArrayList<>();

    public static final List<BCPPairingListModel> ONLY_TEAMPAIRINGS = new ArrayList<>();

    /**
     * The round being shown. loadFirebasePairings sets it unless ignoreRoundNumber is set, and
     * changeRound sets it too.
     */
    private static int roundNo;

    private static RecyclerView caller;

    private static String eventId;

    public static PairingFragment frag;

    /**
     * The last search text, applied again after each data update and each round change;
     * filteringDonePairings hides entries whose isDone is true.
     */
    public static String filterString;
    public static boolean filteringDonePairings = false;

    public static FullEvent currentEvent;

    /**
     * Each observer resets this and then takes the highest roundNumber in its own result, so it
     * holds the maximum from whichever observer fired last.
     */
    public static int highestRound;

    /**
     * The latest timer map from observeTimer, which the fragment reads when redrawing.
     */
    public static HashMap<String, Object> currentTimer;

    public static Boolean currentTimerPaused = false;

    /**
     * A one-shot flag: when it is true, the next load keeps the current roundNo and resets the
     * flag to false.
     */
    public static Boolean ignoreRoundNumber = false;

    /**
     * Resets the filter, shows the loading dialog, drops the old observers and empties every list,
     * then requests the event; the observers are attached in its callback.
     */
    public static void loadFirebasePairings(final int round) {
        if (!ignoreRoundNumber)
            roundNo = round;
        else
            ignoreRoundNumber = false;

        filterString = "";

        startLoadingDialog("Loading pairings...");

        // Earlier pairing and team-pairing observers are dropped and every list is emptied before
        // the new load begins.
        BCPPairingListModel.unobserveAllPairings();
        BCPPairingListModel.unobserveAllTeamPairings();
        PAIRINGS.clear();
        ALL_PAIRINGS.clear();
        ONLY_PAIRINGS.clear();
        ONLY_TEAMPAIRINGS.clear();

        FullEvent.loadEventWithEventId(eventId, new BCPFullEventCallback<FullEvent>() {
            @Override
            public void done(FullEvent event, Exception e) {

                // The dialog is dismissed whether or not the event loaded.
                hideLoadingDialog();

                if (event != null) {
                    currentEvent = event;

                    Player.loadPlayerForEventIdAndUser(eventId, new BCPArrayCallback<ArrayList>() {
                        @Override
                        public void done(ArrayList players, Exception e) {
                            if (e == null) {
                                // userIsPlayer becomes true when at least one player record comes
                                // back for this event and user; on error it is left as it was.
                                currentEvent.userIsPlayer = (players.size() > 0);
                            }
                        }
                    });

                    // Team pairings are observed only for team events, while individual pairings
                    // are observed in every case.
                    if (event.teamEvent) {
                        BCPPairingListModel.observeForTeamPairingsWithEventId(eventId, new BCPArrayCallback<ArrayList>() {
                            @Override
                            public void done(ArrayList objects, Exception e) {
                                if (e == null) {
                                    ONLY_TEAMPAIRINGS.clear();

                                    // Rounds 1, 2 and 3 give 3. An empty result clears
                                    // ONLY_TEAMPAIRINGS but skips the rebuild, so ALL_PAIRINGS and
                                    // PAIRINGS keep their earlier contents.
                                    highestRound = 0;

                                    if (objects.size() > 0) {
                                        for (int i = 0; i < objects.size(); i++) {
                                            ONLY_TEAMPAIRINGS.add((BCPPairingListModel) objects.get(i));
                                            if (((BCPPairingListModel) objects.get(i)).roundNumber > highestRound)
                                                highestRound = ((BCPPairingListModel) objects.get(i)).roundNumber;
                                        }

                                        // The merge is rebuilt and the user's search applied
                                        // again, so new data appears already filtered.
                                        populatePairingsArray();
                                        filterPairings(filterString);

                                        caller.getAdapter().notifyDataSetChanged();
                                    }

                                    // The header is refreshed even when the result was empty.
                                    frag.updateHeader();
                                }
                            }
                        });
                    }

                    BCPPairingListModel.observeForPairingsWithEventId(eventId, new BCPArrayCallback<ArrayList>() {
                        @Override
                        public void done(ArrayList objects, Exception e) {
                            if (e == null) {
                                ONLY_PAIRINGS.clear();

                                highestRound = 0;

                                if (objects.size() > 0) {
                                    for (int i = 0; i < objects.size(); i++) {
                                        ONLY_PAIRINGS.add((BCPPairingListModel) objects.get(i));

                                        if (((BCPPairingListModel) objects.get(i)).roundNumber > highestRound)
                                            highestRound = ((BCPPairingListModel) objects.get(i)).roundNumber;
                                    }

                                    populatePairingsArray();
                                    filterPairings(filterString);

                                    caller.getAdapter().notifyDataSetChanged();
                                }

                                frag.updateHeader();
                            }
                        }
                    });

                    // The timer is observed for the round set at load time; changeRound does not
                    // call observeTimer.
                    observeTimer(roundNo);
                } else {
                    Toast.makeText(caller.getContext(), "An error occured while loading pairings.", Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Rebuilds ALL_PAIRINGS and returns true only when every entry added is done; returns false
     * when both lists are empty. With a single kind present, that list is copied in order. With
     * both, each team pairing is followed by the individual pairings whose teamPairingId equals
     * its objectId, so team T1 with linked pairings P1 and P2 gives T1, P1, P2; an individual
     * pairing linked to no team pairing is left out.
     */
    public static boolean populatePairingsArray() {
        clearAllPairings();

        if (ONLY_PAIRINGS.size() == 0 && ONLY_TEAMPAIRINGS.size() == 0) {
            return false;
        }

        if (ONLY_PAIRINGS.size() == 0) {
            boolean allComplete = true;
            for (int j = 0; j < ONLY_TEAMPAIRINGS.size(); j++) {
                ALL_PAIRINGS.add(ONLY_TEAMPAIRINGS.get(j));
                // Once any entry is not done, allComplete stays false for the rest of the loop.
                if (allComplete && ONLY_TEAMPAIRINGS.get(j).isDone) {
                    allComplete = true;
                } else {
                    allComplete = false;
                }
            }

            return allComplete;
        } else if (ONLY_TEAMPAIRINGS.size() == 0) {
            boolean allComplete = true;
            for (int j = 0; j < ONLY_PAIRINGS.size(); j++) {
                ALL_PAIRINGS.add(ONLY_PAIRINGS.get(j));
                if (allComplete && ONLY_PAIRINGS.get(j).isDone) {
                    allComplete = true;
                } else {
                    allComplete = false;
                }
            }

            return allComplete;
        } else {

            boolean allComplete = true;
            for (int i = 0; i < ONLY_TEAMPAIRINGS.size(); i++) {
                ALL_PAIRINGS.add(ONLY_TEAMPAIRINGS.get(i));
                if (allComplete && ONLY_TEAMPAIRINGS.get(i).isDone) {
                    allComplete = true;
                } else {
                    allComplete = false;
                }

                for (int j = 0; j < ONLY_PAIRINGS.size(); j++) {
                    // A team pairing with a null objectId gets no individual pairings under it.
                    if (ONLY_TEAMPAIRINGS.get(i).objectId != null && ONLY_TEAMPAIRINGS.get(i).objectId.equals(ONLY_PAIRINGS.get(j).teamPairingId)) {
                        ALL_PAIRINGS.add(ONLY_PAIRINGS.get(j));
                        if (allComplete && ONLY_PAIRINGS.get(j).isDone) {
                            allComplete = true;
                        } else {
                            allComplete = false;
                        }
                    }
                }
            }

            return allComplete;
        }
    }

    /**
     * Drops every timer observer before observing the chosen round, so only one round's timer
     * updates currentTimer. Nothing is observed until an event has loaded.
     */
    public static void observeTimer(int round) {
        FullEvent.unobserveAllTimers();

        if (currentEvent != null) {
            currentEvent.observeTimerForRound(round, new BCPHashMapCallback<HashMap>() {
                @Override
                public void done(final HashMap map, Exception exception) {
                    if (exception == null) {
                        currentTimer = map;

                        // A map without timerPaused counts as not paused.
                        if (currentTimer.containsKey("timerPaused")) {
                            currentTimerPaused = (Boolean) currentTimer.get("timerPaused");
                        }
                        else {
                            currentTimerPaused = false;
                        }

                        frag.updateTimer(currentTimer);
                    }
                }
            });
        }
    }

    public static void setFragment(PairingFragment fragment) {
        frag = fragment;
    }

    /**
     * Shows a dialog only when a fragment is registered, and replaces frag.progress on each call.
     */
    public static void startLoadingDialog(String message) {
        if (frag != null) {
            frag.progress = new ProgressDialog(frag.getActivity());
            frag.progress.setTitle("Loading");
            frag.progress.setMessage(message);
            frag.progress.setCancelable(false); // disable dismiss by tapping outside of the dialog
            frag.progress.show();
        }
    }

    public static void hideLoadingDialog() {
        // Skips the dismiss when there is no fragment, no dialog, or the dialog is already hidden.
        if (frag != null && frag.progress != null && frag.progress.isShowing()) {
            frag.progress.dismiss();
        }
    }

    public static void setCaller(RecyclerView view) {
        caller = view;
    }

    public static int getRoundNo() {
        return roundNo;
    }

    public static void setEventId(String id) {
        eventId = id;
    }

    private static void clearTempPairings() {
        PAIRINGS.clear();
    }

    private static void clearAllPairings() {
        ALL_PAIRINGS.clear();
    }

    /**
     * Switches rounds without reloading by refiltering the existing ALL_PAIRINGS for the new
     * round.
     */
    public static void changeRound(int newRound) {
        roundNo = newRound;

        filterPairings(filterString);
    }

    /**
     * Toggles hiding of done pairings and reapplies the current search text.
     */
    public static void filterPairings(boolean filtering) {
        filteringDonePairings = filtering;

        filterPairings(filterString);
    }

    /**
     * Stores the filter and rebuilds PAIRINGS from ALL_PAIRINGS for roundNo only. A null or empty
     * filter keeps the whole round. Otherwise an entry stays when either player's search string
     * contains the lower-cased filter, so "Ann" looks for "ann". The hide-done setting applies in
     * both cases. Each path ends by notifying the caller's adapter, so setCaller must have been
     * called.
     */
    public static void filterPairings(String filter) {
        filterString = filter;

        clearTempPairings();

        if (filter == null || filter.isEmpty()) {
            for (int i = 0; i < ALL_PAIRINGS.size(); i++) {
                if (ALL_PAIRINGS.get(i).roundNumber == roundNo) {
                    if (filteringDonePairings) {
                        if (!ALL_PAIRINGS.get(i).isDone) {
                            PAIRINGS.add(ALL_PAIRINGS.get(i));
                        }
                    } else {
                        PAIRINGS.add(ALL_PAIRINGS.get(i));
                    }
                }
            }

            caller.getAdapter().notifyDataSetChanged();

            return;
        }

        for (int i = 0; i < ALL_PAIRINGS.size(); i++) {
            // Null entries are skipped, and a null search string never matches.
            if (ALL_PAIRINGS.get(i) != null && (ALL_PAIRINGS.get(i).player1SearchString != null && ALL_PAIRINGS.get(i).player1SearchString.contains(filter.toLowerCase()) || ALL_PAIRINGS.get(i).player2SearchString != null && ALL_PAIRINGS.get(i).player2SearchString.contains(filter.toLowerCase()))) {
                if (ALL_PAIRINGS.get(i).roundNumber == roundNo) {
                    if (filteringDonePairings) {
                        if (!ALL_PAIRINGS.get(i).isDone) {
                            PAIRINGS.add(ALL_PAIRINGS.get(i));
                        }
                    } else {
                        PAIRINGS.add(ALL_PAIRINGS.get(i));
                    }
                }
            }
        }

        caller.getAdapter().notifyDataSetChanged();
    }

    /**
     * Empties all four lists and drops the pairing observers; roundNo, the filter, currentEvent
     * and currentTimer keep their values.
     */
    public static void clearData() {
        ALL_PAIRINGS.clear();
        PAIRINGS.clear();
        ONLY_PAIRINGS.clear();
        ONLY_TEAMPAIRINGS.clear();

        BCPPairingListModel.unobserveAllPairings();
        BCPPairingListModel.unobserveAllTeamPairings();
    }
}
