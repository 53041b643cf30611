/*
 * A list row that is either an army or a faction header: each constructor sets one field and nulls
 * the other. Headers are equal when their header strings match, and armies are equal when their
 * army names match. A header and an army, or entries with a null header on both sides, are never
 * equal.
 */
package com.ralvalix.playerapp;

public class FactionEntry {

    public Army army;
    public String factionHeader;

    public FactionEntry(Army army) {
        this.army = army;
        this.factionHeader = null;
    }

    public FactionEntry(String factionHeader) {
        this.factionHeader = factionHeader;
        this.army = null;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj.getClass() != FactionEntry.class) {
            return false;
        }
        FactionEntry faction = (FactionEntry) obj;
        if (faction.army == null && this.army == null &&
                faction.factionHeader != null && this.factionHeader != null) {
            return this.factionHeader.equals(faction.factionHeader);
        }
        else if (faction.army != null && this.army != null &&
                faction.factionHeader == null && this.factionHeader == null) {
            // Two separate Army objects with the same name count as equal here, so list lookups
            // treat them as one row.
            return faction.army.name.equals(this.army.name);
        }
        return false;
    }
}
