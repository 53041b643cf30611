/*
 * Keeps static scoring state for one seated pairing: the player list, two flags that gate scoring,
 * the pairing model and the RecyclerView to refresh. setCaller must run before loadPlayers, which
 * copies the model's players into PLAYERS and notifies that view's adapter. saveScores builds a
 * players-and-metrics map from the model and passes it to the model's saveGameResults.
 */
package com.ralvalix.playerapp;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Holds the players of the seated pairing being scored and sends their results.
 */
public class SeatedPairingScoringContent {

    /**
     * The list adapter shares this list; every loadPlayers call clears and refills it.
     */
    public static final List<BCPSeatedPairingPlayerModel> PLAYERS = new ArrayList<>();

    public static boolean pinlessScoring = false;
    public static boolean scoringEnabled = false;
    private static RecyclerView caller;
    public static BCPSeatedPairingListModel model;

    public SeatedPairingScoringContent() {

    }

    public static void loadPlayers(BCPSeatedPairingListModel toScore) {
        model=toScore;

        PLAYERS.clear();

        for ( BCPSeatedPairingPlayerModel p  : model.players){
            PLAYERS.add(p);
            p.loadPlayer();
        }

        // Throws if setCaller has not been called yet or if the view has no adapter.
        caller.getAdapter().notifyDataSetChanged();
    }

    public static void setCaller(RecyclerView list) {
        caller = list;
    }

    public static void saveScores(Context context, BCPStringCallback stringCallback){

        ArrayList<HashMap<String,Object>> players = new ArrayList<HashMap<String,Object>>();

        int totalGamePoints = 0;
        // This sum is the denominator below; if it is zero, every share becomes 0.0/0.0, which is
        // NaN.
        for (BCPSeatedPairingPlayerModel player : model.players) totalGamePoints+=player.gamePoints;

        for (BCPSeatedPairingPlayerModel p : model.players){

            for (BCPSeatedPairingPlayerModel pp : SeatedPairingScoringContent.PLAYERS){
                // Copies the result entered on the PLAYERS entry with the same playerId onto the
                // model's player before it is sent.
                if (p.playerId == pp.playerId) p.gameResult = pp.gameResult;
            }

            HashMap<String,Object> playerMap = new HashMap<String,Object>();
            playerMap.put("playerId",p.playerId);
            playerMap.put("gamePoints",p.gamePoints);
            playerMap.put("gameResult",p.gameResult);
            // Each player's share of all points, for example 6 of a 15-point total gives 0.4.
            playerMap.put("catanVPPercentage",new Double(p.gamePoints)/new Double(totalGamePoints));

            players.add(playerMap);
        }

        HashMap<String,Object> params = new HashMap<String,Object>();
        params.put("players",players);

        ArrayList<String> metrics = new ArrayList<String>();
        metrics.add("gameResult");
        metrics.add("gamePoints");
        metrics.add("catanVPPercentage");

        params.put("metrics",metrics);

        model.saveGameResults(context, params, stringCallback);
    }

}
