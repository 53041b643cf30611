/*
 * Holds one mission with up to three tertiary missions, built either from explicit values or from
 * a Parse object whose missing keys fall back to defaults. Missions sort by orderNumber, and
 * description gives a short text dump of the name and order.
 */
package com.ralvalix.playerapp;

import com.parse.ParseObject;

public class ITCMission implements Comparable<ITCMission> {

    /**
     * Values stored in missionType; the Parse constructor uses Generic when the key is absent.
     */
    public static final int ITCMissionTypeGeneric = 0;
    public static final int ITCMissionTypeITC = 1;
    public static final int ITCMissionTypeRenegade = 2;
    public static final int ITCMissionTypeNOVA = 3;

    public final String missionName;
    public final int orderNumber;
    public final ITCTertiaryMission tertiaryOne;
    public final ITCTertiaryMission tertiaryTwo;
    public final ITCTertiaryMission tertiaryThree;
    public final ParseObject parseSelf;
    /**
     * The only field that can change after construction.
     */
    public int missionType;


    public ITCMission(String missionName,int orderNumber,ITCTertiaryMission tertiaryOne, ITCTertiaryMission tertiaryTwo,ITCTertiaryMission tertiaryThree, int missionType, ParseObject parseSelf)
    {
        this.missionName = missionName;
        this.orderNumber = orderNumber;
        this.tertiaryOne = tertiaryOne;
        this.tertiaryTwo = tertiaryTwo;
        this.tertiaryThree = tertiaryThree;
        this.missionType = missionType;
        this.parseSelf = parseSelf;
    }

    /**
     * Each missing key yields a default: an empty name, order 0, the Generic type, and null for
     * each tertiary mission. The source object is kept in parseSelf.
     */
    public ITCMission(ParseObject itcMission)
    {

        if(itcMission.containsKey("missionName"))
        {
            missionName = itcMission.getString("missionName");
        }
        else
        {
            missionName = "";
        }

        if(itcMission.containsKey("orderNumber"))
        {
            orderNumber = itcMission.getInt("orderNumber");
        }
        else
        {
            orderNumber = 0;
        }

        if(itcMission.containsKey("missionType"))
        {
            missionType = itcMission.getInt("missionType");
        }
        else
        {
            missionType = ITCMissionTypeGeneric;
        }

        // Each tertiary key that is present is wrapped in its own ITCTertiaryMission, so any of
        // the three can be set independently of the others.
        if(itcMission.containsKey("tertiaryOne"))
        {
            tertiaryOne = new ITCTertiaryMission(itcMission.getParseObject("tertiaryOne"));
        }
        else
        {
            tertiaryOne = null;
        }

        if(itcMission.containsKey("tertiaryTwo"))
        {
            tertiaryTwo = new ITCTertiaryMission(itcMission.getParseObject("tertiaryTwo"));
        }
        else
        {
            tertiaryTwo = null;
        }

        if(itcMission.containsKey("tertiaryThree"))
        {
            tertiaryThree = new ITCTertiaryMission(itcMission.getParseObject("tertiaryThree"));
        }
        else
        {
            tertiaryThree = null;
        }

        parseSelf = itcMission;
    }

    @Override
    public int compareTo(ITCMission o) {
        // Sorts in ascending orderNumber: a mission with order 1 comes before one with order 3,
        // and equal orders compare as 0.
        return (new Integer(this.orderNumber).compareTo(new Integer(o.orderNumber)));
    }

    public String description()
    {
        // Produces a newline, a tab and "Name:" with the name, then a tabbed line where
        // "OrderNumber" and the number run together with no separator.
        StringBuilder descriptionBuilder = new StringBuilder();
            descriptionBuilder.append("\n\tName:" + missionName + "\n");
            descriptionBuilder.append("\tOrderNumber" + orderNumber + "\n");
        return descriptionBuilder.toString();
    }
}
