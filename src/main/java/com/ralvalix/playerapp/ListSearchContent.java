/*
 * Holds list-search parameters and results as static state shared across the app. setDefaults
 * fills the parameters, and setFragment and setCaller supply the progress-dialog host and the
 * RecyclerView. searchLists then clears the results, shows a dialog and calls
 * BCPArmyList.loadListsForGameSystem. Its callback flattens each event into an event entry
 * followed by its placings, hides the dialog and refreshes the RecyclerView's adapter. setCaller
 * must come before a successful response, because the callback uses caller directly.
 */
package com.ralvalix.playerapp;

import android.app.ProgressDialog;
import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the list search parameters and the loaded search results.
 * <p>
 */
public class ListSearchContent {
    public static final List<ListSearchEntry> LISTS = new ArrayList<>();

    public static final Map<String, ListSearchEntry> LISTS_MAP = new HashMap<>();

    public static ListSearchFragment frag;
    private static RecyclerView caller;

    // Search parameters
    static BCPGameSystem gameSystem;
    static Date startDate;
    static Date endDate;
    static String latitude;
    static String longitude;
    static String address;
    static double distanceInMeters;
    static String searchString;
    static String factionId;
    static String faction;
    static String userId;

    // Search with default arguments
    public static void setDefaults() {
        Calendar calendar = Calendar.getInstance();
        // The window runs from 14 days before now to 7 days after, since the end date adds 21 days
        // to the already shifted calendar.
        calendar.add(Calendar.DAY_OF_YEAR, -14); // look 2 weeks back until 1 week ahead

        gameSystem = null;
        startDate = calendar.getTime();
        calendar.add(Calendar.DAY_OF_YEAR, 21);
        endDate = calendar.getTime();
        latitude = null;
        longitude = null;
        address = null;
        // A 50-mile radius, converted to meters.
        distanceInMeters = BCPArmyList.METERS_PER_MILE * 50.0;
        searchString = null;
        factionId = null;
        faction = null;
        userId = null;
    }

    public static void searchLists(Context context) {
        // Clearing both collections also restarts the ids at 1, so old results and keys do not mix
        // with the new ones.
        LISTS.clear();
        LISTS_MAP.clear();
        startLoadingDialog("Loading lists...");
        BCPArmyList.loadListsForGameSystem(gameSystem,
                startDate,
                endDate,
                latitude,
                longitude,
                distanceInMeters,
                searchString,
                factionId,
                userId,
                context,
                new BCPArrayCallback<ArrayList>() {
                    @Override
                    public void done(ArrayList response, Exception e) {
                        if ((response != null) && (e == null)) {
                            // A single counter numbers events and placings together. For example,
                            // an event with two placings gets key "1" and its placings "2" and
                            // "3", and the next event gets "4".
                            int count = 1;

                            for (int i = 0; i < response.size(); i++) {
                                Event event = new Event((LinkedTreeMap) response.get(i));
                                ArrayList<LinkedTreeMap> rawPlacings = (ArrayList<LinkedTreeMap>) ((LinkedTreeMap)response.get(i)).get("placings");
                                ArrayList<Placing> placings = new ArrayList<Placing>();

                                for (int j = 0; j < rawPlacings.size(); j++) {
                                    placings.add(new Placing((LinkedTreeMap) rawPlacings.get(j)));
                                }

                                // The event is added before its placings, so each event's placings
                                // follow it in LISTS.
                                addList(new ListSearchEntry(event), count++);

                                // Sort placings so listing is in ascending placing order
                                Collections.sort(placings, new Comparator<Placing>() {
                                    @Override
                                    public int compare(final Placing o1, final Placing o2) {
                                        // Orders placings by ascending placing number. Ties return
                                        // 0, and Collections.sort is stable, so tied placings keep
                                        // their response order.
                                        return (o1.placing < o2.placing ? -1 : (o1.placing > o2.placing ? 1:0));
                                    }
                                });

                                for (int j = 0; j < placings.size(); j++) {
                                    // Each placing entry carries its event's hideLists flag.
                                    addList(new ListSearchEntry(placings.get(j), event.hideLists), count++);
                                }
                            }
                            hideLoadingDialog();
                            caller.getAdapter().notifyDataSetChanged();
                            return;
                        }
                        // On a null response or an error, only the dialog is dismissed, and the
                        // results stay empty.
                        hideLoadingDialog();
                    }
                });

    }

    public static void setFragment(ListSearchFragment f) {
        frag = f;
    }

    /**
     * Does nothing without a fragment. The dialog is stored on frag.progress so that
     * hideLoadingDialog can dismiss it later.
     */
    public static void startLoadingDialog(String reason) {
        if (frag != null) {
            frag.progress = new ProgressDialog(frag.getActivity());
            frag.progress.setTitle("Loading");
            frag.progress.setMessage(reason);
            frag.progress.setCancelable(false);
            frag.progress.show();
        }
    }

    public static void hideLoadingDialog() {
        // Skips the call when there is no fragment or dialog, or the dialog is already closed.
        if ((frag != null) && (frag.progress != null) && (frag.progress.isShowing())){
            frag.progress.dismiss();
        }
    }

    public static void setCaller(RecyclerView c) {
        caller = c;
    }

    /**
     * The list keeps display order, and the map finds the same entry by its id string.
     */
    private static void addList(ListSearchEntry item, int id) {
        LISTS.add(item);
        LISTS_MAP.put(String.valueOf(id), item);
    }
}
