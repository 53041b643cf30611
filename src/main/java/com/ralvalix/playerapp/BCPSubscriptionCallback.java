package com.ralvalix.playerapp;

/**
 * Callback that delivers a BCPSubscription, or an exception on failure.
 */
public interface BCPSubscriptionCallback<T extends BCPSubscription> extends BCPCallback<T, Exception> {
    void done(BCPSubscription subscription, Exception e);
}
