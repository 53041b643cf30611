/*
 * Forwards a generic done call to the typed overload, casting the value to BankAccount and the
 * error to Exception.
 */
package com.ralvalix.playerapp;

import com.android.tools.r8.annotations.SynthesizedClass;

@SynthesizedClass(kind = "$-CC")
public final class BCPBankAccountCallback$_CC<T extends BankAccount> {
    public static void $default$done(BCPBankAccountCallback callback, Object value, Throwable error) {
        callback.done((BankAccount) value, (Exception) error);
    }
}
