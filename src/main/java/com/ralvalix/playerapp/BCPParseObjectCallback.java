package com.ralvalix.playerapp;

import com.parse.ParseObject;

/**
 * Delivers a ParseObject or the exception raised by its network request.
 */
public interface BCPParseObjectCallback<T extends ParseObject> extends BCPCallback<T, Exception> {
    /**
     * @param object The ParseObject returned. Will be nil if failure.
     * @param error The exception raised by the network request. Will be nil if request succeeded.
     */
    void done(final ParseObject object, final Exception error);
}
