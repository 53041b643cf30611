/*
 * Pairs a pairing id with a map of game data; the map arrives as a raw HashMap and is stored as
 * given.
 */
package com.ralvalix.playerapp;

import java.util.HashMap;

public class LambdaBoardGameRequestClass {
    public String pairingId;
    public HashMap<String, Object> gameData;

    public LambdaBoardGameRequestClass(String pairingId, HashMap data){
        this.pairingId = pairingId;
        this.gameData = data;
    }
}
