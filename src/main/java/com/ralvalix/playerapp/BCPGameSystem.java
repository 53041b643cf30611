/*
 * Wraps one Parse "BCPGameSystem" row as plain public fields and keeps a shared cache of all
 * active rows, keyed by code. loadAllGameSystems runs a background query and turns each returned
 * row into an instance through the constructor. It stores each instance in ALL_GAME_SYSTEMS and
 * only then reports through the callback. Readers of ALL_GAME_SYSTEMS should wait for that success
 * call, because the map is null until the first successful load.
 */
package com.ralvalix.playerapp;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.HashMap;
import java.util.List;

public class BCPGameSystem {
    public String name;
    public int code;
    public boolean hasMissions;
    public boolean hasFactions;
    public String manufacturerName;
    public String imageURL;
    public int orderNum;
    public boolean hidesListsDefault;
    public boolean usesSystemId;
    public boolean systemIdRequired;
    public String systemIdName;
    public boolean supportsBattleSwiss;
    public boolean supportsSoftScores;

    /**
     * The row these fields were copied from; it stays null when the constructor was given null.
     */
    public ParseObject parseSelf;

    /**
     * Keyed by code. It is null until the first successful load and is replaced as a whole on each
     * later success.
     */
    public static HashMap<Integer, BCPGameSystem> ALL_GAME_SYSTEMS;

    /**
     * Each field falls back to "", 0 or false when its key is absent. With a null row, every field
     * keeps its Java default, so the strings stay null rather than "".
     */
    public BCPGameSystem(ParseObject system) {

        if (system != null) {
            if (system.containsKey("name")) {
                // Only name and code catch a failed read and fall back; the other reads have no
                // guard around them.
                try {
                     name = system.getString("name");
                } catch (Exception e) {
                    name = "";
                }
            } else name = "";
            if (system.containsKey("code")) {
                try {
                    code = system.getInt("code");
                } catch (Exception e) {
                    code = 0;
                }
            } else code = 0;
            if (system.containsKey("hasMissions"))
                hasMissions = system.getBoolean("hasMissions");
            else hasMissions = false;
            if (system.containsKey("hasFactions"))
                hasFactions = system.getBoolean("hasFactions");
            else hasFactions = false;
            if (system.containsKey("manufacturer"))
                manufacturerName = system.getString("manufacturer");
            else manufacturerName = "";
            if (system.containsKey("hideListsDefault"))
                hidesListsDefault = system.getBoolean("hideListsDefault");
            else hidesListsDefault = false;
            if (system.containsKey("usesSystemId"))
                usesSystemId = system.getBoolean("usesSystemId");
            else usesSystemId = false;
            if (system.containsKey("systemIdName"))
                systemIdName = system.getString("systemIdName");
            else systemIdName = "";
            if (system.containsKey("systemIdRequired"))
                systemIdRequired = system.getBoolean("systemIdRequired");
            else systemIdRequired = false;
            if (system.containsKey("imageURL"))
                imageURL = system.getString("imageURL");
            else imageURL = "";
            if (system.containsKey("orderNum"))
                orderNum = system.getInt("orderNum");
            else orderNum = 0;
            if (system.containsKey("supportsBattleSwiss"))
                supportsBattleSwiss = system.getBoolean("supportsBattleSwiss");
            else supportsBattleSwiss = false;
            if (system.containsKey("supportsSoftScores"))
                supportsSoftScores = system.getBoolean("supportsSoftScores");
            else supportsSoftScores = false;
            parseSelf = system;
        }
    }

    public static void loadAllGameSystems(final BCPStringCallback callback) {
        ParseQuery query = ParseQuery.getQuery("BCPGameSystem");
        // Inactive systems are never loaded into the cache.
        query.whereEqualTo("active", true);
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    // A fresh map is built, so systems no longer returned by the server drop out;
                    // on failure the old map is left as it was.
                    ALL_GAME_SYSTEMS = new HashMap<>();
                    for (int i = 0; i < objects.size(); i++) {
                        BCPGameSystem sys = new BCPGameSystem(objects.get(i));
                        // When two rows share a code, the later one in the result list wins. Rows
                        // without a readable code all land on key 0, so two such rows leave only
                        // the second.
                        ALL_GAME_SYSTEMS.put(sys.code, sys);
                    }
                    callback.done("Success", null);
                } else {
                    callback.done("Failure", e);
                }
            }
        });
    }

}
