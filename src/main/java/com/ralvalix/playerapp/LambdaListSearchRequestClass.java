/*
 * Carries list search criteria: the same fields as the event search plus a faction id.
 */
package com.ralvalix.playerapp;

import java.util.HashMap;

public class LambdaListSearchRequestClass {
    public String startDate, endDate, gameType;
    public HashMap<String, String> center;
    public String searchString;
    public String userId;
    public String distance;
    public String factionId;

    public LambdaListSearchRequestClass(String startDate, String endDate, String gameType,
                                         HashMap<String, String> center, double range, String searchString, String userId, String factionId)
    {
        this.startDate = startDate;
        this.endDate = endDate;
        this.gameType = gameType;
        this.center = center;
        // Distance is set only when a center is given, holding the range as text such as "10.0"; a
        // null center gives a null distance.
        if(center == null)
        {
            distance = null;
        }
        else {
            distance = String.valueOf(range);
        }
        this.searchString = searchString;
        this.userId = userId;
        this.factionId = factionId;
    }
}
