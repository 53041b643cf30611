/*
 * Builds a list-search request from optional filters and hands it to AmazonUtil.searchLists,
 * passing the result straight back through the caller's callback. A null game system, null dates
 * or missing coordinates leave the matching request fields null.
 */
package com.ralvalix.playerapp;

import android.content.Context;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class BCPArmyList {

    /**
     * Converts the shared search radius from meters to miles: 16093.4 meters gives 10.0.
     */
    public static double METERS_PER_MILE = 1609.34;

    public BCPArmyList() {}

    public static void loadListsForGameSystem(BCPGameSystem gameSystem, Date startDate, Date endDate, String latitude, String longitude, double distance, String searchTerms, String sortField, String sortDirection, Context context, final BCPArrayCallback<ArrayList> callback) {

        HashMap<String, String> mapData = null;

        // Location is sent only when both coordinates are non-empty; otherwise mapData stays null.
        if (latitude != null && !latitude.isEmpty() && longitude != null && !longitude.isEmpty()) {
            mapData = new HashMap<>();
            mapData.put("latitude", latitude);
            mapData.put("longitude", longitude);
        }

        String gameSystemStr = null;
        if (gameSystem != null) {
            gameSystemStr = String.valueOf(gameSystem.code);
        }

        // Dates are formatted with millisecond precision and a literal Z suffix.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        String startDateStr = null;
        if (startDate != null) {
            startDateStr = dateFormat.format(startDate);
        }
        String endDateStr = null;
        if (endDate != null) {
            endDateStr = dateFormat.format(endDate);
        }

        // the search radius comes from the shared search settings, not the distance argument
        LambdaListSearchRequestClass searchRequest = new LambdaListSearchRequestClass(startDateStr, endDateStr, gameSystemStr, mapData, Double.valueOf(ListSearchContent.distanceInMeters / METERS_PER_MILE), searchTerms, sortDirection, sortField);

        // The inner callback passes the list and error through unchanged.
        AmazonUtil.searchLists(searchRequest, context, new BCPArrayCallback<ArrayList>() {
            @Override
            public void done(ArrayList list, Exception e) {
                callback.done(list, e);
            }
        });
    }

}
