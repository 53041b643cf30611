package com.ralvalix.playerapp;

import com.parse.ParseUser;

/**
 * Delivers a ParseUser or the exception raised by its network request.
 */
public interface BCPParseUserCallback<T extends ParseUser> extends BCPCallback<T, Exception> {

/**
 * @param u The ParseUser object returned. Will be nil if failure.
 * @param error The exception raised by the network request. Will be nil if request succeeded.
 */
    void done(final ParseUser u, final Exception error);

}
