package com.ralvalix.playerapp;

/**
 * Delivers a FullEvent or the exception raised by its network request.
 */
public interface BCPFullEventCallback<T extends FullEvent> extends BCPCallback<T, Exception> {

/**
 * @param e The FullEvent object returned. Will be nil if failure.
 * @param error The exception raised by the network request. Will be nil if request succeeded.
 * */
    void done(final FullEvent e, final Exception error);

}
