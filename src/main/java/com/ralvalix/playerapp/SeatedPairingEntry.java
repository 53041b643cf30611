/*
 * One pairings-list row: a pairing with a null player is the pairing's header row; otherwise the
 * row is one player within that pairing.
 */
package com.ralvalix.playerapp;

public class SeatedPairingEntry  {

    public BCPSeatedPairingPlayerModel player;
    public BCPSeatedPairingListModel pairing;

    public SeatedPairingEntry(BCPSeatedPairingPlayerModel p, BCPSeatedPairingListModel pr){
        pairing = pr;
        player = p;
    }

    public SeatedPairingEntry(BCPSeatedPairingListModel pr){
        pairing = pr;
        player = null;
    }
}
