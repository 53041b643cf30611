/*
 * Builds pairing models for one event from the "BCPTeamPairings" node of the Firebase Realtime
 * Database and hands them to a callback, ordered by table number.
 * observeForTeamPairingsWithEventId attaches a value listener and records it in the shared static
 * map. unobserveAllPairings walks that map to detach each listener and then empties it, so the two
 * calls work as a pair.
 */
package com.ralvalix.playerapp;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.GenericTypeIndicator;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * List model for BCP Team Tournament pairings
 */
public class TeamPairingListModel {
    // List of listeners
    public static HashMap<String, ValueEventListener> listeners = new HashMap<>();

    public String teamPairingId;
    public int roundNumber;

    public TeamPlayer teamPlayer1;
    public String teamPlayer1Name;
    public String teamPlayer1ResultString;
    public String teamPlayer1SearchString;
    public boolean isDone;

    public TeamPlayer teamPlayer2;
    public String teamPlayer2Name;
    public String teamPlayer2ResultString;
    public String teamPlayer2SearchString;

    public int tableNumber;

    /**
     * Only the key is stored, and only when the snapshot value is non-null; every other field
     * keeps its Java default (null, 0 or false).
     */
    public TeamPairingListModel(String keyId, HashMap dict) {
        if (dict != null) {
            this.teamPairingId = keyId;
        }
    }

    // Observe for team pairings
    public static void observeForTeamPairingsWithEventId(String eventId, final BCPArrayCallback cb) {
        // The listener rebuilds the whole list from every child of the event node. Any exception
        // while building it goes to the callback as the error, with a null list.
        ValueEventListener eventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    ArrayList<TeamPairingListModel> pairings = new ArrayList<>();
                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {

                        GenericTypeIndicator<Map<String, Object>> t = new GenericTypeIndicator<Map<String, Object>>() {
                        };
                        String key = snapshot.getKey();
                        // Each child is read as a string-keyed map and cast to HashMap for the
                        // constructor.
                        HashMap<String, Object> pairingDict = (HashMap<String, Object>) snapshot.getValue(t);

                        pairings.add(new TeamPairingListModel(snapshot.getKey(), pairingDict));
                    }
                    // Sorts ascending by tableNumber, so tables 3, 1, 2 come out as 1, 2, 3. Equal
                    // numbers keep their order because Collections.sort is stable.
                    Collections.sort(pairings, new Comparator<TeamPairingListModel>() {
                        @Override
                        public int compare(TeamPairingListModel p1, TeamPairingListModel p2) {
                            if (p1.tableNumber > p2.tableNumber) {
                                return 1;
                            } else if (p1.tableNumber < p2.tableNumber) {
                                return -1;
                            }
                            return 0;
                        }
                    });
                    cb.done(pairings, null);

                } catch (Exception e) {
                    cb.done(null, e);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
        // Keyed by event id, so a later call for the same id replaces the stored listener in the
        // map.
        listeners.put(eventId, eventListener);
        FirebaseDatabase.getInstance().getReference().child("BCPTeamPairings").child(eventId).addValueEventListener(eventListener);
    }

    // Unobserve all pairings
    public static void unobserveAllPairings() {
        Iterator it = listeners.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            // Removal uses the same path the listener was attached on, with the event id taken
            // from the map key.
            FirebaseDatabase.getInstance().getReference().child("BCPTeamPairings").child((String) pair.getKey()).removeEventListener((ValueEventListener) pair.getValue());
            // Removing through the iterator avoids a ConcurrentModificationException while the
            // same loop empties the map.
            it.remove();
        }
    }
}
