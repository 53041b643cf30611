/*
 * Callback that receives a Boolean result or an exception.
 */
package com.ralvalix.playerapp;

public interface BCPBoolCallback<T extends Boolean> extends BCPCallback<T, Exception> {
    void done(Boolean bool, Exception e);
}
