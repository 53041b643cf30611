/*
 * Callback that receives a bank account result or an exception.
 */
package com.ralvalix.playerapp;

public interface BCPBankAccountCallback<T extends BankAccount> extends BCPCallback<T, Exception> {
    void done(BankAccount account, Exception e);
}
