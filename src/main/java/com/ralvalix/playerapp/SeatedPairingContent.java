/*
 * Keeps static state shared by the seated-pairings screen: ALL_PAIRINGS holds every pairing from
 * the latest live update, and PAIRINGS is the flattened list that the fragment's RecyclerView
 * adapter reads. Callers must set the event id, the RecyclerView and the fragment before
 * loadFirebasePairings. That method loads the event, then subscribes to pairing updates and to the
 * round timer. Each pairing update rebuilds ALL_PAIRINGS, filters it into PAIRINGS and refreshes
 * the adapter and header. Round changes, search text, the done toggle and seat moves all rebuild
 * PAIRINGS through filterPairings(String), so the stored filterString and roundNo apply to every
 * refresh.
 */
package com.ralvalix.playerapp;

import android.app.ProgressDialog;
import android.widget.Toast;
import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class SeatedPairingContent {

    /**
     * Display rows: for each shown pairing, one header entry with no player, then one entry per
     * player. The adapter is built over this same instance, so it is cleared and refilled in
     * place, never replaced.
     */
    public static final List<SeatedPairingEntry> PAIRINGS = new ArrayList<SeatedPairingEntry>();
    /**
     * Every pairing from the latest observer callback, across all rounds; filterPairings narrows
     * this list into PAIRINGS.
     */
    public static final List<BCPSeatedPairingListModel> ALL_PAIRINGS = new ArrayList<>();
    public static FullEvent currentEvent;
    public static BCPSeatedPairingListModel toScore;
    /**
     * When true, pairings whose isDone is set are left out of PAIRINGS.
     */
    public static boolean filteringDonePairings = false;
    /**
     * Its adapter is notified after each rebuild; it must be set before any load or filter, since
     * those dereference it.
     */
    private static RecyclerView caller;
    private static String eventId;
    private static int roundNo;
    /**
     * Last search text, reapplied on every refresh so live updates keep the current search; reset
     * to "" at each load.
     */
    public static String filterString;
    public static SeatedPairingFragment frag;
    /**
     * Latest timer map for the observed round, read by the fragment; stays null until the first
     * timer callback arrives.
     */
    public static HashMap<String, Object> currentTimer;
    public static Boolean currentTimerPaused = false;
    /**
     * Largest roundNumber in the latest update; reset to 0 before each rebuild.
     */
    public static int highestRound=0;

    public static void loadFirebasePairings(int roundNumber){

        roundNo = roundNumber;
        filterString = "";
        startLoadingDialog("Loading pairings...");
        // Drops observers from an earlier load so that only one stream writes into the shared
        // lists.
        BCPPairingListModel.unobserveAllPairings();
        PAIRINGS.clear();
        ALL_PAIRINGS.clear();

        // first load event from event id
        FullEvent.loadEventWithEventId(eventId, new BCPFullEventCallback<FullEvent>() {
            public void done(FullEvent event, Exception e) {
                if (event != null) {
                    currentEvent = event;
                    // Registered only after the event arrives, so currentEvent is set before
                    // observeTimer runs. Each callback is treated as a full snapshot: both lists
                    // are cleared and rebuilt, not merged.
                    BCPSeatedPairingListModel.observeForPairings(eventId, new BCPHashMapCallback<java.util.HashMap>() {
                        public void done(java.util.HashMap object, Exception e) {
                            // loops through objects and updates it in the pairings recyclerview
                            hideLoadingDialog();
                            if (e == null) {
                                ALL_PAIRINGS.clear();
                                PAIRINGS.clear();
                                highestRound = 0;
                                // Flattens every list value of the map into ALL_PAIRINGS in
                                // iteration order, removing each entry from the received map once
                                // it is consumed. Example: values [p1, p2] and [p3] with
                                // roundNumbers 1, 2 and 3 give three pairings and a highestRound
                                // of 3.
                                for (Iterator<HashMap.Entry<String, java.util.ArrayList>> it = (Iterator<HashMap.Entry<String, java.util.ArrayList>>) object.entrySet().iterator(); it.hasNext(); ) {
                                    HashMap.Entry<String, java.util.ArrayList> entry = it.next();

                                    ArrayList<BCPSeatedPairingListModel> value = entry.getValue();
                                    if (value.size() > 0) {
                                        for (int z = 0; z < value.size(); z++) {
                                            if (value.get(z).roundNumber > highestRound) {
                                                highestRound = value.get(z).roundNumber;
                                            }
                                            ALL_PAIRINGS.add(value.get(z));
                                        }
                                    }
                                    it.remove();
                                }

                                // When an update holds no pairings, filtering is skipped, but the
                                // adapter is still refreshed and the header updated.
                                if (ALL_PAIRINGS.size() > 0) {
                                    populatePairingsArray();
                                    filterPairings(filterString);
                                }
                                caller.getAdapter().notifyDataSetChanged();

                                frag.updateHeader();
                            }
                        }
                    });
                    // Started once the event is known, because observeTimer does nothing without
                    // currentEvent.
                    observeTimer(roundNo);
                } else {
                    // if there's no event (error) we hide the loading dialog and say so, if successful, populate pairings callback handles that
                    hideLoadingDialog();
                    Toast.makeText(caller.getContext(), "An error occured while loading pairings.", Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Returns true only when ALL_PAIRINGS is non-empty and every pairing has isDone set, and false
     * for an empty list. Example: done, not done, done gives false. It changes neither list.
     */
    public static boolean populatePairingsArray(){

        if (ALL_PAIRINGS.size() == 0){
            return false;
        }

        boolean final_done = true;

        for (int i = 0; i < ALL_PAIRINGS.size(); i++) {
            if (final_done == false || !ALL_PAIRINGS.get(i).isDone){
                final_done = false;
            }
        }

        return final_done;
    }

    public static void observeTimer(int round){
        // Clears all earlier timer observers, so only the given round's timer reaches the
        // fragment.
        FullEvent.unobserveAllTimers();
        if (currentEvent != null){

            currentEvent.observeTimerForRound(round, new BCPHashMapCallback<HashMap>() {
                @Override
                public void done(HashMap object, Exception e) {
                    if (e == null){

                        // The map and paused flag are stored before updateTimer runs, so the
                        // fragment reads matching state.
                        currentTimer = object;

                        if(currentTimer.containsKey("timerPaused")) {
                            // A missing "timerPaused" key counts as not paused; a present value is
                            // cast to Boolean.
                            currentTimerPaused = (Boolean) currentTimer.get("timerPaused");
                        } else {
                            currentTimerPaused = false;
                        }

                        frag.updateTimer(currentTimer);
                    }
                }
            });

        }

    }

    public static void setFragment(SeatedPairingFragment f){
        frag = f;
    }

    /**
     * Creates a new dialog that cannot be cancelled. When no fragment is registered, the load
     * still runs but nothing is shown.
     */
    public static void startLoadingDialog(String msg){
        if (frag != null) {
            frag.progress = new ProgressDialog(frag.getActivity());
            frag.progress.setTitle("Loading");
            frag.progress.setMessage(msg);
            frag.progress.setCancelable(false);
            frag.progress.show();
        }
    }

    public static void hideLoadingDialog(){
        // All three checks let this run repeatedly, for example on every pairing callback, or
        // before any dialog exists.
        if (frag != null && frag.progress != null && frag.progress.isShowing()) {
            frag.progress.dismiss();
        }
    }

    public static void setCaller(RecyclerView c){
        caller = c;
    }

    public static int getRoundNo(){
        return roundNo;
    }

    public static void setEventId(String id){
        eventId = id;
    }

    private static void clearTempPairings(){
        PAIRINGS.clear();
    }

    private static void clearAllPairings(){
        ALL_PAIRINGS.clear();
    }

    /**
     * Nothing is reloaded; PAIRINGS is rebuilt from the ALL_PAIRINGS already held, for the new
     * round.
     */
    public static void changeRound (int newRound){
        roundNo = newRound;
        filterPairings(filterString);
    }

    /**
     * Changes only the done toggle and reapplies the stored search text.
     */
    public static void filterPairings (boolean filterDonePairings){
        filteringDonePairings = filterDonePairings;
        filterPairings(filterString);
    }

    /**
     * Rebuilds PAIRINGS from ALL_PAIRINGS for roundNo only. A null filter takes the second branch,
     * which lists every pairing of the round. Otherwise a pairing is kept when any player's
     * searchString contains the lowercased filter. Example: filter "Ann" matches searchString
     * "anna smith".
     */
    public static void filterPairings(String filter){
        filterString = filter;
        clearTempPairings();
        if (filter != "" && filter != null){
            for (int i = 0; i < ALL_PAIRINGS.size(); i++) {
                if (ALL_PAIRINGS.get(i) != null) {
                    boolean shouldShow = false;
                    for (BCPSeatedPairingPlayerModel plyr : ALL_PAIRINGS.get(i).players ) {
                        // Only the filter is lowercased; searchString is compared exactly as
                        // stored.
                        if (plyr != null && plyr.searchString != null && plyr.searchString.contains(filter.toLowerCase())) {
                            shouldShow = true;
                        }
                    }

                    if (shouldShow) {
                        // The round check comes after the search match, so matches from other
                        // rounds are dropped.
                        if (ALL_PAIRINGS.get(i).roundNumber == roundNo) {
                            if (filteringDonePairings) {
                                if (!ALL_PAIRINGS.get(i).isDone){
                                    // The header entry, with a null player, comes before that
                                    // pairing's player entries.
                                    PAIRINGS.add(new SeatedPairingEntry(ALL_PAIRINGS.get(i)));
                                    for (BCPSeatedPairingPlayerModel player:ALL_PAIRINGS.get(i).players ) {
                                        PAIRINGS.add(new SeatedPairingEntry(player, ALL_PAIRINGS.get(i)));
                                    }
                                }
                            } else {
                                PAIRINGS.add(new SeatedPairingEntry(ALL_PAIRINGS.get(i)));
                                for (BCPSeatedPairingPlayerModel player:ALL_PAIRINGS.get(i).players ) {
                                    PAIRINGS.add(new SeatedPairingEntry(player, ALL_PAIRINGS.get(i)));
                                }
                            }
                        }
                    }
                }
            }
            caller.getAdapter().notifyDataSetChanged();
        } else {
            // Same round and done rules as above, without a search test.
            for (int i = 0; i < ALL_PAIRINGS.size(); i++) {
                if (ALL_PAIRINGS.get(i).roundNumber == roundNo) {
                    if (filteringDonePairings) {
                        if (!ALL_PAIRINGS.get(i).isDone){
                            PAIRINGS.add(new SeatedPairingEntry(ALL_PAIRINGS.get(i)));
                            for (BCPSeatedPairingPlayerModel player:ALL_PAIRINGS.get(i).players ) {
                                PAIRINGS.add(new SeatedPairingEntry(player, ALL_PAIRINGS.get(i)));
                            }
                        }
                    } else {
                        PAIRINGS.add(new SeatedPairingEntry(ALL_PAIRINGS.get(i)));
                        for (BCPSeatedPairingPlayerModel player:ALL_PAIRINGS.get(i).players ) {
                            PAIRINGS.add(new SeatedPairingEntry(player, ALL_PAIRINGS.get(i)));
                        }
                    }
                }
            }
            caller.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Moves one player to seat N within its pairing and renumbers every seat. Example: players [A,
     * B, C] and "Seat 1" for C: remove index 2 gives [A, B], insert at 0 gives [C, A, B], and the
     * seats become Seat 1 to Seat 3. The display is refreshed before the save is started.
     */
    public static void changeSeatNum (final Context context, SeatedPairingEntry refPairing, String newSeat, final BCPStringCallback callback){
        try {
            int newSeatNum = Integer.parseInt(newSeat.replace("Seat ", ""));

            int playerIndex = 0;
            int counter = 0;
            // Finds the moved player's current index by comparing playerId.
            for (BCPSeatedPairingPlayerModel plyr: refPairing.pairing.players) {
                if (plyr.playerId.equals(refPairing.player.playerId)){
                    playerIndex = counter;
                }
                counter++;
            }

            // Removing first means N is counted in the shortened list. Valid N runs from 1 to the
            // player count; any other value throws and is reported below.
            refPairing.pairing.players.remove(playerIndex);
            refPairing.pairing.players.add(newSeatNum - 1, refPairing.player);

            counter = 1;
            // Renumbering every player keeps seatName in step with list order.
            for (BCPSeatedPairingPlayerModel plyr: refPairing.pairing.players) {
                plyr.seatName = "Seat " + counter++;
            }

            filterPairings(filterString);

            caller.getAdapter().notifyDataSetChanged();

            // actually save this
            refPairing.pairing.savePlayers(context, callback);

        } catch (Exception e) {
            // Parse or index errors, and any other exception thrown here, reach the callback as a
            // null result plus the exception.
            callback.done(null, e);
        }
    }
}
