/*
 * Holds one game's number, result and score text. It is built either from positional values or
 * from a decoded map: a Firebase HashMap or a Gson LinkedTreeMap.
 */
package com.ralvalix.playerapp;

import com.google.gson.internal.LinkedTreeMap;

import java.util.HashMap;

public class PlacingGame {
    public int gameNumber;
    public String gameScore;
    public int gameResult;

    public PlacingGame(String gameScore, int gameNumber, int gameResult) {
        this.gameScore = gameScore;
        this.gameNumber = gameNumber;
        this.gameResult = gameResult;
    }
    public PlacingGame(HashMap<String, Object> snapshot) {
        // gameNum and gameResult must be present as Long. A missing key or another type throws out
        // of the constructor, and intValue keeps only the low 32 bits.
        this.gameNumber = new Long((long) snapshot.get("gameNum")).intValue();
        this.gameResult = new Long((long) snapshot.get("gameResult")).intValue();
        try {
            // A Long score becomes digits, so 7 gives "7". A String score falls through to the
            // second cast. A null score throws here, then the String cast leaves gameScore null.
            this.gameScore = new Long((long) snapshot.get("gamePoints")).toString();
        } catch (Exception e) {
            try {
                this.gameScore = (String) snapshot.get("gamePoints");
            } catch (Exception f) {
                this.gameScore = "";
            }
        }
    }
    public PlacingGame(LinkedTreeMap<String, Object> snapshot) {
        // Numbers must be Double here. intValue truncates toward zero, so 2.9 gives 2.
        this.gameNumber = new Double((double) snapshot.get("gameNum")).intValue();
        this.gameResult = new Double((double) snapshot.get("gameResult")).intValue();
        try {
            // Double.toString keeps the decimal, so 7.0 gives "7.0", unlike the "7" from the
            // HashMap constructor.
            this.gameScore = new Double((double) snapshot.get("gamePoints")).toString();
        } catch (Exception e) {
            try {
                this.gameScore = (String) snapshot.get("gamePoints");
            } catch (Exception f) {
                this.gameScore = "";
            }
        }
    }
}
