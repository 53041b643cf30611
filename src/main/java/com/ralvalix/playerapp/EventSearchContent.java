/*
 * Holds process-wide static state for one event search: the filter values, the result list with a
 * map keyed by list position, and references to the fragment that owns the progress dialog and to
 * the RecyclerView to refresh. setDefaults resets the filters. searchEvents clears the results,
 * shows a blocking dialog and passes the filters to Event.loadEventsForGameSystem. Its callback
 * keeps only events marked showOnline, sorts them by date, fills both collections, hides the
 * dialog and refreshes the adapter. setCaller must be called before a search completes, because
 * the callback calls caller.getAdapter() on every path.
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

public class EventSearchContent {

    /**
     * Events found by the last search, sorted by date.
     */
    public static final List<EventItem> EVENTS = new ArrayList<EventItem>();

    /**
     * The same events, keyed by their position in the list.
     */
    public static final Map<String, EventItem> EVENTS_MAP = new HashMap<String, EventItem>();

    /**
     * Filter values that searchEvents passes unchanged to the loader; setDefaults resets all of
     * them.
     */
    static String searchString;
    static String userId;
    static double distanceInMeters;
    static String latitude;
    static String longitude;
    static String address;

    static Date startDate;
    static Date endDate;
    static BCPGameSystem gameSystem;

    /**
     * Subscribers start 14 days back, others 3. The end is start plus 21 days, so it falls 7 days
     * ahead for subscribers and 18 days ahead otherwise.
     */
    public static void setDefaults() {
        EventSearchContent.showFilter = true;

        Calendar calendar = Calendar.getInstance();
        // A missing current user is treated as unsubscribed.
        if (User.getCurrentUser() != null && User.getCurrentUser().subscribed) {
            calendar.add(Calendar.DATE, -14);
        } else {
            calendar.add(Calendar.DATE, -3);
        }
        EventSearchContent.gameSystem = null;
        EventSearchContent.startDate = calendar.getTime();

        // The calendar still holds the start date here, so this adds 21 days to the start, not to
        // today.
        calendar.add(Calendar.DATE, 7*3);
        EventSearchContent.endDate = calendar.getTime();

        EventSearchContent.latitude = null;
        EventSearchContent.longitude = null;
        EventSearchContent.address = null;
        // Default radius of 50 miles, converted to meters by Event.METERS_PER_MILE.
        EventSearchContent.distanceInMeters = 50 * Event.METERS_PER_MILE;
        EventSearchContent.searchString = null;
        EventSearchContent.userId = null;
    }

    public static boolean showFilter = true;


    public static void searchEvents(Context context) {
        // Clears before loading, so a failed load leaves both collections empty.
        EventSearchContent.EVENTS.clear();
        EventSearchContent.EVENTS_MAP.clear();
        EventSearchContent.startLoadingDialog("Loading events...");
        Event.loadEventsForGameSystem(EventSearchContent.gameSystem, EventSearchContent.startDate, EventSearchContent.endDate,
                EventSearchContent.latitude, EventSearchContent.longitude, EventSearchContent.distanceInMeters,
                EventSearchContent.searchString, EventSearchContent.userId, context, new BCPArrayCallback<ArrayList>() {
            @Override
            public void done(ArrayList events, Exception e) {
                // A null list takes the else path; the exception argument is not checked, so any
                // non-null list is used.
                if (events != null) {
                    ArrayList<EventItem> allEvents = new ArrayList<>();
                    for(int i = 0; i < events.size(); i++ ){
                        // Each raw element is cast to Gson's LinkedTreeMap before wrapping; any
                        // other element type throws ClassCastException.
                        EventItem currentEvent = new EventItem((LinkedTreeMap) events.get(i));
                        if (currentEvent.showOnline) {
                            allEvents.add(currentEvent);
                        }
                    }
                    // Sorts by actualDate ascending, and ties return 0; Collections.sort is
                    // stable, so equal dates keep their response order.
                    Collections.sort(allEvents, new Comparator<EventItem>() {
                        @Override
                        public int compare(EventItem event1, EventItem event2) {
                            if (event1.actualDate.after(event2.actualDate)) {
                                return 1;
                            }
                            else if (event1.actualDate.before(event2.actualDate)) {
                                return -1;
                            }
                            return 0;
                        }
                    });

                    // List index i becomes the string key i, so EVENTS_MAP entry "0" is the same
                    // item as EVENTS index 0, the earliest event.
                    int maxCount = allEvents.size();
                    for (int i = 0; i < maxCount; i++) {
                        EventSearchContent.addEvent(allEvents.get(i), i);

                    }
                    EventSearchContent.hideLoadingDialog();
                    EventSearchContent.caller.getAdapter().notifyDataSetChanged();
                }
                else {
                    EventSearchContent.hideLoadingDialog();
                    EventSearchContent.caller.getAdapter().notifyDataSetChanged();
                }
            }
        });
    }

    public static EventSearchFragment frag;
    private static RecyclerView caller;


    public static void setFragment(EventSearchFragment eventSearchFragment) {
        frag = eventSearchFragment;
    }

    /**
     * Builds a new dialog on every call and stores it in frag.progress; does nothing while no
     * fragment is set.
     */
    public static void startLoadingDialog(String message) {
        if (frag != null) {
            frag.progress = new ProgressDialog(frag.getActivity());
            frag.progress.setTitle("Loading");
            frag.progress.setMessage(message);
            frag.progress.setCancelable(false); // the dialog cannot be dismissed by the user
            frag.progress.show();
        }
    }

    public static void hideLoadingDialog() {
        // Dismisses only a dialog that exists and is showing, so an extra call or a missing
        // fragment does nothing.
        if (frag != null && frag.progress != null && frag.progress.isShowing()) {
            frag.progress.dismiss();
        }
    }

    public static void setCaller(RecyclerView view) {
        caller = view;
    }

    private static void addEvent(EventItem item, int position) {
        EVENTS.add(item);
        EVENTS_MAP.put(String.valueOf(position), item);
    }
}
