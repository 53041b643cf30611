/*
 * Carries event search criteria: a date range, a game type, an optional center point with a
 * distance, search text and a user id.
 */
package com.ralvalix.playerapp;

import java.util.HashMap;

public class LambdaEventSearchRequestClass {

    public String startDate, endDate, gameType;
    public HashMap<String, String> center;
    public String searchString;
    public String userId;
    public String distance;

    public LambdaEventSearchRequestClass(String startDate, String endDate, String gameType,
                                         HashMap<String, String> center, double range, String searchString, String userId)
    {
        this.startDate = startDate;
        this.endDate = endDate;
        this.gameType = gameType;
        this.center = center;
        // Distance is kept only together with a center. For example, a center with range 25 gives
        // "25.0", while a null center gives null whatever the range.
        if(center == null)
        {
            distance = null;
        }
        else {
            distance = String.valueOf(range);
        }
        this.searchString = searchString;
        this.userId = userId;
    }
}
