package com.ralvalix.playerapp;

import java.util.HashMap;

/**
 * Delivers a HashMap result or the exception raised by its network request.
 */
public interface BCPHashMapCallback<T extends HashMap> extends BCPCallback<T, Exception> {

/**
 * @param map The HashMap object returned. Will be nil if failure.
 * @param error The exception raised by the network request. Will be nil if request succeeded.
 */
    void done(final HashMap map, final Exception error);

}
