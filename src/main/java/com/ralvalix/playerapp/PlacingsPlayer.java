/*
 * Holds one player's standings figures: nine statistics, each paired with a pod_ figure, a single
 * ITCPoints value, and name, team, army and list text. Values arrive either positionally or by key
 * from a parsed map. The two map constructors read the same 25 keys, one from Gson's LinkedTreeMap
 * and one from a HashMap, so a key change must be made in both.
 */
package com.ralvalix.playerapp;

import com.google.gson.internal.LinkedTreeMap;

import java.util.HashMap;

public class PlacingsPlayer {
    public String name;
    public String teamName;
    public String armyName;
    public String armyList;
    public String listStatus;
    public String armyListHTML;
    /**
     * Primitive doubles, so any figure a constructor does not assign stays 0.0.
     */
    public double battlePoints;
    public double swissPoints;
    public double strengthOfSchedule;
    public double battlePointsSoS;
    public double mfSwissPoints;
    public double mfStrengthOfSchedule;
    public double whArmyPoints;
    public double whControlPoints;
    public double marginOfVictory;
    /**
     * Pod counterparts of the nine statistics above, declared in the same order.
     */
    public double pod_battlePoints;
    public double pod_swissPoints;
    public double pod_strengthOfSchedule;
    public double pod_battlePointsSoS;
    public double pod_mfSwissPoints;
    public double pod_mfStrengthOfSchedule;
    public double pod_whArmyPoints;
    public double pod_whControlPoints;
    public double pod_marginOfVictory;
    /**
     * ITCPoints has no pod_ counterpart; in the positional constructor it comes right after the
     * swiss pair.
     */
    public double ITCPoints;

    /**
     * Arguments interleave each statistic with its pod_ counterpart, unlike the field order, so
     * positional calls must follow the parameter list exactly. The mf-named arguments fill the
     * mf fields. listStatus and armyListHTML are not set here and stay null.
     */
    public PlacingsPlayer(String fname, String fArmyName, String fTeamName, double fBattlePoints, double fpod_battlePoints, double fSwissPoints, double fpod_swissPoints, double fITCPoints, double fStrengthofSchedule, double fpod_strengthofSchedule, double fBattlePointsSoS, double fpod_BattlePointsSoS, double fWhArmyPoints, double fpod_WHArmyPoints, double fWhControlPoints, double fpod_WHControlPoints, double fMarginOfVictory, double fpod_marginOfVictory, double fMfSwissPoints, double fpod_mfSwissPoints, double fMfStrengthofSchedule, double fpod_mfStrengthofSchedule, String fArmyList){
        name = fname;
        armyName = fArmyName;
        teamName = fTeamName;
        battlePoints = fBattlePoints;
        pod_battlePoints = fpod_battlePoints;
        swissPoints = fSwissPoints;
        pod_swissPoints = fpod_swissPoints;
        ITCPoints = fITCPoints;
        strengthOfSchedule = fStrengthofSchedule;
        pod_strengthOfSchedule = fpod_strengthofSchedule;
        battlePointsSoS = fBattlePointsSoS;
        pod_battlePointsSoS = fpod_BattlePointsSoS;
        whArmyPoints = fWhArmyPoints;
        pod_whArmyPoints = fpod_WHArmyPoints;
        whControlPoints = fWhControlPoints;
        pod_whControlPoints = fpod_WHControlPoints;
        marginOfVictory = fMarginOfVictory;
        pod_marginOfVictory = fpod_marginOfVictory;
        mfSwissPoints = fMfSwissPoints;
        pod_mfSwissPoints = fpod_mfSwissPoints;
        mfStrengthOfSchedule = fMfStrengthofSchedule;
        pod_mfStrengthOfSchedule = fpod_mfStrengthofSchedule;
        armyList = fArmyList;
    }

    /**
     * Fills all 25 fields by key from a Gson LinkedTreeMap, the map type Gson produces for a JSON
     * object parsed without a target class. Keys match field names except the WH ones, which start
     * with capitals in the map.
     */
    public PlacingsPlayer(LinkedTreeMap<String, Object> object) {
        this.name = Support.getStringLinkedTreeMap(object,"name");
        this.teamName = Support.getStringLinkedTreeMap(object,"teamName");
        this.armyName = Support.getStringLinkedTreeMap(object,"armyName");
        this.armyList = Support.getStringLinkedTreeMap(object,"armyList");
        // listStatus and armyListHTML are set only by the two map constructors.
        this.listStatus = Support.getStringLinkedTreeMap(object,"listStatus");
        this.armyListHTML = Support.getStringLinkedTreeMap(object,"armyListHTML");
        this.battlePoints = Support.getDoubleLinkedTreeMap(object,"battlePoints");
        this.swissPoints = Support.getDoubleLinkedTreeMap(object,"swissPoints");
        this.strengthOfSchedule = Support.getDoubleLinkedTreeMap(object,"strengthOfSchedule");
        this.battlePointsSoS = Support.getDoubleLinkedTreeMap(object,"battlePointsSoS");
        this.mfSwissPoints = Support.getDoubleLinkedTreeMap(object,"mfSwissPoints");
        this.mfStrengthOfSchedule = Support.getDoubleLinkedTreeMap(object,"mfStrengthOfSchedule");
        // Capitalised key: "WHArmyPoints" fills whArmyPoints and "WHControlPoints" fills
        // whControlPoints.
        this.whArmyPoints = Support.getDoubleLinkedTreeMap(object,"WHArmyPoints");
        this.whControlPoints = Support.getDoubleLinkedTreeMap(object,"WHControlPoints");
        this.marginOfVictory = Support.getDoubleLinkedTreeMap(object,"marginOfVictory");
        // The pod_ keys follow the unprefixed key names, with the same capitalised WH spelling
        // further down.
        this.pod_battlePoints = Support.getDoubleLinkedTreeMap(object,"pod_battlePoints");
        this.pod_swissPoints = Support.getDoubleLinkedTreeMap(object,"pod_swissPoints");
        this.pod_strengthOfSchedule = Support.getDoubleLinkedTreeMap(object,"pod_strengthOfSchedule");
        this.pod_battlePointsSoS = Support.getDoubleLinkedTreeMap(object,"pod_battlePointsSoS");
        this.pod_mfSwissPoints = Support.getDoubleLinkedTreeMap(object,"pod_mfSwissPoints");
        this.pod_mfStrengthOfSchedule = Support.getDoubleLinkedTreeMap(object,"pod_mfStrengthOfSchedule");
        // Here too the key keeps capitals after the prefix: "pod_WHArmyPoints" fills
        // pod_whArmyPoints.
        this.pod_whArmyPoints = Support.getDoubleLinkedTreeMap(object,"pod_WHArmyPoints");
        this.pod_whControlPoints = Support.getDoubleLinkedTreeMap(object,"pod_WHControlPoints");
        this.pod_marginOfVictory = Support.getDoubleLinkedTreeMap(object,"pod_marginOfVictory");
        this.ITCPoints = Support.getDoubleLinkedTreeMap(object,"ITCPoints");
    }

    /**
     * Same 25 keys and field mapping as the LinkedTreeMap constructor, read through the HashMap
     * getters, including the capitalised WH keys.
     */
    public PlacingsPlayer(HashMap<String, Object> object) {
        this.name = Support.getStringHashMap(object,"name");
        this.teamName = Support.getStringHashMap(object,"teamName");
        this.armyName = Support.getStringHashMap(object,"armyName");
        this.armyList = Support.getStringHashMap(object,"armyList");
        this.listStatus = Support.getStringHashMap(object,"listStatus");
        this.armyListHTML = Support.getStringHashMap(object,"armyListHTML");
        this.battlePoints = Support.getDoubleHashMap(object,"battlePoints");
        this.swissPoints = Support.getDoubleHashMap(object,"swissPoints");
        this.strengthOfSchedule = Support.getDoubleHashMap(object,"strengthOfSchedule");
        this.battlePointsSoS = Support.getDoubleHashMap(object,"battlePointsSoS");
        this.mfSwissPoints = Support.getDoubleHashMap(object,"mfSwissPoints");
        this.mfStrengthOfSchedule = Support.getDoubleHashMap(object,"mfStrengthOfSchedule");
        this.whArmyPoints = Support.getDoubleHashMap(object,"WHArmyPoints");
        this.whControlPoints = Support.getDoubleHashMap(object,"WHControlPoints");
        this.marginOfVictory = Support.getDoubleHashMap(object,"marginOfVictory");
        this.pod_battlePoints = Support.getDoubleHashMap(object,"pod_battlePoints");
        this.pod_swissPoints = Support.getDoubleHashMap(object,"pod_swissPoints");
        this.pod_strengthOfSchedule = Support.getDoubleHashMap(object,"pod_strengthOfSchedule");
        this.pod_battlePointsSoS = Support.getDoubleHashMap(object,"pod_battlePointsSoS");
        this.pod_mfSwissPoints = Support.getDoubleHashMap(object,"pod_mfSwissPoints");
        this.pod_mfStrengthOfSchedule = Support.getDoubleHashMap(object,"pod_mfStrengthOfSchedule");
        this.pod_whArmyPoints = Support.getDoubleHashMap(object,"pod_WHArmyPoints");
        this.pod_whControlPoints = Support.getDoubleHashMap(object,"pod_WHControlPoints");
        this.pod_marginOfVictory = Support.getDoubleHashMap(object,"pod_marginOfVictory");
        this.ITCPoints = Support.getDoubleHashMap(object,"ITCPoints");
    }
}
