/*
 * Generic two-argument callback: a result value and an error, both passed to done.
 */
package com.ralvalix.playerapp;

interface BCPCallback<T1, T2 extends Throwable> {
    void done(T1 t1, T2 t2);
}
