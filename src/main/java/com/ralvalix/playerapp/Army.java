/*
 * Wraps a Parse "Army" object and loads all armies for a game system. The constructor reads the
 * name and, when present, the included ITCFaction's name. loadAllArmiesForSystem queries armies by
 * system code and returns the raw ParseObjects, not Army instances, through the callback.
 */
package com.ralvalix.playerapp;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

public class Army {

    public final ParseObject parseSelf;

    public String name;
    public String itcFaction;


    public Army(ParseObject obj){
        this.name = obj.getString("name");
        // The faction pointer's name is only readable when its data was fetched, which the query
        // below arranges with include.
        if (obj.containsKey("ITCFaction")) {
            this.itcFaction = obj.getParseObject("ITCFaction").getString("name");
        }
        this.parseSelf = obj;
    }

    public static void loadAllArmiesForSystem(BCPGameSystem system, BCPArrayCallback<ArrayList> callback){

        // Systems without factions get an empty list at once, with no query.
        if (!system.hasFactions) {
            callback.done(new ArrayList(), null);
            return;
        }

        ParseQuery query = ParseQuery.getQuery("Army");
        query.whereEqualTo("gameType", system.code);
        query.orderByAscending("name");
        query.include("ITCFaction");
        // At most 500 armies come back, sorted by name.
        query.setLimit(500);

        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> armyList, ParseException e) {
                // On failure the callback gets a null list and the ParseException.
                if (e == null) {
                    ArrayList<ParseObject> armies = new ArrayList<ParseObject>();
                    for (int i = 0; i < armyList.size(); i++) {
                        ParseObject thisArmy = armyList.get(i);
                        armies.add(thisArmy);
                    }

                    callback.done(armies, null);
                } else {
                    callback.done(null, e);
                }
            }
        });
    }

}
