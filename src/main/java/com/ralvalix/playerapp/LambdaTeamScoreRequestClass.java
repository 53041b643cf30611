/*
 * Carries the event id and pairing id that identify one team pairing.
 */
package com.ralvalix.playerapp;

public class LambdaTeamScoreRequestClass {
    String eventId;
    String pairingId;

    public LambdaTeamScoreRequestClass(String eventId, String pairingId){
        this.eventId = eventId;
        this.pairingId = pairingId;
    }
}
