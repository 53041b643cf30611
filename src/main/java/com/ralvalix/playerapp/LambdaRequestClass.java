/*
 * Carries a single event id; the empty constructor leaves it null.
 */
package com.ralvalix.playerapp;

public class LambdaRequestClass {
    String eventId;

    public LambdaRequestClass()
    {
    }

    public LambdaRequestClass(String eventId){
        this.eventId = eventId;
    }
}
