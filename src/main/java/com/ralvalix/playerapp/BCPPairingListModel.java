package com.ralvalix.playerapp;

import android.content.Context;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.GenericTypeIndicator;
import com.google.firebase.database.ValueEventListener;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pairing class.
 */
public class BCPPairingListModel implements Comparable<BCPPairingListModel>{

    /* The pairing's ID. */
    public String pairingId;
    /* The player 1's first and last names. */
    public String player1FirstName, player1LastName;
    /* The player 2's first and last names. */
    public String player2FirstName, player2LastName;

    public String player1SearchString, player2SearchString;
    /* The player 1's result string. */
    public String player1ResultString;
    /* The player 2's result string. */
    public String player2ResultString;
    /* The player 1's result number. */
    public int player1Result;
    /* The player 2's result number. */
    public int player2Result;
    /* The list URL for player 1. */
    public String player1ListUrl;
    /* The list URL for player 2. */
    public String player2ListUrl;
    /* Player 1's ID. */
    public String player1Id;
    /* Player 2's ID. */
    public String player2Id;
    /* The pairing's table number. */
    public int tableNumber;
    /* The pairing's round number. */
    public int roundNumber;
    /* Whether it's a team pairing or not. */
    public boolean teamPairing;
    /**
     * 0 when the snapshot has no podNum.
     */
    public int podNum;
    /**
     * Empty string, not null, when the snapshot has no teamPairingId.
     */
    public String teamPairingId;
    /**
     * Empty when absent. getWebToken sends it and builds the pairing page URL from it.
     */
    public String objectId;
    /**
     * Stays false if isDone is missing or not a boolean, because the cast then throws inside the
     * constructor's try.
     */
    public boolean isDone;

    /* Firebase listeners for each event still active. */
    public static HashMap<String, ValueEventListener> listeners = new HashMap<>();
    public static HashMap<String, ValueEventListener> teamListeners = new HashMap<>();

    /** Init
     * @param key The key of this pairing.
     * @param snapMap The snapshot from Firebase DB on the pairing reference.
     * @param isTeam Whether this pairing is from a team pairing or not.
     * */
    public BCPPairingListModel(String key, HashMap snapMap, boolean isTeam) {
        // teamPairing is set even for a null map. All other fields then keep their defaults,
        // including a null pairingId.
        teamPairing = isTeam;
        if (snapMap != null) {
            // One try wraps every read. The first failing field stops the rest, which keep their
            // defaults, while fields already read keep their values.
            try {
                player1FirstName = Support.getStringHashMap(snapMap, "player1FirstName");
                player2FirstName = Support.getStringHashMap(snapMap, "player2FirstName");
                player1LastName = Support.getStringHashMap(snapMap, "player1LastName");
                player2LastName = Support.getStringHashMap(snapMap, "player2LastName");
                player1SearchString = Support.getStringHashMap(snapMap, "player1SearchString");
                player2SearchString = Support.getStringHashMap(snapMap, "player2SearchString");
                player1ResultString = Support.getStringHashMap(snapMap, "player1ResultString");
                player2ResultString = Support.getStringHashMap(snapMap, "player2ResultString");
                // Numbers come out as doubles, and intValue truncates toward zero, so 2.9 becomes
                // 2.
                if (snapMap.containsKey("player1Result"))
                    player1Result = new Double(Support.getDoubleHashMap(snapMap, "player1Result")).intValue();
                else player1Result = 0;
                if (snapMap.containsKey("player2Result"))
                    player2Result = new Double(Support.getDoubleHashMap(snapMap, "player2Result")).intValue();
                else player2Result = 0;
                player1ListUrl = Support.getStringHashMap(snapMap, "player1ListUrl");
                player2ListUrl = Support.getStringHashMap(snapMap, "player2ListUrl");
                player1Id = Support.getStringHashMap(snapMap, "player1Id");
                player2Id = Support.getStringHashMap(snapMap, "player2Id");
                // Unlike the optional numbers, tableNumber and roundNumber are read without a
                // containsKey check.
                tableNumber = new Double(Support.getDoubleHashMap(snapMap, "tableNumber")).intValue();
                roundNumber = new Double(Support.getDoubleHashMap(snapMap, "roundNumber")).intValue();
                if (snapMap.containsKey("podNum"))
                    podNum = new Double(Support.getDoubleHashMap(snapMap, "podNum")).intValue();
                else podNum = 0;
                if (snapMap.containsKey("teamPairingId"))
                    teamPairingId = Support.getStringHashMap(snapMap, "teamPairingId");
                else teamPairingId = "";
                if (snapMap.containsKey("objectId"))
                    objectId = Support.getStringHashMap(snapMap, "objectId");
                else objectId = "";
                isDone = (boolean)snapMap.get("isDone");
            } catch (Exception e) {
            }
            // Set after the try, so the key is kept even when parsing stops partway.
            pairingId = key;
        }
    }

    /**
     * The Comparator to sort pairings.
     * Compares first by round number, then by table number, then puts team pairings first.
     * @param other The other Pairing object to compare this one to.
     * @return The sort order.
     */
    @Override
    public int compareTo(BCPPairingListModel other) {
        // Use the compareTo method of a pre-built Java class that implements the
        // Comparable interface.
        if (roundNumber == other.roundNumber) {
            if (tableNumber == other.tableNumber) {
                if (teamPairing == other.teamPairing) {
                    return 0;
                } else {
                    if (teamPairing) {
                        return -1;
                    } else {
                        return 1;
                    }
                }
            } else {
                // Comparing boxed Integers cannot overflow, unlike subtracting the two numbers.
                return (new Integer(tableNumber)).compareTo(other.tableNumber);
            }
        } else {
            return (new Integer(roundNumber)).compareTo(other.roundNumber);
        }
    }

    /** Observe changes in all pairings associated with an event ID. This will return an
     * ArrayList of Pairing objects with all pairings in this event.
     * */
    public static void observeForPairingsWithEventId(String eventId, final BCPArrayCallback callback) {
        // The listener fires once with the current data and again on every change under
        // BCPPairings/eventId. Each call rebuilds and re-sorts the whole list.
        ValueEventListener listeningFor = FirebaseDatabase.getInstance().getReference().child("BCPPairings").child(eventId).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    ArrayList<BCPPairingListModel> newPairings = new ArrayList<>();
                    // Each child is one pairing, and its key becomes pairingId.
                    for (DataSnapshot eachSnap : dataSnapshot.getChildren()) {
                        GenericTypeIndicator<Map<String, Object>> t = new GenericTypeIndicator<Map<String, Object>>() {
                        };
                        // If a child is not a map, getValue throws and the whole update reaches
                        // the callback as an error.
                        HashMap<String, Object> thisPairingDict = (HashMap<String, Object>) eachSnap.getValue(t);
                        BCPPairingListModel newPairing = new BCPPairingListModel(eachSnap.getKey(), thisPairingDict, false);
                        newPairings.add(newPairing);
                    }
                    // Sorted by table number only, not by compareTo, so round and team flag play
                    // no part in this order.
                    Collections.sort(newPairings, new Comparator<BCPPairingListModel>() {
                        public int compare(BCPPairingListModel p1, BCPPairingListModel p2) {
                            return (p1.tableNumber > p2.tableNumber) ? 1 : (p1.tableNumber < p2.tableNumber) ? -1 : 0;
                        }
                    });
                    // Runs for every change for as long as the listener stays registered.
                    callback.done(newPairings, null);
                } catch (Exception e) {
                    callback.done(null, e);
                }
            }
            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // Keyed by event ID alone. The unobserve methods need this entry to detach the listener.
        listeners.put(eventId, listeningFor);
    }

    /**
     * Does nothing for an event that has no stored listener.
     */
    public static void unobservePairingsWithEventId(String eventId) {
        if (listeners.containsKey(eventId)) {
            // The listener is detached from the same BCPPairings path it was added to.
            FirebaseDatabase.getInstance().getReference().child("BCPPairings").child(eventId).removeEventListener(listeners.get(eventId));
            listeners.remove(eventId);
        }
    }

    /**
     * Detaches every stored listener from its BCPPairings path and empties the map.
     */
    public static void unobserveAllPairings() {
        // Entries are removed through the iterator, so the map can shrink while it is walked
        // without a ConcurrentModificationException.
        Iterator<Map.Entry<String, ValueEventListener>> iterator = listeners.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, ValueEventListener> entry = iterator.next();
            FirebaseDatabase.getInstance().getReference().child("BCPPairings").child(entry.getKey()).removeEventListener(entry.getValue());
            iterator.remove();
        }
    }

    /** @return The full name of player 1 if there is a player 1; "Player not found." otherwise. */
    public String getPlayer1FullName() {
        // Presence is judged by player ID alone. A missing first or last name prints as "null".
        if (player1Id != null) {
            return player1FirstName + " " + player1LastName;
        }
        return "Player not found.";
    }

    /** @return The full name of player 2 if there is a player 2; "Player not found." otherwise. */
    public String getPlayer2FullName() {
        if (player2Id != null) {
            return player2FirstName + " " + player2LastName;
        }
        return "Player not found.";
    }

    /** Observe changes in all team pairings associated with an event ID. This will return an
     * ArrayList of Pairing objects with all team pairings in this event.
     * */
    public static void observeForTeamPairingsWithEventId(String eventId, final BCPArrayCallback callback) {
        // Same as the individual observer, but it watches BCPTeamPairings and builds every pairing
        // with teamPairing set to true.
        ValueEventListener listeningFor = FirebaseDatabase.getInstance().getReference().child("BCPTeamPairings").child(eventId).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    ArrayList<BCPPairingListModel> newPairings = new ArrayList<>();
                    for (DataSnapshot eachSnap : dataSnapshot.getChildren()) {
                        GenericTypeIndicator<Map<String, Object>> t = new GenericTypeIndicator<Map<String, Object>>() {
                        };
                        HashMap<String, Object> thisPairingDict = (HashMap<String, Object>) eachSnap.getValue(t);
                        BCPPairingListModel newPairing = new BCPPairingListModel(eachSnap.getKey(), thisPairingDict, true);
                        newPairings.add(newPairing);
                    }
                    Collections.sort(newPairings, new Comparator<BCPPairingListModel>() {
                        public int compare(BCPPairingListModel p1, BCPPairingListModel p2) {
                            return (p1.tableNumber > p2.tableNumber) ? 1 : (p1.tableNumber < p2.tableNumber) ? -1 : 0;
                        }
                    });
                    callback.done(newPairings, null);
                } catch (Exception e) {
                    callback.done(null, e);
                }
            }
            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // Kept apart from the individual listeners, so both can be stored for one event ID.
        teamListeners.put(eventId, listeningFor);
    }

    /**
     * Detaches every stored team listener from its BCPTeamPairings path and empties teamListeners.
     */
    public static void unobserveAllTeamPairings() {
        Iterator<Map.Entry<String, ValueEventListener>> iterator = teamListeners.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, ValueEventListener> entry = iterator.next();
            FirebaseDatabase.getInstance().getReference().child("BCPTeamPairings").child(entry.getKey()).removeEventListener(entry.getValue());
            iterator.remove();
        }
    }

    /**
     * Requests a web token for this pairing and passes an embeddable pairing page URL to the
     * callback. Needs a current user with a parseSelf.
     */
    public void getWebToken(Context context, boolean useGSD, final boolean isTeamPairing, final BCPStringCallback<String> callback) {
        JSONObject jsonParams = new JSONObject();
        try {
            // Team pairings send the ID as teamPairingId and others as pairingId. Either way the
            // value is objectId.
            if (isTeamPairing) {
                jsonParams.put("teamPairingId", objectId);
            } else {
                jsonParams.put("pairingId", objectId);
            }
            jsonParams.put("isTO", false);
            jsonParams.put("userId", User.getCurrentUser().parseSelf.getObjectId());
            jsonParams.put("useGSD", useGSD);
        } catch (JSONException e) {
        }
        StringEntity entity = null;
        try {
            entity = new StringEntity(jsonParams.toString());
            entity.setContentType(new BasicHeader("Content-Type", "application/json"));
            // devVersion picks the token endpoint here and the matching site host in onSuccess.
            String url = (PlayerApplication.devVersion) ? "https://eventapi.tourney.example/dev/generate-web-token" : "https://eventapi.tourney.example/prod/generate-web-token";
            AsyncHttpClient client = new AsyncHttpClient();
            client.addHeader("x-api-key", PlayerApplication.apiKey);
            // The timeout is in milliseconds, so 100000 is 100 seconds.
            client.setTimeout(100000);
            client.post(context, url, entity, "application/json",
                    new AsyncHttpResponseHandler() {
                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onRetry(int retryNo) {
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            // The token arrives wrapped in quotes; strip them.
                            String result = new String(responseBody);
                            if (PlayerApplication.devVersion) {
                                // A 5-character body made of a quote, abc and a quote yields
                                // jwt=abc. A body shorter than two characters makes substring
                                // throw.
                                callback.done("https://dev.tourney.example/game/pairing/" + objectId + "?embed=true&jwt=" + result.substring(1, result.length() - 1), null);
                            } else {
                                callback.done("https://tourney.example/game/pairing/" + objectId + "?embed=true&jwt=" + result.substring(1, result.length() - 1), null);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            // Only the error message is passed on. The status code and the
                            // response body are dropped.
                            callback.done(null, new Exception(error.getMessage()));
                        }
                    }
            );
        } catch (UnsupportedEncodingException f) {

        }
    }
}
