/*
 * Holds a single response string; the empty constructor leaves it null.
 */
package com.ralvalix.playerapp;

public class LambdaResponseClass {
    String response;

    public LambdaResponseClass()
    {
    }

    public LambdaResponseClass(String response){
        this.response = response;
    }
}
