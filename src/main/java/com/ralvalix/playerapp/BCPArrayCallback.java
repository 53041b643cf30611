/*
 * Callback that receives a list result or an exception.
 */
package com.ralvalix.playerapp;

import java.util.ArrayList;

public interface BCPArrayCallback<T extends ArrayList> extends BCPCallback<T, Exception> {
    void done(ArrayList list, Exception e);
}
