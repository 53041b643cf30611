package com.ralvalix.playerapp;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

/**
 * A sub-faction (a Malifaux master) of an army, from the Parse BCPSubFaction class. factionId is
 * the object id, which is all a saved game needs. A pointer without data gives an empty name.
 */
public class BCPSubFaction {

    public String factionName;
    public String factionId;
    public final ParseObject parseSelf;

    public BCPSubFaction(ParseObject subFaction) {
        factionName = subFaction.containsKey("name") ? subFaction.getString("name") : "";
        factionId = subFaction.getObjectId();
        parseSelf = subFaction;
    }

    /**
     * Sub-factions whose army pointer is the Army with this object id, sorted by name. The list is
     * never null: on error it is empty and the error is passed along.
     */
    public static void loadSubFactionsWithArmyId(String armyId, final BCPArrayCallback<ArrayList> callback) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("BCPSubFaction");
        query.whereEqualTo("army", ParseObject.createWithoutData("Army", armyId));
        query.orderByAscending("name");
        query.setLimit(1000);
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> objects, ParseException e) {
                ArrayList subFactions = new ArrayList();
                if (e == null) {
                    for (int i = 0; i < objects.size(); i++) {
                        subFactions.add(new BCPSubFaction(objects.get(i)));
                    }
                }
                callback.done(subFactions, e);
            }
        });
    }
}
