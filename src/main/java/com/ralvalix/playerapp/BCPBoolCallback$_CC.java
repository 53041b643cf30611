/*
 * Forwards a generic done call to the typed overload, casting the value to Boolean and the error
 * to Exception.
 */
package com.ralvalix.playerapp;

import com.android.tools.r8.annotations.SynthesizedClass;

@SynthesizedClass(kind = "$-CC")
public final class BCPBoolCallback$_CC<T extends Boolean> {
    public static void $default$done(BCPBoolCallback callback, Object value, Throwable error) {
        callback.done((Boolean) value, (Exception) error);
    }
}
