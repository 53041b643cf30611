package com.ralvalix.playerapp;

import com.parse.ParseObject;

/**
 * A NOVA secondary mission chosen in a game. No game query includes these pointers, so the name
 * stays empty unless the object arrives with data.
 */
public class BCPSubMission {

    public final String missionName;
    public final ParseObject parseSelf;

    public BCPSubMission(ParseObject subMission)
    {
        missionName = subMission.containsKey("missionName") ? subMission.getString("missionName") : "";
        parseSelf = subMission;
    }
}
