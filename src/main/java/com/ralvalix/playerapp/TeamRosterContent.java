/*
 * Holds one team's roster for the roster screen as static lists shared with the fragment and its
 * RecyclerView. loadPlayers loads the event, reloads the team by its Parse object id, copies its
 * players into PLAYERS and PLAYER_MAP, then refreshes the adapter. Call setCaller before loading,
 * because the callbacks use the RecyclerView without a null check; setFragment is only needed for
 * the progress dialog.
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
 * Content helper class for picking players
 * Helps get player info for screens
 */
public class TeamRosterContent {

    // Currnet tournament users list
    public static final List<Player> PLAYERS = new ArrayList<Player>();

    /**
     * Keyed by each player's position in the roster as text: the first player is "0", the second
     * "1".
     */
    public static final Map<String, Player> PLAYER_MAP = new HashMap<String, Player>();

    /**
     * Replaced by the freshly queried team, not the one passed to loadPlayers.
     */
    public static TeamPlayer teamPlayer;

    private static TeamRosterFragment frag;
    public static RecyclerView caller;
    public static FullEvent currentEvent;

    // Load players
    public static void loadPlayers(String eventId, final TeamPlayer player) {
        startLoadingDialog();

        // Cleared before the request, so the screen never shows a previous team's players next to
        // the new ones.
        clearPlayers();

        // Load event, then the team roster if applicable
        FullEvent.loadEventWithEventId(eventId, new BCPFullEventCallback<FullEvent>() {
            @Override
            public void done(FullEvent event, Exception e) {
                if (event != null) {
                    currentEvent = event;

                    if (player != null && player.parseSelf != null) {
                        // Reloaded by object id so the roster arrives with its included user and
                        // event data instead of being read from the passed object.
                        TeamPlayer.loadTeamPlayerForId(player.parseSelf.getObjectId(), new BCPArrayCallback<ArrayList>() {
                            @Override
                            public void done(ArrayList array, Exception e) {
                                hideLoadingDialog();

                                if (e == null) {
                                    if (array.size() > 0) {
                                        teamPlayer = (TeamPlayer) array.get(0);
                                        for (int i = 0; i < teamPlayer.players.size(); i++) {
                                            addPlayer(teamPlayer.players.get(i), i);
                                        }
                                    }

                                    // Runs even when no team came back, so the adapter shows the
                                    // cleared list.
                                    caller.getAdapter().notifyDataSetChanged();
                                }
                            }
                        });
                    } else {
                        // With no team object there is nothing to load, and the cleared lists stay
                        // empty.
                        hideLoadingDialog();
                    }
                } else {
                    hideLoadingDialog();
                    Toast.makeText(caller.getContext(), "An error occured while loading the roster.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    // Set current roster fragment
    public static void setFragment(TeamRosterFragment fragment) {
        frag = fragment;
    }

    // Start loading dialog
    public static void startLoadingDialog() {
        if (frag != null) {
            frag.progress = new ProgressDialog(frag.getActivity());
            frag.progress.setTitle("Loading");
            frag.progress.setMessage("Loading players...");
            // Not cancelable, so the user cannot dismiss it before the load callbacks hide it.
            frag.progress.setCancelable(false);
            frag.progress.show();
        }
    }

    // Hide loading dialog
    public static void hideLoadingDialog() {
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
    // ------------------------------ Players ------------------------------ //

    // Add player
    private static void addPlayer(Player player, int i) {
        PLAYERS.add(player);
        PLAYER_MAP.put(String.valueOf(i), player);
    }

    // Clear players
    private static void clearPlayers() {
        PLAYERS.clear();
        PLAYER_MAP.clear();
    }
}
