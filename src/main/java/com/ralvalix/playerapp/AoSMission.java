package com.ralvalix.playerapp;

import com.parse.ParseObject;

/**
 * One Age of Sigmar mission of an event. The pointer may come without data when the event query
 * did not include AoSMissions, so each absent key gets a default: an empty name, URL and
 * victory conditions, and order 0.
 */
public class AoSMission {
    public String missionName;
    public String victoryConditions;
    public String missionUrl;
    public int orderNumber;
    public final ParseObject parseSelf;

    public AoSMission(ParseObject aRaw) {
        this.missionName = aRaw.containsKey("missionName") ? aRaw.getString("missionName") : "";
        this.missionUrl = aRaw.containsKey("missionUrl") ? aRaw.getString("missionUrl") : "";
        this.orderNumber = aRaw.containsKey("orderNumber") ? aRaw.getInt("orderNumber") : 0;
        this.victoryConditions = aRaw.containsKey("victoryConditions") ? aRaw.getString("victoryConditions") : "";
        this.parseSelf = aRaw;
    }
}
