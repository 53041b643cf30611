/*
 * Holds the standings list for the placings screen as static shared state, loads it for one event
 * and rebuilds it whenever placing data arrives. loadFirebasePlacings loads the event, then
 * subscribes to either team placings or individual placings. Each delivery is sorted and written
 * into ALL_PLACINGS, with bracket headers where pods apply. It is then copied through
 * filterPlacings into PLACINGS, the list the fragment's adapter displays. setCaller and
 * setFragment must run before a load, since the dialog helpers use the fragment and filtering
 * notifies the caller's adapter; clearData empties both lists and drops the subscriptions.
 */
package com.ralvalix.playerapp;

import android.app.ProgressDialog;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PlacingsContent {

    /**
     * RecyclerView whose adapter is notified after every filter pass; it must be set before
     * filterPlacings runs or the error toast is shown.
     */
    public static RecyclerView caller;
    /**
     * Fragment that owns the loading dialog; while it is null both dialog helpers do nothing.
     */
    private static PlacingsFragment frag;
    /**
     * Event from the most recent successful load; its teamEvent, podRound and currentRound values
     * decide how each delivery is sorted and grouped.
     */
    public static FullEvent currentEvent;
    /**
     * Filtered copy of ALL_PLACINGS, handed to the adapter by reference, so it is always cleared
     * and refilled in place rather than replaced.
     */
    public static final List<PlacingEntry> PLACINGS = new ArrayList<PlacingEntry>();
    /**
     * Last filter text, reapplied after every delivery so fresh data keeps the current search;
     * each new load resets it to empty.
     */
    public static String filterString;
    /**
     * When true, individual placings sort by overallPlacing and are listed flat with no bracket
     * headers.
     */
    public static boolean viewingOverall = false;
    public static boolean viewingPods = false;
    /**
     * Team placings are observed only when this is true and the event is a team event; otherwise
     * the individual subscription runs.
     */
    public static boolean viewingTeams = true;

    /**
     * Complete sorted list for the current event, including any header entries and the
     * placeholder; filterPlacings reads from it and never changes it.
     */
    public static final List<PlacingEntry> ALL_PLACINGS = new ArrayList<PlacingEntry>();

    /**
     * Clears the filter and any existing subscriptions before loading, so listeners from an
     * earlier event stop feeding these lists. The dialog is hidden as soon as the event itself
     * loads, before any placings arrive. If the event fails to load, only a toast is shown and the
     * lists keep their previous contents.
     */
    public static void loadFirebasePlacings(final String eventId) {
        filterString = "";
        startLoadingDialog();
        Placing.unobserveAllPlacings();
        FullEvent.loadEventWithEventId(eventId, new BCPFullEventCallback<FullEvent>() {
            @Override
            public void done(FullEvent loadedEvent, Exception error) {
                hideLoadingDialog();
                if(loadedEvent != null) {
                    currentEvent = loadedEvent;
                    // Runs alongside the placing subscription and only sets userIsPlayer from
                    // whether any player record came back for this event; nothing below waits for
                    // it.
                    Player.loadPlayerForEventIdAndUser(eventId, new BCPArrayCallback<ArrayList>() {
                        @Override
                        public void done(ArrayList array, Exception error) {
                            if(error == null){
                                currentEvent.userIsPlayer = array.size() > 0;
                            }
                        }
                    });
                    if(currentEvent.teamEvent && viewingTeams){
                        Placing.observeTeamPlacingsWithEventId(eventId, new BCPArrayCallback<ArrayList>() {
                            @Override
                            public void done(ArrayList array, Exception error) {
                                if(error == null){
                                    // Ascending by team placing, so placings 3, 1, 2 come out as
                                    // 1, 2, 3.
                                    Collections.sort(array, new Comparator<Placing>() {
                                        @Override
                                        public int compare(Placing placing, Placing placing1) {
                                            int returnVal = 0;
                                            if(placing.placing > placing1.placing){
                                                returnVal =  1;
                                            }else if(placing.placing < placing1.placing){
                                                returnVal =  -1;
                                            }else if(placing.placing  == placing1.placing){
                                                returnVal =  0;
                                            }
                                            return returnVal;
                                        }
                                    });
                                    // Both lists are cleared on every delivery, so a repeated
                                    // callback replaces the list instead of appending to it.
                                    clearAllPlacings();
                                    clearTempPlacings();
                                    if(array.size() > 0) {
                                        for (int i = 0; i < array.size(); i++) {
                                            Placing placing = (Placing)array.get(i);
                                            addAllPlacing(new PlacingEntry(placing));
                                        }
                                    }
                                    // Empty placeholder entry when there are no placings
                                    if(ALL_PLACINGS.size() == 0){
                                        addAllPlacing(new PlacingEntry(new Placing(null, 0, 1, 1, 1, 1, null, 0.0, 0, false, 0, 0)));
                                    }
                                    filterPlacings(filterString);
                                }
                            }
                        });
                    }else{
                        Placing.observeForPlacingsWithEventId(eventId, new BCPArrayCallback<ArrayList>() {
                            @Override
                            public void done(ArrayList array, Exception error) {
                                if(error == null){
                                    // Overall view sorts by overallPlacing, every other view by
                                    // placing; both orders are ascending.
                                    if(viewingOverall) {
                                        Collections.sort(array, new Comparator<Placing>() {
                                            @Override
                                            public int compare(Placing placing, Placing placing1) {
                                                int returnVal = 0;
                                                if(placing.overallPlacing > placing1.overallPlacing){
                                                    returnVal =  1;
                                                }else if(placing.overallPlacing < placing1.overallPlacing){
                                                    returnVal =  -1;
                                                }else if(placing.overallPlacing  == placing1.overallPlacing){
                                                    returnVal =  0;
                                                }
                                                return returnVal;
                                            }
                                        });
                                    }else {
                                        Collections.sort(array, new Comparator<Placing>() {
                                            @Override
                                            public int compare(Placing placing, Placing placing1) {
                                                int returnVal = 0;
                                                if(placing.placing > placing1.placing){
                                                    returnVal =  1;
                                                }else if(placing.placing < placing1.placing){
                                                    returnVal =  -1;
                                                }else if(placing.placing  == placing1.placing){
                                                    returnVal =  0;
                                                }
                                                return returnVal;
                                            }
                                        });

                                    }
                                    clearAllPlacings();
                                    clearTempPlacings();
                                    if(array.size() > 0) {
                                        // A flat list is built when the event has no pod round,
                                        // when the pod round is still ahead of the current round,
                                        // or in overall view; for example podRound 4 with
                                        // currentRound 3 gives a flat list.
                                        if(currentEvent.podRound == 0 || currentEvent.podRound > currentEvent.currentRound || viewingOverall){
                                            for (int i = 0; i < array.size(); i++) {
                                                Placing placing = (Placing) array.get(i);
                                                addAllPlacing(new PlacingEntry(placing));
                                            }
                                        }else{
                                            // Group placings under bracket headers
                                            int podsIndex = 0;
                                            // Flag that lets the "No Bracket" header go in only
                                            // once, before the first placing whose podNum is zero
                                            // or below.
                                            int noBracketAdded = 0;
                                            for (int i = 0; i < array.size(); i++) {
                                                Placing placing = (Placing)array.get(i);
                                                // podsIndex rises by one per header rather than
                                                // jumping to podNum, so header labels count the
                                                // headers seen. Tracing podNums 1, 1, 2, 0: the
                                                // first adds "Top Cut", the second adds nothing, the
                                                // third adds "Bracket 2" and the fourth adds "No
                                                // Bracket" before its entry.
                                                if(placing.podNum > podsIndex){
                                                    podsIndex++;
                                                    if(podsIndex == 1){
                                                        addAllPlacing(new PlacingEntry("Top Cut"));
                                                    }else{
                                                        String fTitle = "Bracket ";
                                                        fTitle += podsIndex;
                                                        addAllPlacing(new PlacingEntry(fTitle));
                                                    }
                                                }else if(placing.podNum <= 0.0 && noBracketAdded == 0){
                                                    addAllPlacing(new PlacingEntry("No Bracket"));
                                                    noBracketAdded = 1;
                                                }
                                                addAllPlacing(new PlacingEntry(placing));
                                            }
                                        }
                                    }
                                    // Empty placeholder entry when there are no placings
                                    if(ALL_PLACINGS.size() == 0){
                                        addAllPlacing(new PlacingEntry(new Placing(null, 0, 1, 1, 1, 1, null, 0.0, 0, false, 0, 0)));
                                    }
                                    filterPlacings(filterString);
                                }
                            }
                        });
                    }
                } else {
                    Toast.makeText(caller.getContext(), "An error occured while loading placings.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public static void setFragment(PlacingsFragment fragment){
        frag = fragment;
    }

    /**
     * Creates a new dialog on each call and stores it on the fragment so hideLoadingDialog can
     * find it; the dialog is built on the fragment's activity.
     */
    public static void startLoadingDialog(){
        if(frag != null){
            frag.progress = new ProgressDialog(frag.getActivity());
            frag.progress.setTitle("Loading");
            frag.progress.setMessage("Loading placings...");
            frag.progress.show();
        }
    }

    public static void hideLoadingDialog() {
        // Each link is checked, so a call before any dialog exists or after it was dismissed does
        // nothing.
        if(frag != null && frag.progress != null && frag.progress.isShowing()){
            frag.progress.dismiss();
        }
    }

    public static void setCaller(RecyclerView inputCaller){
        caller = inputCaller;
    }

    private static void addAllPlacing(PlacingEntry item) {
        ALL_PLACINGS.add(item);
    }

    private static void addTempPlacing(PlacingEntry item) {
        PLACINGS.add(item);
    }

    private static void clearAllPlacings() {
        ALL_PLACINGS.clear();
    }

    private static void clearTempPlacings() {
        PLACINGS.clear();
    }

    /**
     * Rebuilds PLACINGS from ALL_PLACINGS. A null or empty filter copies every entry, headers
     * included. Otherwise only entries that have a placing whose player name contains the filter,
     * ignoring case, are kept, so entries with no placing drop out; filter "ANN" keeps "Joanne".
     */
    public static void filterPlacings(String filter){
        filterString = filter;
        clearTempPlacings();
        if(filter == null || filter.isEmpty()) {
            for (int i = 0; i < ALL_PLACINGS.size(); i++) {
                addTempPlacing(ALL_PLACINGS.get(i));
            }
        }else{
            for (int i = 0; i < ALL_PLACINGS.size(); i++) {
                if(ALL_PLACINGS.get(i) != null && ALL_PLACINGS.get(i).placing != null) {
                    if (ALL_PLACINGS.get(i) != null && ALL_PLACINGS.get(i).placing.player != null && ALL_PLACINGS.get(i).placing.player.name != null && ALL_PLACINGS.get(i).placing.player.name.toLowerCase().contains(filter.toLowerCase())) {
                        addTempPlacing(ALL_PLACINGS.get(i));
                    }
                }
            }
        }
        // Needs caller to be set with an adapter attached, which the fragment does before any
        // delivery is shown.
        caller.getAdapter().notifyDataSetChanged();
    }

    /**
     * Called when the fragment's view is destroyed; stopping the subscriptions keeps later
     * callbacks from refilling lists for a view that is gone.
     */
    public static void clearData(){
        PLACINGS.clear();
        ALL_PLACINGS.clear();
        Placing.unobserveAllPlacings();
    }
}
