package com.ralvalix.playerapp;

/**
 * Player Callback
 */
public interface BCPPlayerCallback<T extends Player> extends BCPCallback<T, Exception> {

/**
 * @param p The Player object returned. Will be nil if failure.
 * @param error The exception raised by the network request. Will be nil if request succeeded.
 */
    void done(final Player p, final Exception error);

}
