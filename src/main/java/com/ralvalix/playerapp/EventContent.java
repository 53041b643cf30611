/*
 * Holds the event lists that the event screens show, as shared static state, and fills them from
 * asynchronous queries on Event. Each load clears its target list, shows a progress dialog on the
 * registered fragment, and takes a new load number. Its callback rebuilds the list and tells the
 * registered RecyclerView's adapter to refresh. EventFragment registers those views, and its
 * adapters wrap these same list objects, so a refresh shows the new rows in place. The all-events,
 * per-type and search loads fill EVENTS and EVENT_MAP. The my-events load sorts its results and
 * splits them into past, current and future lists around a six-day window.
 */
package com.ralvalix.playerapp;

import android.app.ProgressDialog;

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

public class EventContent {

    /**
     * Backing list for the untabbed view; cleared at the start of every load and search, and given
     * a single "No events found." row when a query returns a null or empty list.
     */
    public static final List<EventItem> EVENTS = new ArrayList<EventItem>();
    /**
     * Tab lists, filled only by the my-events load; one event can land in more than one of them,
     * and each gets its own placeholder row when nothing lands in it.
     */
    public static final List<EventItem> EVENTS_CURRENT = new ArrayList<EventItem>();
    public static final List<EventItem> EVENTS_PAST = new ArrayList<EventItem>();
    public static final List<EventItem> EVENTS_FUTURE = new ArrayList<EventItem>();

    private static final int COUNT = 25;

    /**
     * The two negative values pick the fixed queries, so any value of zero or more can be sent on
     * as a type to Event.getEventsOfType.
     */
    public static final int VIEWTYPE_MYEVENTS = -1;
    public static final int VIEWTYPE_ALLEVENTS = -2;

    /**
     * Which tab list an EventFragment shows; EventFragment uses -1, which matches none of these,
     * for the untabbed list.
     */
    public static final int DATES_VIEWED_CURRENT = 0;
    public static final int DATES_VIEWED_FUTURE = 1;
    public static final int DATES_VIEWED_PAST = 2;

    /**
     * Lookup by EventItem.id for items added through addEvent; put replaces an earlier item with
     * the same id, and load does not clear this map.
     */
    public static final Map<String, EventItem> EVENT_MAP = new HashMap<String, EventItem>();

    /**
     * View over EVENTS, refreshed when an untabbed load or search finishes; while it is null the
     * refresh is skipped, but EVENTS still holds the rows for an adapter attached later.
     */
    public static RecyclerView caller;
    /**
     * Views over the three tab lists, set by tab EventFragment instances and refreshed on the UI
     * thread after a my-events load.
     */
    public static RecyclerView pastCaller;
    public static RecyclerView currentCaller;
    public static RecyclerView futureCaller;

    /**
     * Untabbed fragment whose progress field holds the loading dialog for all loads except
     * my-events.
     */
    public static EventFragment frag;
    /**
     * Owner of the tab loading dialog and source of the activity for the my-events query and the
     * UI-thread posts; it must be set before a my-events load starts, because the query takes its
     * activity.
     */
    public static EventListTabFragment tabFrag;

    /**
     * View type of the latest load; the per-type branch reads this field rather than its vt
     * argument.
     */
    public static int viewType;

    /**
     * Counts the loads started. A callback whose load is no longer the latest adds nothing, so a
     * reload before the first answer arrives does not mix two queries in the shared lists.
     */
    private static int loadCount;

    /**
     * Makes sure the game system list is present before querying events. When the list is null or
     * empty, load runs from the loader's callback, which ignores any error it reports; otherwise
     * load runs at once.
     */
    public static void loadEvents(final int vt){
        if (BCPGameSystem.ALL_GAME_SYSTEMS == null || BCPGameSystem.ALL_GAME_SYSTEMS.size() == 0)
        {
            BCPGameSystem.loadAllGameSystems(new BCPStringCallback<String>() {
                @Override
                public void done(String object, Exception e) {
                    load(vt);
                }
            });
        }else{
            load(vt);
        }
    }


    /**
     * Starts the query that vt selects, after clearing EVENTS and taking a new load number. A vt
     * below -2 only clears the list and takes the number, so any pending answer is then discarded.
     */
    public static void load(int vt) {
        EVENTS.clear();
        viewType = vt;
        // Captured by the callbacks below and compared with loadCount when each one runs.
        final int load = ++loadCount;

        if(vt == VIEWTYPE_ALLEVENTS) {

            startLoadingDialog();

            Event.getFutureEvents(new BCPEventCallback<ArrayList>() {
                @Override
                public void done(ArrayList events, Exception e) {
                    if (load != loadCount) {
                        return;
                    }
                    // Only the current load hides the dialog, so a dropped answer leaves the newer
                    // load's dialog showing.
                    hideLoadingDialog();

                    // When there is no exception, events is taken to be non-null. An exception
                    // with a non-empty list leaves EVENTS empty.
                    if (e == null) {

                        for (int i = 0; i < events.size(); i++) {
                            String loc = "";
                            // Builds the location text. City "Austin" with state "TX" gives
                            // "Austin TX". A city of "errCity" leaves just the state, and a state
                            // of "errState" leaves just the city. A null part, or both markers,
                            // leaves it empty.
                            if (((Event) events.get(i)).city != null && ((Event) events.get(i)).state != null && !((Event) events.get(i)).city.equals("errCity") && !((Event) events.get(i)).state.equals("errState")) {
                                loc = ((Event) events.get(i)).city + " " + ((Event) events.get(i)).state;

                            } else if (((Event) events.get(i)).city != null && ((Event) events.get(i)).state != null && ((Event) events.get(i)).city.equals("errCity") && !((Event) events.get(i)).state.equals("errState")) {
                                loc = ((Event) events.get(i)).state;
                            } else if (((Event) events.get(i)).city != null && ((Event) events.get(i)).state != null && ((Event) events.get(i)).state.equals("errState") && !((Event) events.get(i)).city.equals("errCity")) {
                                loc = ((Event) events.get(i)).city;
                            }
                            // The loop index is the first argument, so rows are numbered 0, 1, 2
                            // in the order the query returned them.
                            addEvent(createRealEvent(i, ((Event) events.get(i)).eventName, loc, ((Event) events.get(i)).photoUrl, ((Event) events.get(i)).eventId, ((Event) events.get(i)).date, ((Event) events.get(i)).gameSystem,((Event) events.get(i)).sponsored));
                        }
                    }
                    // A null or empty list, with or without an exception, becomes one placeholder
                    // row at position 1.
                    if (events == null || events.size() == 0) {
                        addEvent(createRealEvent(1, "No events found.", "", "", "", "","",false));
                    }


                    if (caller != null){
                        caller.getAdapter().notifyDataSetChanged();
                    }
                }
            });

        } else if(vt == VIEWTYPE_MYEVENTS) {

            // The tab lists are emptied before the query rather than in the callback; rows come
            // back only when this load's answer arrives.
            EVENTS_PAST.clear();
            EVENTS_CURRENT.clear();
            EVENTS_FUTURE.clear();

            startTabLoadingDialog();

            Event.getMyEventsLambda(tabFrag.getActivity(),new BCPEventCallback<ArrayList>() {
                @Override
                public void done(ArrayList events, Exception e) {
                    if (load != loadCount) {
                        return;
                    }
                    hideTabLoadingDialog();

                    // Items are built from the answer's raw maps before they are sorted and split.
                    final ArrayList<EventItem> newEvents = new ArrayList<EventItem>();
                    if (e == null) {
                        if (events != null && events.size() > 0)
                        {
                            for (int i = 0; i < events.size(); i++) {
                                newEvents.add(new EventItem((LinkedTreeMap) events.get(i)));
                            }

                            // Newest first: when a starts before b this returns 1, so later
                            // actualDate values move to the front, and each tab list keeps that
                            // order.
                            Collections.sort(newEvents, new Comparator<EventItem>() {
                                @Override
                                public int compare(EventItem a, EventItem b) {
                                    if (a.actualDate.before(b.actualDate)) {
                                        return 1;
                                    } else if (a.actualDate.after(b.actualDate)) {
                                        return -1;
                                    } else {
                                        return 0;
                                    }
                                }
                            });

                            // The window runs from three days before to three days after the
                            // moment the answer is handled.
                            Calendar pastCal = Calendar.getInstance();
                            pastCal.add(Calendar.DAY_OF_YEAR, -3);

                            Calendar futureCal = Calendar.getInstance();
                            futureCal.add(Calendar.DAY_OF_YEAR, 3);

                            for (int i = 0; i < newEvents.size(); i++) {
                                // Past takes any event that starts or ends before the window.
                                if (newEvents.get(i).actualDate.before(pastCal.getTime()) || newEvents.get(i).actualEndDate.before(pastCal.getTime())) {
                                    EVENTS_PAST.add(newEvents.get(i));
                                }

                                // Future takes any event that starts or ends after the window.
                                if (newEvents.get(i).actualDate.after(futureCal.getTime()) || newEvents.get(i).actualEndDate.after(futureCal.getTime())) {
                                    EVENTS_FUTURE.add(newEvents.get(i));
                                }

                                // Current takes an event whose start or end falls inside the
                                // window, or that spans the whole window. The three tests are
                                // independent, so an event that began ten days ago and ends
                                // tomorrow goes into both past and current. The comparisons are
                                // strict, so a date exactly on a window edge counts as neither
                                // inside nor outside it.
                                if ((newEvents.get(i).actualDate.after(pastCal.getTime()) && newEvents.get(i).actualDate.before(futureCal.getTime())) || (newEvents.get(i).actualEndDate.after(pastCal.getTime()) && newEvents.get(i).actualEndDate.before(futureCal.getTime()))
                                        || (newEvents.get(i).actualDate.before(pastCal.getTime()) && newEvents.get(i).actualEndDate.after(futureCal.getTime()))) {
                                    EVENTS_CURRENT.add(newEvents.get(i));
                                }
                            }

                            // Each empty tab gets its own placeholder row at position 1, so all
                            // three lists hold at least one row after this branch.
                            if (EVENTS_PAST.size() == 0) {
                                EVENTS_PAST.add(createRealEvent(1, "No past events found.", "", "", "", "","",false));
                            }

                            if (EVENTS_CURRENT.size() == 0) {
                                EVENTS_CURRENT.add(createRealEvent(1, "No current events found.", "", "", "", "","",false));
                            }

                            if (EVENTS_FUTURE.size() == 0) {
                                EVENTS_FUTURE.add(createRealEvent(1, "No future events found.", "", "", "", "","",false));
                            }

                            // Also dismisses the untabbed dialog if one is showing, on top of the
                            // tab dialog hidden above.
                            hideLoadingDialog();
                            // Each refresh is posted to the UI thread through the tab fragment's
                            // activity. getActivity returns null once the fragment is detached;
                            // the catch absorbs the resulting exception, so the other lists are
                            // still posted.
                            if (pastCaller != null && tabFrag != null) {
                                try {
                                    tabFrag.getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            pastCaller.getAdapter().notifyDataSetChanged();
                                        }
                                    });
                                }catch(Exception ex){

                                }
                            }

                            if (futureCaller != null && tabFrag != null) {
                                try {
                                    tabFrag.getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            futureCaller.getAdapter().notifyDataSetChanged();
                                        }
                                    });
                                }catch(Exception ex){

                                }
                            }

                            if (currentCaller != null && tabFrag != null) {
                                try {
                                    tabFrag.getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            currentCaller.getAdapter().notifyDataSetChanged();
                                        }
                                    });
                                }catch(Exception ex){

                                }
                            }
                        } else {
                            //NULL STUFF
                            EVENTS_PAST.add(createRealEvent(1, "No past events found.", "", "", "", "","",false));
                            EVENTS_FUTURE.add(createRealEvent(1, "No future events found.", "", "", "", "","",false));
                            EVENTS_CURRENT.add(createRealEvent(1, "No current events found.", "", "", "", "","",false));

                            // With no items, each tab shows only its placeholder, and the views
                            // are refreshed the same way as above.
                            hideLoadingDialog();
                            if (pastCaller != null && tabFrag != null) {
                                try {
                                    tabFrag.getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            pastCaller.getAdapter().notifyDataSetChanged();
                                        }
                                    });
                                }catch(Exception ex){

                                }
                            }


                            if (futureCaller != null && tabFrag != null) {
                                try {
                                    tabFrag.getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            futureCaller.getAdapter().notifyDataSetChanged();
                                        }
                                    });
                                }catch(Exception ex){

                                }
                            }


                            if (currentCaller != null && tabFrag != null) {
                                try {
                                    tabFrag.getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            currentCaller.getAdapter().notifyDataSetChanged();
                                        }
                                    });
                                }catch(Exception ex){

                                }
                            }

                        }
                    }else{
                        //EXCEPTION STUFF
                        EVENTS_PAST.add(createRealEvent(1, "No past events found.", "", "", "", "","",false));
                        EVENTS_FUTURE.add(createRealEvent(1, "No future events found.", "", "", "", "","",false));
                        EVENTS_CURRENT.add(createRealEvent(1, "No current events found.", "", "", "", "","",false));

                        // A failed query is shown the same way as an empty one: placeholders only,
                        // with no error text in any list.
                        hideLoadingDialog();
                        if (pastCaller != null && tabFrag != null) {
                            try {
                                tabFrag.getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        pastCaller.getAdapter().notifyDataSetChanged();
                                    }
                                });
                            }catch(Exception ex){

                            }
                        }


                        if (futureCaller != null && tabFrag != null) {
                            try {
                                tabFrag.getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        futureCaller.getAdapter().notifyDataSetChanged();
                                    }
                                });
                            }catch(Exception ex){

                            }
                        }


                        if (currentCaller != null && tabFrag != null) {
                            try {
                                tabFrag.getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        currentCaller.getAdapter().notifyDataSetChanged();
                                    }
                                });
                            }catch(Exception ex){

                            }
                        }


                    }

                }
            });
        }else if(vt >= 0){

            startLoadingDialog();

            // A vt of zero or more is sent as the type to query, read from the viewType field just
            // set to it.
            Event.getEventsOfType(viewType,new BCPEventCallback<ArrayList>() {
                @Override
                public void done(ArrayList events, Exception e) {
                    if (load != loadCount) {
                        return;
                    }
                    hideLoadingDialog();

                    // Rows are built exactly as in the all-events branch, with the same location
                    // rule and numbering.
                    if (e == null) {

                        for (int i = 0; i < events.size(); i++) {
                            String loc = "";
                            if (((Event) events.get(i)).city != null && ((Event) events.get(i)).state != null && !((Event) events.get(i)).city.equals("errCity") && !((Event) events.get(i)).state.equals("errState")) {
                                loc = ((Event) events.get(i)).city + " " + ((Event) events.get(i)).state;

                            } else if (((Event) events.get(i)).city != null && ((Event) events.get(i)).state != null && ((Event) events.get(i)).city.equals("errCity") && !((Event) events.get(i)).state.equals("errState")) {
                                loc = ((Event) events.get(i)).state;
                            } else if (((Event) events.get(i)).city != null && ((Event) events.get(i)).state != null && ((Event) events.get(i)).state.equals("errState") && !((Event) events.get(i)).city.equals("errCity")) {
                                loc = ((Event) events.get(i)).city;
                            }
                            addEvent(createRealEvent(i, ((Event) events.get(i)).eventName, loc, ((Event) events.get(i)).photoUrl, ((Event) events.get(i)).eventId, ((Event) events.get(i)).date, ((Event) events.get(i)).gameSystem,((Event) events.get(i)).sponsored));
                        }
                    }
                    if (events == null || events.size() == 0) {
                        addEvent(createRealEvent(1, "No events found.", "", "", "", "","",false));
                    }


                    if (caller != null){
                        caller.getAdapter().notifyDataSetChanged();
                    }
                }
            });

        }
    }

    /**
     * Runs a filtered search into EVENTS, with the same clearing, load numbering, placeholder and
     * refresh as load. Unlike loadEvents(int), it does not wait for the game system list. The
     * dates and text are passed straight to Event.searchEvents.
     */
    public static void loadEvents(final int vt,Date fromDate,Date toDate,String search){

        EVENTS.clear();
        viewType = vt;
        final int load = ++loadCount;

        startLoadingDialog();

        Event.searchEvents(vt, fromDate, toDate, search, new BCPEventCallback<ArrayList>() {
            @Override
            public void done(ArrayList events, Exception e) {
                if (load != loadCount) {
                    return;
                }
                hideLoadingDialog();

                if (e == null) {

                    // Same location rule and zero-based numbering as in load.
                    for (int i = 0; i < events.size(); i++) {
                        String loc = "";
                        if (((Event) events.get(i)).city != null && ((Event) events.get(i)).state != null && !((Event) events.get(i)).city.equals("errCity") && !((Event) events.get(i)).state.equals("errState")) {
                            loc = ((Event) events.get(i)).city + " " + ((Event) events.get(i)).state;

                        } else if (((Event) events.get(i)).city != null && ((Event) events.get(i)).state != null && ((Event) events.get(i)).city.equals("errCity") && !((Event) events.get(i)).state.equals("errState")) {
                            loc = ((Event) events.get(i)).state;
                        } else if (((Event) events.get(i)).city != null && ((Event) events.get(i)).state != null && ((Event) events.get(i)).state.equals("errState") && !((Event) events.get(i)).city.equals("errCity")) {
                            loc = ((Event) events.get(i)).city;
                        }
                        addEvent(createRealEvent(i, ((Event) events.get(i)).eventName, loc, ((Event) events.get(i)).photoUrl, ((Event) events.get(i)).eventId, ((Event) events.get(i)).date, ((Event) events.get(i)).gameSystem,((Event) events.get(i)).sponsored));
                    }
                }
                if (events == null || events.size() == 0) {
                    addEvent(createRealEvent(1, "No events found.", "", "", "", "","",false));
                }


                if (caller != null){
                    caller.getAdapter().notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Registers the fragment that owns the untabbed loading dialog.
     */
    public static void setFragment(EventFragment fragment)
    {
        frag = fragment;
    }

    /**
     * Replaces frag.progress with a new dialog and shows it, but only while the fragment is
     * attached to an activity. Any exception is swallowed, so the load starts even when no dialog
     * appears.
     */
    public static void startLoadingDialog()
    {
        try {
            if (frag != null && frag.getActivity() != null) {
                frag.progress = new ProgressDialog(frag.getActivity());
                frag.progress.setTitle("Loading");
                frag.progress.setMessage("Loading events...");
                frag.progress.show();
            }
        }catch(Exception e)
        {

        }
    }

    /**
     * Dismisses only a dialog that is showing, so calling it twice, or before any dialog exists,
     * does nothing.
     */
    public static void hideLoadingDialog()
    {
        try {
            if (frag != null && frag.progress != null) {
                if (frag.progress.isShowing()) {
                    frag.progress.dismiss();
                }
            }
        }catch(Exception e)
        {

        }
    }

    /**
     * Same as startLoadingDialog, but for the tab fragment; used only by the my-events load.
     */
    public static void startTabLoadingDialog()
    {
        try {
            if (tabFrag != null && tabFrag.getActivity() != null) {
                tabFrag.progress = new ProgressDialog(tabFrag.getActivity());
                tabFrag.progress.setTitle("Loading");
                tabFrag.progress.setMessage("Loading events...");
                tabFrag.progress.show();
            }
        }catch(Exception e)
        {

        }
    }

    /**
     * Tab counterpart of hideLoadingDialog, with the same no-op cases.
     */
    public static void hideTabLoadingDialog()
    {
        try {
            if (tabFrag != null && tabFrag.progress != null) {
                if (tabFrag.progress.isShowing()) {
                    tabFrag.progress.dismiss();
                }
            }
        }catch(Exception e)
        {

        }
    }

    public static void setCaller(RecyclerView call) {
        caller = call;
    }

    /**
     * Appends to EVENTS and indexes the item by id. Rows of the untabbed loads go through here;
     * the tab lists are filled directly and stay out of EVENT_MAP.
     */
    private static void addEvent(EventItem item) {
        EVENTS.add(item);
        EVENT_MAP.put(item.id, item);
    }

    /**
     * The position is turned into text for the item's first argument; placeholders pass empty
     * strings and false for the remaining fields.
     */
    private static EventItem createRealEvent(int position, String name, String location, String photoUrl, String eventId, String date, String gameSystem, boolean sponsored) {
        return new EventItem(String.valueOf(position),name,location,photoUrl, eventId, date, gameSystem, sponsored);
    }
}
