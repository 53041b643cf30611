/*
 * Holds a tertiary mission's name and description together with the Parse object they came from.
 */
package com.ralvalix.playerapp;

import com.parse.ParseObject;

public class ITCTertiaryMission {

    public final String missionName;
    public final String missionDescription;
    public final ParseObject parseSelf;

    public ITCTertiaryMission(String missionName, String missionDescription, ParseObject parseSelf)
    {
        this.missionName = missionName;
        this.missionDescription = missionDescription;
        this.parseSelf = parseSelf;
    }

    /**
     * Reads the name and description strings directly from the Parse object and keeps the object
     * itself in parseSelf.
     */
    public ITCTertiaryMission(ParseObject tertiaryMission)
    {
        missionName = tertiaryMission.getString("missionName");
        missionDescription = tertiaryMission.getString("missionDescription");
        parseSelf = tertiaryMission;
    }
}
