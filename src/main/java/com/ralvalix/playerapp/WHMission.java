/*
 * Holds one mission's name, URL, victory conditions and order number together with the ParseObject
 * behind them. The values come either from explicit arguments or from that object's fields of the
 * same names.
 */
package com.ralvalix.playerapp;

import com.parse.ParseObject;

public class WHMission {
    public String missionName;
    public String victoryConditions;
    public String missionUrl;
    public int orderNumber;
    public final ParseObject parseSelf;

    public WHMission(String aMissionName, String aMissionUrl, int aOrderNumber, String aVictoryConditions, ParseObject aRaw) {
        this.missionName = aMissionName;
        this.missionUrl = aMissionUrl;
        this.orderNumber = aOrderNumber;
        this.victoryConditions = aVictoryConditions;
        this.parseSelf = aRaw;
    }

    public WHMission(ParseObject aRaw) {
        this.missionName = aRaw.getString("missionName");
        this.missionUrl = aRaw.getString("missionUrl");
        this.orderNumber = aRaw.getInt("orderNumber");
        this.victoryConditions = aRaw.getString("victoryConditions");
        this.parseSelf = aRaw;
    }

    /**
     * Orders ascending by orderNumber against an ITCMission: 2 compared with 5 gives a negative
     * result, and equal numbers give 0.
     */
    public int compareTo(ITCMission b) {
        return new Integer(this.orderNumber).compareTo(new Integer(b.orderNumber));
    }
}
