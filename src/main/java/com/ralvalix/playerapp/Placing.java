/*
 * Models one entry in an event's standings and offers three ways to get a list of them. A one-off
 * Parse Cloud call converts server rows field by field, filling in defaults. Two live Firebase
 * Realtime Database listeners, under BCPPlacings and BCPTeamPlacings, rebuild the whole list
 * through the HashMap constructor on every change. The LinkedTreeMap constructor reads the same
 * keys from Gson-parsed maps. Listeners are kept in two static maps keyed by event id, so the
 * unobserve methods can later detach them from the same database paths. Those maps are plain
 * HashMaps shared across the process, with no locking.
 */
package com.ralvalix.playerapp;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.GenericTypeIndicator;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.internal.LinkedTreeMap;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Placing {

    /**
     * Listeners attached under BCPPlacings, one entry per event id. Observing the same id again
     * overwrites the entry through put.
     */
    public static HashMap<String, ValueEventListener> listeners = new HashMap<>();
    /**
     * Listeners attached under BCPTeamPlacings, keyed and overwritten the same way as listeners.
     */
    public static HashMap<String, ValueEventListener> teamListeners = new HashMap<>();

    public PlacingsPlayer player;
    public ArrayList<PlacingGame> games;
    /**
     * Every numeric field is a double, so it can take both the int constructor arguments and the
     * numbers read from maps. Each pod_ field is filled from the key carrying the pod_ prefix.
     */
    public double pod_primaryValue,pod_secondaryValue,pod_overallPrimaryValue,pod_overallSecondaryValue,placing,podNum,pod_placing,strengthOfSchedule,pod_strengthOfSchedule,overallPlacing,pod_overallPlacing,itcPoints,itcBonusPoints,pod_itcBonusPoints, gameType, primaryValue, secondaryValue, overallPrimaryValue,overallSecondaryValue;
    public boolean isITC;
    /**
     * playerId and the four strings are set only by the map constructors. Instances built
     * positionally leave them null.
     */
    public String primaryString, secondaryString, overallPrimaryString,overallSecondaryString, playerId;
    /**
     * Used by the Parse Cloud path. The int arguments widen to double. itcBonusPoints, the primary
     * and secondary values and the strings keep their defaults (0.0 or null).
     */
    public Placing(PlacingsPlayer player, int podNum,int placing,int pod_placing,int overallPlacing,int pod_overallPlacing, ArrayList<PlacingGame> games, double itcPoints, int gameType, boolean isITC, int strengthOfSchedule, int pod_strengthOfSchedule) {
        this.player = player;
        this.podNum = podNum;

        this.placing = placing;
        this.pod_placing = pod_placing;

        this.overallPlacing = overallPlacing;
        this.pod_overallPlacing = pod_overallPlacing;
        this.games = games;
        this.itcPoints = itcPoints;
        this.gameType = gameType;
        this.isITC = isITC;
        this.strengthOfSchedule = strengthOfSchedule;
        this.pod_strengthOfSchedule = pod_strengthOfSchedule;

    }

    /**
     * Builds an entry from a Gson LinkedTreeMap. Each element of games must itself be a
     * LinkedTreeMap, because it is cast before being handed to PlacingGame.
     */
    public Placing(LinkedTreeMap<String, Object> snapshot) {
        playerId = Support.getStringLinkedTreeMap(snapshot, "playerId");
        // PlacingsPlayer receives the whole map and reads its own fields from it.
        player = new PlacingsPlayer(snapshot);
        games = new ArrayList<>();
        // games is optional here. Without the key, the list stays empty rather than null.
        if (snapshot.containsKey("games")) {
            ArrayList tmp = (ArrayList) snapshot.get("games");
            for (int i=0; i < tmp.size(); i++) {
                games.add(new PlacingGame((LinkedTreeMap<String, Object>) tmp.get(i)));
            }
        }

        // Two-step lookup: the string stored under overall_primaryKey names the key whose number
        // is read. For example, if overall_primaryKey holds "swissPoints", overallPrimaryValue is
        // the map's swissPoints number.
        overallPrimaryValue = Support.getDoubleLinkedTreeMap(snapshot, Support.getStringLinkedTreeMap(snapshot, "overall_primaryKey"));
        pod_overallPrimaryValue = Support.getDoubleLinkedTreeMap(snapshot, Support.getStringLinkedTreeMap(snapshot, "pod_overall_primaryKey"));
        // Stores the same key name that drove the lookup above, not the number.
        overallPrimaryString = Support.getStringLinkedTreeMap(snapshot, "overall_primaryKey");
        overallSecondaryValue = Support.getDoubleLinkedTreeMap(snapshot, Support.getStringLinkedTreeMap(snapshot, "overall_secondaryKey"));
        pod_overallSecondaryValue = Support.getDoubleLinkedTreeMap(snapshot, Support.getStringLinkedTreeMap(snapshot, "pod_overall_secondaryKey"));
        // Unlike the primary string, this is read from its own overall_secondaryString key rather
        // than from the key-name field.
        overallSecondaryString = Support.getStringLinkedTreeMap(snapshot, "overall_secondaryString");
        primaryValue = Support.getDoubleLinkedTreeMap(snapshot, Support.getStringLinkedTreeMap(snapshot, "primaryKey"));
        pod_primaryValue = Support.getDoubleLinkedTreeMap(snapshot, Support.getStringLinkedTreeMap(snapshot, "pod_primaryKey"));
        primaryString = Support.getStringLinkedTreeMap(snapshot, "primaryString");
        secondaryValue = Support.getDoubleLinkedTreeMap(snapshot, Support.getStringLinkedTreeMap(snapshot, "secondaryKey"));
        pod_secondaryValue = Support.getDoubleLinkedTreeMap(snapshot, Support.getStringLinkedTreeMap(snapshot, "pod_secondaryKey"));
        secondaryString = Support.getStringLinkedTreeMap(snapshot, "secondaryString");

        // These fields are read directly by fixed key names, with no indirection.
        podNum = Support.getDoubleLinkedTreeMap(snapshot, "podNum");
        placing = Support.getDoubleLinkedTreeMap(snapshot, "placing");
        pod_placing = Support.getDoubleLinkedTreeMap(snapshot, "pod_placing");
        overallPlacing = Support.getDoubleLinkedTreeMap(snapshot, "overall_placing");
        pod_overallPlacing = Support.getDoubleLinkedTreeMap(snapshot, "pod_overallPlacing");
        itcPoints = Support.getDoubleLinkedTreeMap(snapshot, "ITCPoints");
        itcBonusPoints = Support.getDoubleLinkedTreeMap(snapshot, "itcBonusPoints");
        pod_itcBonusPoints = Support.getDoubleLinkedTreeMap(snapshot, "pod_itcBonusPoints");

        pod_strengthOfSchedule = Support.getDoubleLinkedTreeMap(snapshot, "pod_strengthOfSchedule");
        strengthOfSchedule = Support.getDoubleLinkedTreeMap(snapshot, "strengthOfSchedule");
        gameType = Support.getDoubleLinkedTreeMap(snapshot, "gameType");
        // An unboxing cast: a missing isITC gives a NullPointerException and a non-Boolean gives a
        // ClassCastException, and either one leaves the constructor.
        isITC = (boolean) snapshot.get("isITC");

    }

    /**
     * Same field mapping as the LinkedTreeMap constructor, for maps produced by Firebase. Each
     * element of games must be a HashMap, to match PlacingGame's HashMap constructor.
     */
    public Placing(HashMap<String, Object> snapshot) {
        playerId = Support.getStringHashMap(snapshot, "playerId");
        player = new PlacingsPlayer(snapshot);
        games = new ArrayList<>();
        if (snapshot.containsKey("games")) {
            ArrayList tmp = (ArrayList) snapshot.get("games");
            for (int i=0; i < tmp.size(); i++) {
                games.add(new PlacingGame((HashMap<String, Object>) tmp.get(i)));
            }
        }
        // Same two-step lookup: the string under overall_primaryKey selects which numeric key is
        // read.
        overallPrimaryValue = Support.getDoubleHashMap(snapshot, Support.getStringHashMap(snapshot, "overall_primaryKey"));
        pod_overallPrimaryValue = Support.getDoubleHashMap(snapshot, Support.getStringHashMap(snapshot, "pod_overall_primaryKey"));
        overallPrimaryString = Support.getStringHashMap(snapshot, "overall_primaryKey");
        overallSecondaryValue = Support.getDoubleHashMap(snapshot, Support.getStringHashMap(snapshot, "overall_secondaryKey"));
        pod_overallSecondaryValue = Support.getDoubleHashMap(snapshot, Support.getStringHashMap(snapshot, "pod_overall_secondaryKey"));
        overallSecondaryString = Support.getStringHashMap(snapshot, "overall_secondaryString");
        primaryValue = Support.getDoubleHashMap(snapshot, Support.getStringHashMap(snapshot, "primaryKey"));
        pod_primaryValue = Support.getDoubleHashMap(snapshot, Support.getStringHashMap(snapshot, "pod_primaryKey"));
        primaryString = Support.getStringHashMap(snapshot, "primaryString");
        secondaryValue = Support.getDoubleHashMap(snapshot, Support.getStringHashMap(snapshot, "secondaryKey"));
        pod_secondaryValue = Support.getDoubleHashMap(snapshot, Support.getStringHashMap(snapshot, "pod_secondaryKey"));
        secondaryString = Support.getStringHashMap(snapshot, "secondaryString");

        podNum = Support.getDoubleHashMap(snapshot, "podNum");
        placing = Support.getDoubleHashMap(snapshot, "placing");
        pod_placing = Support.getDoubleHashMap(snapshot, "pod_placing");
        overallPlacing = Support.getDoubleHashMap(snapshot, "overall_placing");
        pod_overallPlacing = Support.getDoubleHashMap(snapshot, "pod_overallPlacing");
        itcPoints = Support.getDoubleHashMap(snapshot, "ITCPoints");
        itcBonusPoints = Support.getDoubleHashMap(snapshot, "itcBonusPoints");
        pod_itcBonusPoints = Support.getDoubleHashMap(snapshot, "pod_itcBonusPoints");

        pod_strengthOfSchedule = Support.getDoubleHashMap(snapshot, "pod_strengthOfSchedule");
        strengthOfSchedule = Support.getDoubleHashMap(snapshot, "strengthOfSchedule");
        gameType = Support.getDoubleHashMap(snapshot, "gameType");
        // Inside the Firebase observers, an exception thrown here is caught in onDataChange, and
        // the whole list is replaced by an error callback.
        isITC = (boolean) snapshot.get("isITC");

    }

    /**
     * Calls the getPlacingsForEvent cloud function with the event id. On success the callback gets
     * one Placing per returned row, in row order; on failure it gets null plus the ParseException.
     */
    public static void loadAllPlacingsForEventIdCloudCode(String eventId, final BCPArrayCallback<ArrayList> callback) {
        final HashMap params = new HashMap<>();
        params.put("eventId", eventId);
        ParseCloud.callFunctionInBackground("getPlacingsForEvent", params, new FunctionCallback<List<HashMap>>() {
            @Override
            public void done(List<HashMap> objects, ParseException e) {
                // A null exception means the call succeeded and objects holds the rows.
                if (e == null) {
                    // These locals are declared once and reassigned on every branch of each row,
                    // so no value carries over from the previous row.
                    String name;
                    String teamName;
                    String armyName;
                    int battlePoints;
                    int pod_battlePoints;
                    int podNum;
                    double itcPoints;
                    int swissPoints;
                    int pod_swissPoints;
                    ArrayList<PlacingGame> games;
                    int strengthOfSchedule;
                    int pod_strengthOfSchedule;
                    int battlePointsSoS;
                    int pod_battlePointsSoS;
                    int WHArmyPoints;
                    int pod_WHArmyPoints;
                    int WHControlPoints;
                    int pod_WHControlPoints;
                    int marginofVictory;
                    int pod_marginofVictory;
                    int mfSwissPoints;
                    int pod_mfSwissPoints;
                    int mfstrengthofSchedule;
                    int pod_mfstrengthofSchedule;
                    String armyList;
                    ArrayList<Placing> result = new ArrayList<>();
                    for (int i = 0; i < objects.size(); i++) {
                        // Each scalar follows one pattern: a missing key, a null value or a value
                        // of the wrong type falls back to "" or 0. An (int) cast on an Object
                        // requires an Integer, so a podNum of Integer 3 gives 3, while a Long or
                        // Double 3 throws ClassCastException and gives 0.
                        if (objects.get(i).containsKey("name")) {
                            try {
                                name = (String) objects.get(i).get("name");
                            } catch (Exception e1) {
                                name = "";
                            }
                        } else {
                            name = "";
                        }
                        if (objects.get(i).containsKey("podNum")) {
                            try {
                                podNum = (int) objects.get(i).get("podNum");
                            } catch (Exception e1) {
                                podNum = 0;
                            }
                        } else {
                            podNum = 0;
                        }
                        if (objects.get(i).containsKey("teamName")) {
                            try {
                                teamName = (String) objects.get(i).get("teamName");
                            } catch (Exception e1) {
                                teamName = "";
                            }
                        } else {
                            teamName = "";
                        }
                        if (objects.get(i).containsKey("armyName")) {
                            try {
                                armyName = (String) objects.get(i).get("armyName");
                            } catch (Exception e1) {
                                armyName = "";
                            }
                        } else {
                            armyName = "";
                        }
                        if (objects.get(i).containsKey("battlePoints")) {
                            try {
                                battlePoints = (int) objects.get(i).get("battlePoints");
                            } catch (Exception e1) {
                                battlePoints = 0;
                            }
                        } else {
                            battlePoints = 0;
                        }
                        if (objects.get(i).containsKey("pod_battlePoints")) {
                            try {
                                pod_battlePoints = (int) objects.get(i).get("pod_battlePoints");
                            } catch (Exception e1) {
                                pod_battlePoints = 0;
                            }
                        } else {
                            pod_battlePoints = 0;
                        }
                        if (objects.get(i).containsKey("swissPoints")) {
                            try {
                                swissPoints = (int) objects.get(i).get("swissPoints");
                            } catch (Exception e1) {
                                swissPoints = 0;
                            }
                        } else {
                            swissPoints = 0;
                        }
                        if (objects.get(i).containsKey("pod_swissPoints")) {
                            try {
                                pod_swissPoints = (int) objects.get(i).get("pod_swissPoints");
                            } catch (Exception e1) {
                                pod_swissPoints = 0;
                            }
                        } else {
                            pod_swissPoints = 0;
                        }
                        // ITCPoints may arrive as a Double or an Integer. The Double cast is tried
                        // first, then the Integer cast, which widens: Integer 12 becomes 12.0.
                        // Anything else, or null, gives 0.0.
                        try {
                            if (objects.get(i).containsKey("ITCPoints")) {
                                itcPoints = (double) objects.get(i).get("ITCPoints");
                            } else {
                                itcPoints = 0.0;
                            }
                        } catch (Exception e1) {
                            try {
                                if (objects.get(i).containsKey("ITCPoints")) {
                                    itcPoints = (int) objects.get(i).get("ITCPoints");
                                } else {
                                    itcPoints = 0.0;
                                }
                            } catch (Exception e2) {
                                itcPoints = 0.0;
                            }
                        }
                        if (objects.get(i).containsKey("strengthOfSchedule")) {
                            try {
                                strengthOfSchedule = (int) objects.get(i).get("strengthOfSchedule");
                            } catch (Exception e1) {
                                strengthOfSchedule = 0;
                            }
                        } else {
                            strengthOfSchedule = 0;
                        }
                        if (objects.get(i).containsKey("pod_strengthOfSchedule")) {
                            try {
                                pod_strengthOfSchedule = (int) objects.get(i).get("pod_strengthOfSchedule");
                            } catch (Exception e1) {
                                pod_strengthOfSchedule = 0;
                            }
                        } else {
                            pod_strengthOfSchedule = 0;
                        }
                        // The server's battlePointsSoS value feeds the battlePointsSoS argument.
                        if (objects.get(i).containsKey("battlePointsSoS")) {
                            try {
                                battlePointsSoS = (int) objects.get(i).get("battlePointsSoS");
                            } catch (Exception e1) {
                                battlePointsSoS = 0;
                            }
                        } else {
                            battlePointsSoS = 0;
                        }
                        if (objects.get(i).containsKey("pod_battlePointsSoS")) {
                            try {
                                pod_battlePointsSoS = (int) objects.get(i).get("pod_battlePointsSoS");
                            } catch (Exception e1) {
                                pod_battlePointsSoS = 0;
                            }
                        } else {
                            pod_battlePointsSoS = 0;
                        }
                        // keysCheck is the same map as objects.get(i), so reassigning it before
                        // each block changes nothing about what is read.
                        HashMap<String, Object> keysCheck = objects.get(i);
                        if (keysCheck.containsKey("WHArmyPoints")) {
                            try {
                                WHArmyPoints = (int) objects.get(i).get("WHArmyPoints");
                            } catch (Exception e1) {
                                WHArmyPoints = 0;
                            }
                        } else {
                            WHArmyPoints = 0;
                        }
                        keysCheck = objects.get(i);
                        if (keysCheck.containsKey("pod_WHArmyPoints")) {
                            try {
                                pod_WHArmyPoints = (int) objects.get(i).get("pod_WHArmyPoints");
                            } catch (Exception e1) {
                                pod_WHArmyPoints = 0;
                            }
                        } else {
                            pod_WHArmyPoints = 0;
                        }
                        keysCheck = objects.get(i);
                        if (keysCheck.containsKey("WHControlPoints")) {
                            try {
                                WHControlPoints = (int) objects.get(i).get("WHControlPoints");
                            } catch (Exception e1) {
                                WHControlPoints = 0;
                            }
                        } else {
                            WHControlPoints = 0;
                        }
                        keysCheck = objects.get(i);
                        if (keysCheck.containsKey("pod_WHControlPoints")) {
                            try {
                                pod_WHControlPoints = (int) objects.get(i).get("pod_WHControlPoints");
                            } catch (Exception e1) {
                                pod_WHControlPoints = 0;
                            }
                        } else {
                            pod_WHControlPoints = 0;
                        }
                        keysCheck = objects.get(i);
                        if (keysCheck.containsKey("marginOfVictory")) {
                            try {
                                marginofVictory = (int) objects.get(i).get("marginOfVictory");
                            } catch (Exception e1) {
                                marginofVictory = 0;
                            }
                        } else {
                            marginofVictory = 0;
                        }
                        keysCheck = objects.get(i);
                        if (keysCheck.containsKey("pod_marginOfVictory")) {
                            try {
                                pod_marginofVictory = (int) objects.get(i).get("pod_marginOfVictory");
                            } catch (Exception e1) {
                                pod_marginofVictory = 0;
                            }
                        } else {
                            pod_marginofVictory = 0;
                        }
                        keysCheck = objects.get(i);
                        if (keysCheck.containsKey("mfSwissPoints")) {
                            try {
                                mfSwissPoints = (int) objects.get(i).get("mfSwissPoints");
                            } catch (Exception e1) {
                                mfSwissPoints = 0;
                            }
                        } else {
                            mfSwissPoints = 0;
                        }
                        keysCheck = objects.get(i);
                        if (keysCheck.containsKey("pod_mfSwissPoints")) {
                            try {
                                pod_mfSwissPoints = (int) objects.get(i).get("pod_mfSwissPoints");
                            } catch (Exception e1) {
                                pod_mfSwissPoints = 0;
                            }
                        } else {
                            pod_mfSwissPoints = 0;
                        }
                        keysCheck = objects.get(i);
                        if (keysCheck.containsKey("mfStrengthOfSchedule")) {
                            try {
                                mfstrengthofSchedule = (int) objects.get(i).get("mfStrengthOfSchedule");
                            } catch (Exception e1) {
                                mfstrengthofSchedule = 0;
                            }
                        } else {
                            mfstrengthofSchedule = 0;
                        }
                        keysCheck = objects.get(i);
                        if (keysCheck.containsKey("pod_mfStrengthOfSchedule")) {
                            try {
                                pod_mfstrengthofSchedule = (int) objects.get(i).get("pod_mfStrengthOfSchedule");
                            } catch (Exception e1) {
                                pod_mfstrengthofSchedule = 0;
                            }
                        } else {
                            pod_mfstrengthofSchedule = 0;
                        }
                        keysCheck = objects.get(i);
                        if (keysCheck.containsKey("armyList")) {
                            try {
                                armyList = (String) objects.get(i).get("armyList");
                            } catch (Exception e1) {
                                armyList = "";
                            }
                        } else {
                            armyList = "";
                        }
                        // The PlacingsPlayer constructor is positional, so the order here must
                        // match its parameter list: each base value is followed by its pod_
                        // counterpart, and armyList comes last.
                        PlacingsPlayer player = new PlacingsPlayer(name, teamName, armyName, battlePoints, pod_battlePoints, swissPoints, pod_swissPoints, itcPoints, strengthOfSchedule, pod_strengthOfSchedule, battlePointsSoS, pod_battlePointsSoS, WHArmyPoints, pod_WHArmyPoints, WHControlPoints, pod_WHControlPoints, marginofVictory, pod_marginofVictory, mfSwissPoints, pod_mfSwissPoints, mfstrengthofSchedule, pod_mfstrengthofSchedule, armyList);

                        // A fresh list per row, so no two Placing objects share a games list.
                        games = new ArrayList<>();
                        // Unlike the scalar fields, games has no containsKey check or default.
                        // Each element must be a HashMap whose gameNum and gameResult are
                        // Integers, otherwise the exception leaves done.
                        ArrayList tmp = (ArrayList) objects.get(i).get("games");
                        for (int k = 0; k < tmp.size(); k++) {
                            String gamePoints;
                            try {
                                // gamePoints may be a String or an Integer. If the String cast
                                // fails, the value is read as an Integer and turned into text, so
                                // 7 becomes "7".
                                gamePoints = (String) ((HashMap) tmp.get(k)).get("gamePoints");
                            } catch (Exception e1) {
                                gamePoints = String.valueOf((int) ((HashMap) tmp.get(k)).get("gamePoints"));
                            }
                            games.add(new PlacingGame(gamePoints, (int) ((HashMap) tmp.get(k)).get("gameNum"), (int) ((HashMap) tmp.get(k)).get("gameResult")));
                        }
                        int pod_placing;
                        // The one pod_placing value is passed for both pod_placing and
                        // pod_overallPlacing below.
                        if (objects.get(i).containsKey("pod_placing")) {
                            try {
                                pod_placing = (int) objects.get(i).get("pod_placing");
                            } catch (Exception e1) {
                                pod_placing = 0;
                            }
                        } else {
                            pod_placing = 0;
                        }
                        // The rows come in standing order, so a row's position is its placing.
                        result.add(new Placing(player, podNum, i + 1, pod_placing, i + 1, pod_placing, games, itcPoints, 0, false, strengthOfSchedule, pod_strengthOfSchedule));
                    }

                    // Every row is converted before the callback runs, so a caller sees the full
                    // list at once.
                    callback.done(result, null);
                } else {
                    callback.done(null, e);
                }
            }
        });
    }

    /**
     * Attaches a persistent listener at BCPTeamPlacings/eventId. Firebase calls onDataChange with
     * the current data and again on each change, and each call delivers a fully rebuilt list.
     */
    public static void observeTeamPlacingsWithEventId(String eventId, final BCPArrayCallback callback) {
        ValueEventListener valueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    ArrayList<Placing> result = new ArrayList<>();
                    for (DataSnapshot i : dataSnapshot.getChildren()) {
                        // Each child is read as a generic Map and cast to HashMap to fit the
                        // HashMap constructor. A failed cast is caught below and reported as an
                        // error.
                        HashMap<String, Object> tmp = (HashMap<String, Object>) i.getValue(new GenericTypeIndicator<Map<String, Object>>() {});
                        result.add(new Placing(tmp));
                    }
                    callback.done(result, null);
                } catch (Exception e) {
                    callback.done(null, e);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };
        // The map entry is what unobservePlacingsWithEventId and unobserveAllPlacings use to find
        // this listener again.
        teamListeners.put(eventId, valueEventListener);
        FirebaseDatabase.getInstance().getReference().child("BCPTeamPlacings").child(eventId).addValueEventListener(valueEventListener);
    }


    /**
     * Same as observeTeamPlacingsWithEventId, but for the BCPPlacings node and the listeners map.
     */
    public static void observeForPlacingsWithEventId(String eventId, final BCPArrayCallback callback) {
        ValueEventListener valueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    ArrayList<Placing> result = new ArrayList<>();
                    for (DataSnapshot i : dataSnapshot.getChildren()) {
                        // Each child becomes a Placing via the HashMap constructor. An exception
                        // from any child discards the whole list.
                        HashMap<String, Object> tmp = (HashMap<String, Object>) i.getValue(new GenericTypeIndicator<Map<String, Object>>() {});
                        result.add(new Placing(tmp));
                    }
                    callback.done(result, null);
                } catch (Exception e) {
                    callback.done(null, e);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };
        // The key must be the same event id later passed to unobservePlacingsWithEventId.
        listeners.put(eventId, valueEventListener);
        FirebaseDatabase.getInstance().getReference().child("BCPPlacings").child(eventId).addValueEventListener(valueEventListener);
    }

    /**
     * Detaches both the individual and the team listener for one event, each from the same path it
     * was added on. An id with no stored listener is skipped.
     */
    public static void unobservePlacingsWithEventId(String eventId) {
        if (listeners.containsKey(eventId)) {
            FirebaseDatabase.getInstance().getReference().child("BCPPlacings").child(eventId).removeEventListener(listeners.get(eventId));
            listeners.remove(eventId);
        }
        if (teamListeners.containsKey(eventId)) {
            FirebaseDatabase.getInstance().getReference().child("BCPTeamPlacings").child(eventId).removeEventListener(teamListeners.get(eventId));
            teamListeners.remove(eventId);
        }
    }

    /**
     * Detaches every stored listener from its own path and empties both maps, so a later observe
     * starts from nothing.
     */
    public static void unobserveAllPlacings() {
        // remove through the iterator so the maps are not modified while being iterated
        Iterator<Map.Entry<String, ValueEventListener>> iterator = listeners.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, ValueEventListener> entry = iterator.next();
            FirebaseDatabase.getInstance().getReference().child("BCPPlacings").child(entry.getKey()).removeEventListener(entry.getValue());
            iterator.remove();
        }
        // The team map is walked the same way, with BCPTeamPlacings as the path.
        Iterator<Map.Entry<String, ValueEventListener>> teamIterator = teamListeners.entrySet().iterator();
        while (teamIterator.hasNext()) {
            Map.Entry<String, ValueEventListener> entry = teamIterator.next();
            FirebaseDatabase.getInstance().getReference().child("BCPTeamPlacings").child(entry.getKey()).removeEventListener(entry.getValue());
            teamIterator.remove();
        }
    }
}
