package com.ralvalix.playerapp;

/**
 * An entry in the list search results: either an event or a placing
 */
public class ListSearchEntry {
    /**
     * Exactly one of event or placing is set. hideLists is copied from the event for placings and
     * is always false for event entries.
     */
    public Event event;
    public Placing placing;
    public boolean hideLists;

    public ListSearchEntry(Event e) {
        event = e;
        placing = null;
        hideLists = false;
    }

    public ListSearchEntry(Placing p, boolean hideLists) {
        placing = p;
        event = null;
        this.hideLists = hideLists;
    }
}
