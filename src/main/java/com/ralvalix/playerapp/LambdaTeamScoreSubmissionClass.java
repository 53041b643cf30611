/*
 * Pairs a pairing id with a typed map of game data for a team score; both are stored as given.
 */
package com.ralvalix.playerapp;

import java.util.HashMap;

public class LambdaTeamScoreSubmissionClass {
    public String pairingId;
    public HashMap<String, Object> gameData;

    public LambdaTeamScoreSubmissionClass(String pairingId, HashMap<String, Object> data){
        this.pairingId = pairingId;
        this.gameData = data;
    }
}
