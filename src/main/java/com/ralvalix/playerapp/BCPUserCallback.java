package com.ralvalix.playerapp;

/**
 * Callback that delivers a User, or an exception on failure.
 */
public interface BCPUserCallback<T extends User> extends BCPCallback<T, Exception> {
    void done(User user, Exception e);
}
