/*
 * Each constructor sets either a placing or a pod name and leaves the other null, so one list can
 * hold both kinds of entry.
 */
package com.ralvalix.playerapp;

public class PlacingEntry {
    public Placing placing;
    public String podName;

    public PlacingEntry(Placing placing) {
        this.placing = placing;
        podName = null;
    }

    public PlacingEntry(String podName) {
        this.placing = null;
        this.podName = podName;
    }
}
