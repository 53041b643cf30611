/*
 * One row of the game-system list: either a manufacturer header (header set, gameSystem null) or a
 * game system (gameSystem set, header null). equals compares headers by text and systems by name,
 * which the list lookups in GameSystemContent depend on.
 */
package com.ralvalix.playerapp;

public class GameSystemEntry {
    public BCPGameSystem gameSystem;
    public String header;

    public GameSystemEntry(BCPGameSystem aGameSystem) {
        this.gameSystem = aGameSystem;
        this.header = null;
    }

    public GameSystemEntry(String aHeader) {
        this.header = aHeader;
        this.gameSystem = null;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (obj.getClass() == GameSystemEntry.class) {
            GameSystemEntry other = (GameSystemEntry) obj;

            // Entries of different kinds, or entries with both fields null, are never equal.
            if (other.gameSystem == null && this.gameSystem == null && other.header != null && this.header != null) {
                return this.header.equals(other.header);
            }

            if (other.gameSystem != null && this.gameSystem != null && other.header == null && this.header == null) {
                return other.gameSystem.name.equals(this.gameSystem.name);
            }
        }

        return false;
    }
}
