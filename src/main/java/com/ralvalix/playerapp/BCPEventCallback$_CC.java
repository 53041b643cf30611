/*
 * Forwards a generic done call to the typed overload, casting the value to ArrayList and the error
 * to Exception.
 */
package com.ralvalix.playerapp;

import com.android.tools.r8.annotations.SynthesizedClass;

import java.util.ArrayList;

@SynthesizedClass(kind = "$-CC")
public final class BCPEventCallback$_CC<T extends ArrayList> {
    public static void $default$done(BCPEventCallback callback, Object value, Throwable error) {
        callback.done((ArrayList) value, (Exception) error);
    }
}
