/*
 * Wraps one roster row that is either a team or a player; the constructor used leaves the other
 * field null.
 */
package com.ralvalix.playerapp;

public class RosterEntry {

    public TeamPlayer teamPlayer;
    public Player player;


    public RosterEntry(TeamPlayer tp){
        this.teamPlayer = tp;
        this.player = null;
    }

    public RosterEntry(Player p){
        this.player = p;
        this.teamPlayer = null;
    }
}
