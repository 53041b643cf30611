/*
 * Models a listed event and loads lists of events in two ways: through AmazonUtil.searchEvents
 * with a LambdaEventSearchRequestClass built from filters, or through Parse queries on the Event
 * and Player classes whose rows are turned into Event objects. The Parse loaders run in the
 * background and answer through the caller's callback, with either a list and a null error or a
 * null list and the error. They fill display fields with fallback text when a key is absent and
 * format dates as MM.dd.yy. The map constructor reads a deserialized JSON map instead and formats
 * dates as MM/dd/yyyy. getMyEventsLambda and getMyEvents first make sure User has a current user,
 * building one from the Parse session when needed.
 */
package com.ralvalix.playerapp;

import android.content.Context;

import com.google.gson.internal.LinkedTreeMap;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 *  Represents an event stored on Parse
 */
public class Event
{
    public String eventName;
    /**
     * Read from the record's eventId key; getMyEvents leaves it empty when a Player row has no
     * event.
     */
    public String eventId;
    /**
     * Display name looked up in BCPGameSystem.ALL_GAME_SYSTEMS by the numeric gameType: ??? for an
     * unknown code, and empty when the key is absent.
     */
    public String gameSystem;
    public String photoUrl;
    public boolean sponsored;
    /**
     * The Parse loaders default city and state to errCity and errState when the row has no
     * location pointer.
     */
    public String city;
    public String state;
    /**
     * Display text for the date: the Parse loaders write MM.dd.yy, and the map constructor writes
     * MM/dd/yyyy, or an empty string when parsing fails.
     */
    public String date;

    /** A way to sort events other than by date string (for example, in Get My Events) */
    public Date actualDate;

    public Location location;
    /**
     * Converts a meter distance to miles for the search request, e.g. 16093.4 m / 1609.34 = 10.0
     * miles.
     */
    public static double METERS_PER_MILE = 1609.34;
    /**
     * Set only by the map constructor, which uses false when the key is missing; the other
     * constructor leaves the default false.
     */
    public boolean hideLists;

    /**
     * Copies each argument unchanged; the Parse loaders pass null for actualDate, except
     * getMyEvents, which passes the event's date so its list can be sorted.
     */
    public Event(String eventName, String city, String state, String eventId, String photoUrl, String date, String gameSystem, boolean sponsored, Date actualDate)
    {
        this.eventName = eventName;
        this.city = city;
        this.state = state;
        this.eventId = eventId;
        this.photoUrl = photoUrl;
        this.date = date;
        this.gameSystem = gameSystem;
        this.sponsored = sponsored;
        this.actualDate = actualDate;
    }

    // Builds an event from a deserialized JSON map
    public Event(LinkedTreeMap<String, Object> map)
    {
        // The pattern expects milliseconds followed by a quoted literal Z; a string of any other
        // shape makes parse throw.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        if (map.containsKey("eventDate")) {
            try {
                // If parse or the cast throws, actualDate stays null and date becomes empty; if
                // the key is absent, both stay null. City, state, photo and game system are never
                // set here.
                this.actualDate = sdf.parse((String) map.get("eventDate"));
                SimpleDateFormat simpleDate = new SimpleDateFormat("MM/dd/yyyy");
                this.date = simpleDate.format(this.actualDate);
            } catch (Exception e) { this.date = ""; }
        }
        if (map.containsKey("eventId")) {
            this.eventId = (String) map.get("eventId");
        }
        if (map.containsKey("name")) {
            this.eventName = (String)map.get("name");
        }
        if (map.containsKey("hideLists")) {
            // The map value is unboxed, so it has to arrive as a Boolean.
            this.hideLists = (boolean)map.get("hideLists");
        } else {
            this.hideLists = false;
        }
    }

    /**
     * Builds a search request from optional filters and hands it to AmazonUtil.searchEvents,
     * relaying that call's list and error to callback unchanged. A null game system and null dates
     * each leave that filter null in the request.
     */
    public static void loadEventsForGameSystem(BCPGameSystem gameSystem, Date startDate, Date endDate,
                                               String latString, String lngString, double distance, String completeTerm,
                                               String eventId, Context applicationContext, final BCPArrayCallback<ArrayList> callback) {
        HashMap<String, String> coordinates = null;
        // Coordinates are sent only when both strings are non-null and non-empty; if either one is
        // missing, the whole location filter is dropped and the map stays null.
        if (latString != null && !latString.isEmpty() && lngString != null && !lngString.isEmpty()) {
            coordinates = new HashMap<>();
            coordinates.put("latitude", latString);
            coordinates.put("longitude", lngString);
        }
        String gameSystemString = null;
        if (gameSystem != null) {
            // The numeric game code travels as text, e.g. code 5 becomes "5".
            gameSystemString = String.valueOf(gameSystem.code);
        }

        // Both bounds use the same timestamp pattern that the map constructor parses back.
        SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        String startDateString = null;
        String endDateString = null;

        if (startDate != null) {
            startDateString = simpleDate.format(startDate);
        }
        if (endDate != null) {
            endDateString = simpleDate.format(endDate);
        }

        // The search radius is taken from EventSearchContent, not from the distance argument
        LambdaEventSearchRequestClass eventSearchRequest = new LambdaEventSearchRequestClass(startDateString, endDateString,
                gameSystemString, coordinates, EventSearchContent.distanceInMeters / METERS_PER_MILE, completeTerm,
                eventId);

        // The wrapper forwards whatever list and error the search service reports, without
        // filtering or converting them.
        AmazonUtil.searchEvents(eventSearchRequest, applicationContext, new BCPArrayCallback<ArrayList>() {
            @Override
            public void done(ArrayList o, Exception e) {
                callback.done( o,e);
            }
        });
    }

    /**
     * Asks the same search service for events tied to the signed-in user, covering the past 365
     * days with no end date.
     */
    public static void getMyEventsLambda(Context applicationContext, final BCPEventCallback<ArrayList> callback) {
        // Creates the app-level User from the Parse session if none exists yet. With no session
        // the callback receives two nulls; if building the User throws, the exception is reported.
        // Either way the method returns without searching.
        if (User.getCurrentUser() == null) {
            try {
                if (ParseUser.getCurrentUser() == null) {
                    callback.done(null, null);
                    return;
                }
                User.setCurrentUser(new User(ParseUser.getCurrentUser()));
            } catch (Exception e) {
                callback.done(null, e);
                return;
            }
        }

        Calendar calendar = Calendar.getInstance();
        // The start bound is now minus 365 days; endDateString stays null, so there is no upper
        // limit.
        calendar.add(Calendar.DATE, -365);

        SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        String startDateString = null;
        String endDateString = null;

        startDateString = simpleDate.format(calendar.getTime());

        // Passes no game system, coordinates or search term and a 0.0 distance, and puts the
        // user's Parse object id in the last slot, where loadEventsForGameSystem passes its
        // eventId.
        LambdaEventSearchRequestClass eventSearchRequest = new LambdaEventSearchRequestClass(startDateString, endDateString,
                null, null, 0.0, null,
                User.getCurrentUser().parseSelf.getObjectId());

        AmazonUtil.searchEvents(eventSearchRequest, applicationContext, new BCPArrayCallback<ArrayList>() {
            @Override
            public void done(ArrayList o, Exception e) {
                callback.done( o,e);
            }
        });
    }

    /**
     * Queries Parse Event rows dated between startDate and endDate, inclusive at both ends,
     * optionally narrowed by game type and text, and maps each row to an Event.
     */
    public static void searchEvents(int gameSystem, Date startDate, Date endDate, final String searchText,
                                                                      final BCPEventCallback<ArrayList> callback) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Event");
        // A negative gameSystem turns off the game filter, so -1 returns every type.
        if (gameSystem >= 0) {
            query.whereEqualTo("gameType", gameSystem);
        }

        if (searchText != null) {
            // whereMatches treats the lowercased text as a regular expression tested against the
            // searchString field.
            query.whereMatches("searchString", searchText.toLowerCase());
        }
        query.whereGreaterThanOrEqualTo("eventDate", startDate);
        query.whereLessThanOrEqualTo("eventDate", endDate);

        // Only rows that have an owner and a url and are flagged showOnline are listed, oldest
        // first, with at most 1000 rows.
        query.whereExists("owner");
        query.orderByAscending("eventDate");
        query.whereExists("url");
        query.whereEqualTo("showOnline", true);
        // include returns the pointed location object along with each event, so its fields are
        // there when Location is built from it below.
        query.include("location");
        query.setLimit(1000);
        // Only these fields are fetched, and the mapping below reads no other key.
        query.selectKeys(Arrays.asList("name", "eventId", "eventDate",
                "location", "photoUrl", "gameType", "sponsored"));
        final ArrayList<Event> events = new ArrayList<Event>();
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    for (int i = 0; i < objects.size(); i++) {
                        boolean sponsored = false;
                        // Each optional key is checked before it is read, so a missing value keeps
                        // its fallback instead of failing the cast or toString.
                        if (objects.get(i).containsKey("sponsored")) {
                            sponsored = objects.get(i).getBoolean("sponsored");
                        }
                        String city = "errCity";
                        String state = "errState";
                        if (objects.get(i).containsKey("location")) {
                            ParseObject locationObject = (ParseObject) objects.get(i).get("location");
                            Location location = new Location(locationObject);
                            state = location.state;
                            city = location.city;
                        }
                        String name = "errName";
                        if (objects.get(i).containsKey("name")) {
                            name = objects.get(i).get("name").toString();
                        }
                        String photoUrl = "";
                        if (objects.get(i).containsKey("photoUrl")) {
                            photoUrl = objects.get(i).get("photoUrl").toString();
                        }
                        String dateString = "";
                        if (objects.get(i).containsKey("eventDate")) {
                            Date date = (Date) objects.get(i).get("eventDate");
                            // Formats as two-digit month, day and year separated by dots, unlike
                            // the slash form used by the map constructor.
                            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("MM.dd.yy");
                            dateString = sdf.format((date.getTime()));
                        }
                        String gameSystem = "";
                        if (objects.get(i).containsKey("gameType")) {
                            int gameType = (int) objects.get(i).get("gameType");
                            // Codes that are not in the table display ???; rows without a gameType
                            // keep an empty name.
                            if (BCPGameSystem.ALL_GAME_SYSTEMS.containsKey(gameType)) {
                                gameSystem = BCPGameSystem.ALL_GAME_SYSTEMS.get(gameType).name;
                            } else {
                                gameSystem = "???";
                            }
                        }
                        // actualDate is left null, so these events carry only the text date and
                        // cannot be ordered by getMyEvents' comparator.
                        events.add(new Event(name, city, state, objects.get(i).get("eventId").toString(), photoUrl, dateString, gameSystem,
                                sponsored, null));
                    }
                    // The list keeps the query order, ascending by eventDate.
                    callback.done(events, null);
                } else {
                    callback.done(null, e);
                }
            }
        });
    }

    /**
     * Lists the visible events of one game type dated after three days ago, mapping each row the
     * same way searchEvents does.
     */
    public static void getEventsOfType(int gameType, final BCPEventCallback<ArrayList> callback) {
        Calendar calendar = Calendar.getInstance();
        // The cutoff is now minus 3 days, so events from the last three days still appear; because
        // whereGreaterThan is strict, an event at exactly the cutoff is excluded.
        calendar.add(Calendar.DATE, -3);

        ParseQuery<ParseObject> eventQuery = ParseQuery.getQuery("Event");
        eventQuery.whereExists("owner");
        eventQuery.whereEqualTo("gameType", gameType);
        eventQuery.whereGreaterThan("eventDate", calendar.getTime());
        eventQuery.orderByAscending("eventDate");
        eventQuery.whereExists("url");
        eventQuery.whereEqualTo("showOnline", true);
        eventQuery.include("location");
        eventQuery.setLimit(1000);
        eventQuery.selectKeys(Arrays.asList("name", "eventId", "eventDate",
                "location", "photoUrl", "gameType", "sponsored"));
        final ArrayList<Event> events = new ArrayList<Event>();
        eventQuery.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    for (int i = 0; i < objects.size(); i++) {
                        boolean sponsored = false;
                        if (objects.get(i).containsKey("sponsored")) {
                            sponsored = objects.get(i).getBoolean("sponsored");
                        }
                        String city = "errCity";
                        String state = "errState";
                        if (objects.get(i).containsKey("location")) {
                            ParseObject locationObject = (ParseObject) objects.get(i).get("location");
                            Location location = new Location(locationObject);
                            state = location.state;
                            city = location.city;
                        }
                        String name = "errName";
                        if (objects.get(i).containsKey("name")) {
                            name = objects.get(i).get("name").toString();
                        }
                        String photoUrl = "";
                        if (objects.get(i).containsKey("photoUrl")) {
                            photoUrl = objects.get(i).get("photoUrl").toString();
                        }
                        String dateString = "";
                        if (objects.get(i).containsKey("eventDate")) {
                            Date date = (Date) objects.get(i).get("eventDate");

                            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("MM.dd.yy");
                            dateString = sdf.format((date.getTime()));
                        }
                        String gameSystem = "";
                        if (objects.get(i).containsKey("gameType")) {
                            int gameType = (int) objects.get(i).get("gameType");
                            if (BCPGameSystem.ALL_GAME_SYSTEMS.containsKey(gameType)) {
                                gameSystem = BCPGameSystem.ALL_GAME_SYSTEMS.get(gameType).name;
                            } else {
                                gameSystem = "???";
                            }
                        }
                        events.add(new Event(name, city, state, objects.get(i).get("eventId").toString(), photoUrl, dateString, gameSystem,
                                sponsored, null));
                    }
                    // Delivers the events in ascending date order, as sorted by the query.
                    callback.done(events, null);
                } else {
                    callback.done(null, e);
                }
            }
        });
    }

    /**
     * Finds the events the current user joined by querying Player rows whose user is that user and
     * whose event matches an Event subquery, then sorts them newest first.
     */
    public static void getMyEvents(final BCPEventCallback<ArrayList> callback) {
        final ArrayList<Event> events = new ArrayList<Event>();

        // Same lazy user setup as getMyEventsLambda: with no Parse session the callback gets two
        // nulls, and a failure while building the User is reported as the error.
        if (User.getCurrentUser() == null) {
            try {
                if (ParseUser.getCurrentUser() == null) {
                    callback.done(null, null);
                    return;
                }
                User.setCurrentUser(new User(ParseUser.getCurrentUser()));
            } catch (Exception e) {
                callback.done(null, e);
                return;
            }
        }

        Calendar calendar = Calendar.getInstance();
        // Subscribers look back 365 days and others only 3, so an event held ten days ago is
        // listed only for a subscriber.
        if (User.getCurrentUser().subscribed) {
            calendar.add(Calendar.DATE, -365);
        } else {
            calendar.add(Calendar.DATE, -3);
        }

        // This query is never run on its own; whereMatchesQuery uses it to limit the event pointer
        // of Player rows. It has no showOnline filter.
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Event");
        query.whereGreaterThan("eventDate", calendar.getTime());
        query.whereExists("owner");
        query.whereExists("url");
        ParseQuery<ParseObject> playerQuery = ParseQuery.getQuery("Player");
        playerQuery.whereEqualTo("user", User.getCurrentUser().parseSelf);
        playerQuery.whereMatchesQuery("event", query);
        // Including event and event.location returns the nested objects with each Player row, so
        // the loop can read them without more requests.
        playerQuery.include("event");
        playerQuery.include("event.location");
        // The 1000 cap counts Player rows, so it limits joined events rather than all events.
        playerQuery.setLimit(1000);
        playerQuery.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    for (int i = 0; i < objects.size(); i++) {
                        String city = "errCity";
                        String state = "errState";
                        String name = "errName";
                        String eventId = "";
                        String photoUrl = "";
                        String dateString = "";
                        Date date = null;
                        String gameSystem = "";
                        boolean sponsored = false;
                        // A Player row without an event still yields an Event with the fallback
                        // values and an empty eventId.
                        if (objects.get(i).containsKey("event")) {
                            if (((ParseObject) objects.get(i).get("event")).containsKey("location")) {
                                Location location = new Location((ParseObject) ((ParseObject) objects.get(i).get("event")).get("location"));
                                state = location.state;
                                city = location.city;
                            }
                            if (objects.get(i).containsKey("sponsored")) {
                                sponsored = ((ParseObject) objects.get(i).get("event")).getBoolean("sponsored");
                            }
                            if (((ParseObject) objects.get(i).get("event")).containsKey("name")) {
                                name = ((ParseObject) objects.get(i).get("event")).get("name").toString();
                            }
                            if (((ParseObject) objects.get(i).get("event")).containsKey("photoUrl")) {
                                photoUrl = ((ParseObject) objects.get(i).get("event")).get("photoUrl").toString();
                            }
                            if (((ParseObject) objects.get(i).get("event")).containsKey("eventDate")) {
                                // The parsed date is also passed as actualDate so the comparator
                                // below can order by it.
                                date = (Date) ((ParseObject) objects.get(i).get("event")).get("eventDate");
                                java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("MM.dd.yy");
                                dateString = sdf.format((date.getTime()));
                            }
                            if (((ParseObject) objects.get(i).get("event")).containsKey("gameType")) {
                                int gameType = (int) ((ParseObject) objects.get(i).get("event")).get("gameType");
                                // A null game table is tolerated here, and the name then shows
                                // ???.
                                if (BCPGameSystem.ALL_GAME_SYSTEMS != null && BCPGameSystem.ALL_GAME_SYSTEMS.containsKey(gameType)) {
                                    gameSystem = BCPGameSystem.ALL_GAME_SYSTEMS.get(gameType).name;
                                } else {
                                    gameSystem = "???";
                                }
                            }
                            eventId = ((ParseObject) objects.get(i).get("event")).get("eventId").toString();
                        }
                        events.add(new Event(name, city, state, eventId, photoUrl, dateString, gameSystem, sponsored, date));
                    }
                    // Newest events first
                    Collections.sort(events, new Comparator<Event>() {
                        @Override
                        public int compare(Event event, Event t1) {
                            // Pairs with a null event or a null date compare as equal, so the
                            // comparator itself never moves them relative to each other.
                            if (event == null || t1 == null) {
                                return 0;
                            }
                            if (event.actualDate == null || t1.actualDate == null) {
                                return 0;
                            }
                            // Negating compareTo puts later dates first: if a is before b,
                            // compareTo gives a negative value, the product is positive, and b
                            // sorts ahead of a.
                            return event.actualDate.compareTo(t1.actualDate) * -1;
                        }
                    });
                    // The callback gets the sorted list, which is empty when the user joined no
                    // matching events.
                    callback.done(events, null);
                } else {
                    callback.done(null, e);
                }
            }
        });
    }

    /**
     * Lists events of every game type dated after a cutoff, mapped as in getEventsOfType but with
     * no showOnline or gameType filter.
     */
    public static void getFutureEvents(final BCPEventCallback<ArrayList> callback) {
        Calendar calendar = Calendar.getInstance();
        // Development builds look back 30 days instead of 3.
        if (PlayerApplication.devVersion) {
            calendar.add(Calendar.DATE, -30);
        } else {
            calendar.add(Calendar.DATE, -3);
        }

        ParseQuery<ParseObject> eventQuery = ParseQuery.getQuery("Event");
        // The cutoff is strict, so an event at exactly the computed instant is left out.
        eventQuery.whereGreaterThan("eventDate", calendar.getTime());
        eventQuery.orderByAscending("eventDate");
        eventQuery.whereExists("url");
        eventQuery.whereExists("owner");
        eventQuery.include("location");
        eventQuery.setLimit(1000);
        eventQuery.selectKeys(Arrays.asList("name", "eventId", "eventDate",
                "location", "photoUrl", "gameType", "sponsored"));
        final ArrayList<Event> events = new ArrayList<Event>();
        eventQuery.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    for (int i = 0; i < objects.size(); i++) {
                        boolean sponsored = false;
                        if (objects.get(i).containsKey("sponsored")) {
                            sponsored = objects.get(i).getBoolean("sponsored");
                        }
                        String city = "errCity";
                        String state = "errState";
                        if (objects.get(i).containsKey("location")) {
                            Location location = new Location((ParseObject) objects.get(i).get("location"));
                            state = location.state;
                            city = location.city;
                        }
                        String name = "errName";
                        if (objects.get(i).containsKey("name")) {
                            name = objects.get(i).get("name").toString();
                        }
                        String photoUrl = "";
                        if (objects.get(i).containsKey("photoUrl")) {
                            photoUrl = objects.get(i).get("photoUrl").toString();
                        }
                        String dateString = "";
                        if (objects.get(i).containsKey("eventDate")) {
                            Date date = (Date) objects.get(i).get("eventDate");

                            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("MM.dd.yy");
                            dateString = sdf.format((date.getTime()));
                        }
                        String gameSystem = "";
                        if (objects.get(i).containsKey("gameType")) {
                            int gameType = (int) objects.get(i).get("gameType");
                            // As in getMyEvents, a missing game table falls back to ???.
                            if (BCPGameSystem.ALL_GAME_SYSTEMS != null && BCPGameSystem.ALL_GAME_SYSTEMS.containsKey(gameType)) {
                                gameSystem = BCPGameSystem.ALL_GAME_SYSTEMS.get(gameType).name;
                            } else {
                                gameSystem = "???";
                            }
                        }

                        // actualDate is null here too, so only the MM.dd.yy text describes the
                        // date.
                        events.add(new Event(name, city, state, objects.get(i).get("eventId").toString(), photoUrl, dateString,
                                gameSystem, sponsored, null));
                    }
                    // Results are delivered in the query's ascending date order, with at most 1000
                    // events.
                    callback.done(events, null);
                } else {
                    callback.done(null, e);
                }
            }
        });
    }
}
