package com.ralvalix.playerapp;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

/**
 * A Malifaux scheme, from the Parse BCPScheme class. schemeId is the object id, which is all a
 * saved game needs. A pointer without data gives an empty name.
 */
public class BCPScheme {

    public String schemeName;
    public String schemeId;
    public final ParseObject parseSelf;

    public BCPScheme(ParseObject scheme) {
        schemeName = scheme.containsKey("name") ? scheme.getString("name") : "";
        schemeId = scheme.getObjectId();
        parseSelf = scheme;
    }

    /**
     * Schemes marked active, sorted by name. The list is never null: on error it is empty and the
     * error is passed along.
     */
    public static void loadAllActiveSchemes(final BCPArrayCallback<ArrayList> callback) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("BCPScheme");
        query.whereEqualTo("active", true);
        query.orderByAscending("name");
        query.setLimit(1000);
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> objects, ParseException e) {
                ArrayList schemes = new ArrayList();
                if (e == null) {
                    for (int i = 0; i < objects.size(); i++) {
                        schemes.add(new BCPScheme(objects.get(i)));
                    }
                }
                callback.done(schemes, e);
            }
        });
    }
}
