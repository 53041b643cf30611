/*
 * Holds a from date and a to date, stored exactly as passed.
 */
package com.ralvalix.playerapp;

import java.util.Date;

public class SearchDates {
    public Date fromDate;
    public Date toDate;

    public SearchDates(Date start, Date end){
        fromDate = start;
        toDate = end;
    }
}
