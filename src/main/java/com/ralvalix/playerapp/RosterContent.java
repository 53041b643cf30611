/*
 * Keeps one static roster list that a RecyclerView adapter reads directly, and fills it from event
 * data fetched through nested asynchronous callbacks. The fragment must register itself with
 * setFragment and its RecyclerView with setCaller before a load finishes, because the callbacks
 * use caller to refresh the adapter and show the error toast, and frag to show and hide the
 * progress dialog. Each load clears the list and fetches the event. It then fetches either teams
 * with their nested players or plain players, and finally looks up whether the current user is a
 * player in the event, writing userIsPlayer. Every field is static, so each load replaces the rows
 * of the previous one.
 */
package com.ralvalix.playerapp;

import android.app.ProgressDialog;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Holds the roster entries shown by {@link RosterFragment} and loads them for an event.
 */
public class RosterContent {


    /**
     * The roster entries (teams and players) currently displayed.
     */
    public static final List<RosterEntry> DISPLAYED_PLAYERS = new ArrayList<>();

    /**
     * Set from the fetched event before its roster is requested; the user-lookup callbacks later
     * write userIsPlayer onto this same object.
     */
    public static FullEvent currentEvent;

    /**
     * Its adapter is refreshed after each fetch and its context shows the error toast, so it must
     * be set before any callback runs or those calls hit a null reference.
     */
    public static RecyclerView caller;

    /**
     * Owner of the progress dialog; while null, starting and hiding the dialog do nothing.
     */
    private static RosterFragment frag;

    /**
     * Empties the shared list and shows the blocking dialog, then loads the event. Team events
     * list each team followed by its players; other events list plain players. If the event comes
     * back null, the roster is left empty, the dialog is hidden and the error is shown.
     */
    public static void loadPlayers(final String eventId){
        startLoadingDialog();
        clearPlayers();

        // The teamEvent flag on the fetched event picks the branch: team rows with nested players,
        // or a flat player list.
        FullEvent.loadEventWithEventId(eventId, new BCPFullEventCallback<FullEvent>() {
            @Override
            public void done(FullEvent event, Exception e) {

                if (event != null){
                    currentEvent = event;

                    if (currentEvent.teamEvent){
                        FullEvent.loadTeamPlayers(eventId, new BCPArrayCallback<ArrayList>() {
                            @Override
                            public void done(ArrayList results, Exception e) {
                                hideLoadingDialog();
                                if (e == null){
                                    // Rebuilt from empty, so a load still pending when the view was
                                    // recreated cannot add its rows twice.
                                    clearPlayers();
                                    // Teams are ordered by name, and a team with a null name goes
                                    // ahead of named ones, e.g. [null, "Bravo", "Alpha"] becomes
                                    // [null, "Alpha", "Bravo"].
                                    Collections.sort(results, new Comparator<TeamPlayer>() {
                                        @Override
                                        public int compare(TeamPlayer team1, TeamPlayer team2) {
                                            if (team1.name == null){
                                                return -1;
                                            }
                                            if (team2.name == null){
                                                return 1;
                                            }
                                            return team1.name.compareTo(team2.name);
                                        }
                                    });
                                    // Flattens teams into the single list: each team row is
                                    // followed by its own player rows, e.g. team A with players A1
                                    // and A2 gives A, A1, A2 before team B.
                                    for (int i = 0; i < results.size(); i++) {
                                        addTeamPlayer((TeamPlayer) results.get(i));
                                        for (int j = 0; j < ((TeamPlayer) results.get(i)).players.size(); j++) {
                                            addPlayer(((TeamPlayer) results.get(i)).players.get(j));
                                        }
                                    }
                                }

                                // The user lookup runs even when the team fetch failed, so
                                // userIsPlayer can still be set; the dialog is already hidden by
                                // this point.
                                Player.loadPlayerForEventIdAndUser(eventId, new BCPArrayCallback<ArrayList>() {
                                    @Override
                                    public void done(ArrayList playerResults, Exception e) {
                                        hideLoadingDialog();

                                        if (e == null) {
                                            // Any matching record counts as being a player; on
                                            // error the earlier value is kept.
                                            currentEvent.userIsPlayer = playerResults.size() > 0;
                                        }

                                        caller.getAdapter().notifyDataSetChanged();
                                    }
                                });

                                // Refreshes as soon as the rows are built, so the roster appears
                                // without waiting for the user lookup, which refreshes again when
                                // it returns.
                                caller.getAdapter().notifyDataSetChanged();
                            }
                        });
                    } else {
                        FullEvent.loadPlayers(eventId, new BCPArrayCallback<ArrayList>() {
                            @Override
                            public void done(ArrayList results, Exception e) {

                                clearPlayers();
                                // A failed fetch or an empty result leaves the list empty, which
                                // brings in the placeholder below.
                                if (e == null && results.size() > 0) {
                                    for (int i = 0; i < results.size(); i++) {
                                        addPlayer((Player) results.get(i));
                                    }
                                }

                                //Add a blank placeholder player when none were loaded
                                if (DISPLAYED_PLAYERS.size() == 0){
                                    // The placeholder is built from nulls, zeros, false flags and
                                    // two empty strings, so the adapter still has one row to show
                                    // when nothing loaded.
                                    addPlayer(new Player(null, null, null, null, null, null, false, null, null, 0, 0, 0, 0, 0, 0, false, null, "", "", null, null, null, null));
                                }

                                Player.loadPlayerForEventIdAndUser(eventId, new BCPArrayCallback<ArrayList>() {
                                    @Override
                                    public void done(ArrayList playerResults, Exception e) {

                                        // Unlike the team branch, the dialog stays up until the
                                        // user lookup returns.
                                        hideLoadingDialog();

                                        if (e == null) {
                                            currentEvent.userIsPlayer = playerResults.size() > 0;
                                        }

                                        caller.getAdapter().notifyDataSetChanged();
                                    }
                                });

                                caller.getAdapter().notifyDataSetChanged();
                            }
                        });
                    }
                } else {
                    hideLoadingDialog();
                    Toast.makeText(caller.getContext(), "An error occured while loading the roster.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public static void setFragment(RosterFragment rostFrag){
        frag = rostFrag;
    }

    /**
     * Creates a new non-cancelable dialog on each call and stores it on the fragment, replacing
     * any earlier reference.
     */
    public static void startLoadingDialog(){
        if (frag != null){
            frag.progress = new ProgressDialog(frag.getActivity());
            frag.progress.setTitle("Loading");
            frag.progress.setMessage("Loading players...");
            frag.progress.setCancelable(false);
            frag.progress.show();
        }
    }

    /**
     * The isShowing check means the two hide calls made per team load dismiss the dialog only
     * once.
     */
    public static void hideLoadingDialog(){
        if (frag != null && frag.progress != null) {
            if (frag.progress.isShowing()) {
                frag.progress.dismiss();
            }
        }
    }

    public static void setCaller(RecyclerView view){
        caller = view;
    }

    /**
     * Wrapping in RosterEntry lets the one list hold both player rows and team rows.
     */
    private static void addPlayer(Player item) {
        DISPLAYED_PLAYERS.add(new RosterEntry(item));
    }

    private static void addTeamPlayer(TeamPlayer item) {
        DISPLAYED_PLAYERS.add(new RosterEntry(item));
    }

    /**
     * Called at the start of each load, when its rows arrive and when the fragment's view is destroyed.
     */
    public static void clearPlayers(){
        DISPLAYED_PLAYERS.clear();
    }

}
