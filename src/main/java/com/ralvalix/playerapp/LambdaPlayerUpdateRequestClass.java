/*
 * Carries the id of the player to update.
 */
package com.ralvalix.playerapp;

public class LambdaPlayerUpdateRequestClass {

    public String playerId;

    public LambdaPlayerUpdateRequestClass(String playerId){
        this.playerId = playerId;
    }
}
