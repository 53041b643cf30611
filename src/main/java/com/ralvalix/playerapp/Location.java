/*
 * Holds a venue's address parts, display name and geographic point, together with the Parse object
 * they came from. The fields are either passed in directly or read from that object's keys.
 */
package com.ralvalix.playerapp;

import com.parse.ParseGeoPoint;
import com.parse.ParseObject;

public class Location {

    /**
     * The backing Parse object, fixed once by either constructor.
     */
    public final ParseObject parseSelf;
    public String streetNum;
    public String streetName;
    public String suiteNum;
    public String state;
    public String zip;
    public String city;
    public String country;
    public String name;
    public ParseGeoPoint coordinate;

    public Location(String streetNum, String streetName, String suiteNum, String state, String zip, String city, String country, String name, ParseGeoPoint coordinate, ParseObject parseSelf) {
        this.streetNum = streetNum;
        this.streetName = streetName;
        this.suiteNum = suiteNum;
        this.state = state;
        this.zip = zip;
        this.city = city;
        this.country = country;
        this.name = name;
        this.coordinate = coordinate;
        this.parseSelf = parseSelf;
    }

    /**
     * Each field is set only when its key is present, so a missing key leaves that field null.
     * Text values are taken with toString.
     */
    public Location(ParseObject parseSelf) {
        this.parseSelf = parseSelf;

        if (parseSelf.containsKey("streetNum")) {
            streetNum = parseSelf.get("streetNum").toString();
        }
        if (parseSelf.containsKey("streetName")) {
            streetName = parseSelf.get("streetName").toString();
        }
        if (parseSelf.containsKey("suiteNum")) {
            suiteNum = parseSelf.get("suiteNum").toString();
        }
        if (parseSelf.containsKey("state")) {
            state = parseSelf.get("state").toString();
        }
        if (parseSelf.containsKey("zip")) {
            zip = parseSelf.get("zip").toString();
        }
        if (parseSelf.containsKey("city")) {
            city = parseSelf.get("city").toString();
        }
        if (parseSelf.containsKey("country")) {
            country = parseSelf.get("country").toString();
        }
        if (parseSelf.containsKey("name")) {
            name = parseSelf.get("name").toString();
        }
        if (parseSelf.containsKey("coordinate")) {
            // Read as a ParseGeoPoint rather than as text, unlike the other keys.
            coordinate = parseSelf.getParseGeoPoint("coordinate");
        }
    }
}
