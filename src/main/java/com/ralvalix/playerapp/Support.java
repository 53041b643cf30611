/*
 * Static readers that get a double or a String from a ParseObject, a HashMap or a Gson
 * LinkedTreeMap. On a missing key or a failed conversion they return 0 or the empty string instead
 * of throwing. The numeric readers try several stored types in turn and keep the first one that
 * works.
 */
package com.ralvalix.playerapp;

import com.google.gson.internal.LinkedTreeMap;
import com.parse.ParseObject;

import java.util.HashMap;

public class Support {

    public static double getDouble(ParseObject po, String key) {

        // A missing key returns 0 without any read being tried.
        if (!po.containsKey(key)) return 0;

        double value = 0;
        try {
            // If the double read throws, the int read is tried, then the long read; if all three
            // fail, the result stays 0.
            value = po.getDouble(key);
        }catch(Exception e){
            try {
                value = (double) new Integer(po.getInt(key));
            } catch (Exception e2) {
                try {
                    value = (double) new Long(po.getLong(key));
                } catch (Exception e3) {
                }
            }
        }

        return value;
    }

    public static String getString(ParseObject po, String key) {

        if (!po.containsKey(key)) return "";

        String value = "";
        try{
            value = po.getString(key);
        }catch(Exception e){}

        return value;
    }


    public static double getDoubleHashMap(HashMap<String,Object> hm, String key) {

        if (!hm.containsKey(key)) return 0;

        double value = 0;
        try {
            // Casting the Object to double unboxes only a Double. An Integer throws and falls
            // through to the int attempt, a Long to the long attempt, and a String is parsed as an
            // int. So "12" gives 12.0, while "12.5" or a null value gives 0.
            value = (double) hm.get(key);
        }catch(Exception e){
            try {
                value = (double) new Integer((int) hm.get(key));
            } catch (Exception e2) {
                try {
                    value = (double) new Long((long) hm.get(key));
                } catch (Exception e3) {
                    try {
                        value = (double) Integer.parseInt((String) hm.get(key));
                    } catch (Exception e4) {
                    }
                }
            }
        }

        return value;
    }

    public static String getStringHashMap(HashMap<String,Object> hm, String key) {

        if (!hm.containsKey(key)) return "";

        String value = "";
        try{
            // A non-String value fails the cast and leaves "", but a key mapped to null returns
            // null.
            value = (String) hm.get(key);
        }catch(Exception e){}

        return value;
    }


    public static double getDoubleLinkedTreeMap(LinkedTreeMap<String,Object> ltm, String key) {

        if (!ltm.containsKey(key)) return 0;

        double value = 0;
        try {
            // Uses the same fallback chain as getDoubleHashMap.
            value = (double) ltm.get(key);
        }catch(Exception e){
            try {
                value = (double) new Integer((int) ltm.get(key));
            } catch (Exception e2) {
                try {
                    value = (double) new Long((long) ltm.get(key));
                } catch (Exception e3) {
                    try {
                        value = (double) Integer.parseInt((String) ltm.get(key));
                    } catch (Exception e4) {
                    }
                }
            }
        }

        return value;
    }

    public static String getStringLinkedTreeMap(LinkedTreeMap<String,Object> ltm, String key) {

        if (!ltm.containsKey(key)) return "";

        String value = "";
        try{
            // Same as getStringHashMap: a value of the wrong type gives "", and a null value gives
            // null.
            value = (String) ltm.get(key);
        }catch(Exception e){}

        return value;
    }
}
