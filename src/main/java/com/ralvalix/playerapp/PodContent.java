/*
 * Static store of the events shown by the pod list, together with the pod fragment that owns its
 * loading dialog. loadEvents replaces the list and the map together. The map keys are 0-based
 * positions, so three events get keys "0", "1" and "2". The dialog helpers do nothing until
 * setFragment has been called.
 */
package com.ralvalix.playerapp;

import android.app.ProgressDialog;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the events shown by the pod list.
 */
public class PodContent {

    /**
     * The loaded events.
     */
    public static final List<FullEvent> EVENTS = new ArrayList<FullEvent>();

    /**
     * The loaded events, by position.
     */
    public static final Map<String, FullEvent> EVENT_MAP = new HashMap<String, FullEvent>();
    public static RecyclerView caller;
    private static PodFragment frag;

    public static void loadEvents(ArrayList<FullEvent> events) {
        // Both collections are cleared first, so a shorter new list leaves no stale keys.
        clearEvents();

        for (int i = 0; i < events.size(); i++) {
            addEvent(events.get(i), i);
        }
    }

    public static void dismissFragment() {
        if (frag != null) {
            frag.dismiss();
        }
    }

    public static void setFragment(PodFragment f) {
        frag = f;
    }

    public static void startLoadingDialog() {
        if (frag != null) {
            frag.progress = new ProgressDialog(frag.getActivity());
            frag.progress.setTitle("Loading");
            frag.progress.setMessage("Loading players...");
            frag.progress.setCancelable(false);
            frag.progress.show();
        }
    }

    public static void hideLoadingDialog() {
        // Only a dialog that is actually showing is dismissed, so an extra call is harmless.
        if (frag != null && frag.progress != null && frag.progress.isShowing()) {
            frag.progress.dismiss();
        }
    }

    public static void setCaller(RecyclerView view) {
        caller = view;
    }

    private static void addEvent(FullEvent item, int index) {
        EVENTS.add(item);
        EVENT_MAP.put(String.valueOf(index), item);
    }

    private static void clearEvents() {
        EVENTS.clear();
        EVENT_MAP.clear();
    }
}
