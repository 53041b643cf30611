/*
 * Carries a player id, an event id and a list payload held in a map with a single entry.
 */
package com.ralvalix.playerapp;

import java.util.HashMap;
import java.util.List;

public class LambdaListRequestClass {
    String playerId;
    String eventId;
    HashMap<String, Object> listInfo;

    /**
     * Leaves every field null.
     */
    public LambdaListRequestClass()
    {
    }

    public LambdaListRequestClass(String playerId, String eventId, String list, boolean isXws){
        this.playerId = playerId;
        this.eventId = eventId;
        this.listInfo = new HashMap<>();
        // The same text goes under "xws" when isXws is true and under "listText" otherwise, so
        // exactly one of the two keys is present.
        if(isXws) {
            listInfo.put("xws", list);
        }
        else {
            listInfo.put("listText", list);
        }
    }

    /**
     * The image names go in as one list under the key "listImages".
     */
    public LambdaListRequestClass(String playerId, String eventId, List<String> imageNameList){
        this.playerId = playerId;
        this.eventId = eventId;
        listInfo = new HashMap<>();
        listInfo.put("listImages", imageNameList);
    }
}
