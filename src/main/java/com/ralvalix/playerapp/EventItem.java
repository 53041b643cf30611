/*
 * Builds an immutable event record, either from explicit strings or from a Gson-parsed map of one
 * event. The map constructor turns missing or unparseable keys into empty strings, null dates or
 * false. It also formats the start date as month/day/year, joins city, state and country into one
 * location string, and looks up the numeric game type in BCPGameSystem.ALL_GAME_SYSTEMS to get a
 * game system name. toString returns the event name, so list views show it directly.
 */
package com.ralvalix.playerapp;

import com.google.gson.internal.LinkedTreeMap;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class EventItem {
    public final String id;
    public final String eventName;
    public final String eventLocation, imageLocation, date, eventId, gameSystem;
    public final boolean sponsored, showOnline;
    public final Date actualDate, actualEndDate;

    /**
     * Leaves both parsed dates null and always sets showOnline to true.
     */
    public EventItem(String id, String eventName, String eventLocation, String imageLocation, String eventId, String date, String gameSystem, boolean sponsored) {
        this.id = id;
        this.eventName = eventName;
        this.eventLocation = eventLocation;
        this.imageLocation = imageLocation;
        this.eventId = eventId;
        this.date = date;
        this.gameSystem = gameSystem;
        this.sponsored = sponsored;
        showOnline = true;
        actualDate = null;
        actualEndDate = null;
    }

    public EventItem(LinkedTreeMap<String, Object> eventMap) {
        Date tempDate = null;
        String tempDateStr = "";
        // The 'Z' is quoted as a literal, so the timestamp is read in the JVM's default time zone.
        DateFormat incomingDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        if (eventMap.containsKey("eventDate")) {
            try {
                tempDate = incomingDateFormat.parse((String)eventMap.get("eventDate"));
                SimpleDateFormat tempDateFormat = new SimpleDateFormat("MM/dd/yyyy");
                tempDateStr = tempDateFormat.format(tempDate);
            } catch (Exception e) {
                tempDate = null;
                tempDateStr = "";
            }
        }
        date = tempDateStr;
        actualDate = tempDate;
        // Cleared so that a missing or unparseable end date leaves actualEndDate null instead of
        // carrying over the start date.
        tempDate = null;
        DateFormat incomingEndDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        if (eventMap.containsKey("eventEndDate")) {
            try {
                tempDate = incomingEndDateFormat.parse((String)eventMap.get("eventEndDate"));
            } catch (Exception e) { }
        }
        actualEndDate = tempDate;
        if (eventMap.containsKey("eventId")) {
            eventId = (String)eventMap.get("eventId");
            // The same eventId value fills both id and eventId.
            id = (String)eventMap.get("eventId");
        } else {
            eventId = "";
            id = "";
        }
        if (eventMap.containsKey("name")) { eventName = (String)eventMap.get("name"); } else { eventName = ""; }
        if (eventMap.containsKey("photoUrl")) { imageLocation = (String)eventMap.get("photoUrl"); } else { imageLocation = ""; }
        String tempEventLocation = "";
        if (eventMap.containsKey("city")) { tempEventLocation = (String)eventMap.get("city"); }
        // For example, city "Austin", state "TX" and country "US" give "Austin, TX US", while
        // state alone gives just "TX".
        if (eventMap.containsKey("state")) { if (tempEventLocation.equals("")) { tempEventLocation = (String)eventMap.get("state"); } else { tempEventLocation += ", " + (String)eventMap.get("state"); }}
        if (eventMap.containsKey("country")) { if (tempEventLocation.equals("")) { tempEventLocation = (String)eventMap.get("country"); } else { tempEventLocation += " " + (String)eventMap.get("country"); }}
        eventLocation = tempEventLocation;
        // gameType may arrive as a Double, Long or Integer; a missing or null value falls back to 0
        double tempGameTypeDbl = 0.0;
        if (eventMap.containsKey("gameType")) {
            try {
                // Each failed cast throws and falls through to the next numeric type.
                tempGameTypeDbl = (Double)eventMap.get("gameType");
            } catch (Exception e) {
                try {
                    Long tempLong = (Long) eventMap.get("gameType");
                    tempGameTypeDbl = new Long(tempLong).doubleValue();
                } catch (Exception f) {
                    try {
                        Integer tempInt = (Integer) eventMap.get("gameType");
                        tempGameTypeDbl = new Integer(tempInt).doubleValue();
                    } catch (Exception g) { }
                }
            }
        }
        String tempGameSystemStr = "";
        if (BCPGameSystem.ALL_GAME_SYSTEMS != null) {
            // The double is truncated to an Integer key, so 3.0 looks up 3; an unknown key or a
            // null registry leaves gameSystem empty.
            Integer tempGameTypeInt = (new Double(tempGameTypeDbl)).intValue();
            BCPGameSystem tempSystem = BCPGameSystem.ALL_GAME_SYSTEMS.get(tempGameTypeInt);
            if (tempSystem != null) {
                tempGameSystemStr = BCPGameSystem.ALL_GAME_SYSTEMS.get(tempGameTypeInt).name;
            }
        }
        gameSystem = tempGameSystemStr;
        if (eventMap.containsKey("sponsored")) { sponsored = (Boolean)eventMap.get("sponsored"); } else { sponsored = false; }
        // Missing flags default to false here, unlike the other constructor, which sets showOnline
        // to true.
        if (eventMap.containsKey("showOnline")) { showOnline = (Boolean)eventMap.get("showOnline"); } else { showOnline = false; }
    }

    @Override
    public String toString() { return eventName; }
}
