package com.ralvalix.playerapp;

import android.content.Context;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.GenericTypeIndicator;
import com.google.firebase.database.ValueEventListener;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A seated (board-game) pairing: one table with any number of players in seat order. Read from
 * the Firebase tree at BCPSeatedPairings/{eventId}/{round}/{pairingId}, where each pairing holds
 * tableNumber, isDone and players (a list of seats, see BCPSeatedPairingPlayerModel). The tree is
 * only read here; changes go through cloud functions, which update the tree.
 */
public class BCPSeatedPairingListModel {

    public String pairingId;
    public String eventId;
    public int roundNumber;
    public int tableNumber;
    public boolean isDone;
    public List<BCPSeatedPairingPlayerModel> players = new ArrayList<>();

    /* Firebase listeners for each event still active. */
    public static HashMap<String, ValueEventListener> listeners = new HashMap<>();

    public BCPSeatedPairingListModel(String anEventId, String roundKey, String key, HashMap<String, Object> snapMap) {
        eventId = anEventId;
        pairingId = key;
        roundNumber = Integer.parseInt(roundKey);
        tableNumber = (int) Support.getDoubleHashMap(snapMap, "tableNumber");
        isDone = snapMap.containsKey("isDone") && (boolean) snapMap.get("isDone");
        if (snapMap.get("players") instanceof List) {
            for (Object seat : (List) snapMap.get("players")) {
                if (seat instanceof HashMap) {
                    players.add(new BCPSeatedPairingPlayerModel((HashMap<String, Object>) seat));
                }
            }
        }
    }

    /**
     * Observes all seated pairings of an event. Each update delivers a new map from round key to
     * that round's pairings sorted by table number. A call drops the listeners of earlier calls,
     * for this event and any other, so only the event last asked for reaches its callback.
     */
    public static void observeForPairings(final String eventId, final BCPHashMapCallback<HashMap> callback) {
        for (Map.Entry<String, ValueEventListener> entry : listeners.entrySet()) {
            FirebaseDatabase.getInstance().getReference().child("BCPSeatedPairings").child(entry.getKey()).removeEventListener(entry.getValue());
        }
        listeners.clear();
        ValueEventListener listeningFor = FirebaseDatabase.getInstance().getReference().child("BCPSeatedPairings").child(eventId).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    HashMap<String, ArrayList<BCPSeatedPairingListModel>> rounds = new HashMap<>();
                    for (DataSnapshot roundSnap : dataSnapshot.getChildren()) {
                        ArrayList<BCPSeatedPairingListModel> pairings = new ArrayList<>();
                        for (DataSnapshot pairingSnap : roundSnap.getChildren()) {
                            GenericTypeIndicator<Map<String, Object>> t = new GenericTypeIndicator<Map<String, Object>>() {
                            };
                            HashMap<String, Object> pairingDict = (HashMap<String, Object>) pairingSnap.getValue(t);
                            pairings.add(new BCPSeatedPairingListModel(eventId, roundSnap.getKey(), pairingSnap.getKey(), pairingDict));
                        }
                        Collections.sort(pairings, new Comparator<BCPSeatedPairingListModel>() {
                            public int compare(BCPSeatedPairingListModel p1, BCPSeatedPairingListModel p2) {
                                return Integer.compare(p1.tableNumber, p2.tableNumber);
                            }
                        });
                        rounds.put(roundSnap.getKey(), pairings);
                    }
                    callback.done(rounds, null);
                } catch (Exception e) {
                    callback.done(null, e);
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        listeners.put(eventId, listeningFor);
    }

    /**
     * Saves the seats of this pairing in their current order.
     */
    public void savePlayers(Context context, final BCPStringCallback callback) {
        ArrayList<HashMap<String, Object>> seats = new ArrayList<>();
        for (BCPSeatedPairingPlayerModel player : players) {
            seats.add(player.toMap());
        }
        HashMap<String, Object> params = pairingParams();
        params.put("players", seats);
        ParseCloud.callFunctionInBackground("saveSeatedPairing", params, new FunctionCallback<String>() {
            public void done(String response, ParseException e) {
                callback.done(response, e);
            }
        });
    }

    /**
     * Moves a player from this pairing to the last seat of the target pairing, renumbers the seats
     * of both, and saves both.
     */
    public void movePlayerId(final Context context, String playerId, final BCPSeatedPairingListModel target, final BCPStringCallback<String> callback) {
        BCPSeatedPairingPlayerModel moving = null;
        for (BCPSeatedPairingPlayerModel player : players) {
            if (player.playerId.equals(playerId)) {
                moving = player;
            }
        }
        if (moving == null || target == this) {
            callback.done(null, new Exception("Player not found at this table."));
            return;
        }
        players.remove(moving);
        target.players.add(moving);
        renumberSeats();
        target.renumberSeats();
        savePlayers(context, new BCPStringCallback<String>() {
            @Override
            public void done(String s, Exception e) {
                if (e == null) {
                    target.savePlayers(context, callback);
                } else {
                    callback.done(s, e);
                }
            }
        });
    }

    /**
     * Sends the game results of this pairing: params holds players (playerId, gamePoints,
     * gameResult, catanVPPercentage) and metrics.
     */
    public void saveGameResults(Context context, HashMap<String, Object> params, final BCPStringCallback callback) {
        HashMap<String, Object> request = pairingParams();
        request.put("gameData", params);
        ParseCloud.callFunctionInBackground("saveSeatedGameResults", request, new FunctionCallback<String>() {
            public void done(String response, ParseException e) {
                callback.done(response, e);
            }
        });
    }

    private void renumberSeats() {
        int seat = 1;
        for (BCPSeatedPairingPlayerModel player : players) {
            player.seatName = "Seat " + seat++;
        }
    }

    private HashMap<String, Object> pairingParams() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("eventId", eventId);
        params.put("round", roundNumber);
        params.put("pairingId", pairingId);
        return params;
    }
}
