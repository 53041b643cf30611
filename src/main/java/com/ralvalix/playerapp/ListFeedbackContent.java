/*
 * Two static strings, one for a list's text and one for its feedback text, shared by all code in
 * the process.
 */
package com.ralvalix.playerapp;

public class ListFeedbackContent {
    public static String listText;
    public static String feedbackText;

}
