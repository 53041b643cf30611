package com.ralvalix.playerapp;

/**
 * Delivers a Game or the exception raised by its network request.
 */
public interface BCPGameCallback<T extends Game> extends BCPCallback<T, Exception> {

/**
 * @param game The Game object returned. Will be nil if failure.
 * @param error The exception raised by the network request. Will be nil if request succeeded.
 */
    void done(final Game game, final Exception error);

}
