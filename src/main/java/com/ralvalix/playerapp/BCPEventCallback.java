/*
 * Callback for list results, with an exception on failure.
 */
package com.ralvalix.playerapp;

import java.util.ArrayList;

public interface BCPEventCallback<T extends ArrayList> extends BCPCallback<T, Exception> {
    void done(ArrayList list, Exception e);
}
