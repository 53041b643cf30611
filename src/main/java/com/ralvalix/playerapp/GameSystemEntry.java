package com.ralvalix.playerapp;

/**
 * A list row that is either a manufacturer header or a game system, never both.
 */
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

    /**
     * Headers are equal by header text and systems by game-system name. A header never equals a
     * system.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (obj.getClass() == GameSystemEntry.class) {
            GameSystemEntry g1 = (GameSystemEntry) obj;

            if (g1.gameSystem == null && this.gameSystem == null && g1.header != null && this.header != null) {
                return this.header.equals(g1.header);
            }

            if (g1.gameSystem != null && this.gameSystem != null && g1.header == null && this.header == null) {
                return g1.gameSystem.name.equals(this.gameSystem.name);
            }
        }

        return false;
    }
}
