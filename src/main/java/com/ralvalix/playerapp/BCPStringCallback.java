package com.ralvalix.playerapp;

/**
 * Callback that delivers a String, or an exception on failure.
 */
public interface BCPStringCallback<T extends String> extends BCPCallback<T, Exception> {
    void done(String s, Exception e);
}
