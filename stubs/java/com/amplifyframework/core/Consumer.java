// Stand-in for Amplify's Consumer, the callback type of its operations.
package com.amplifyframework.core;

public interface Consumer<T> {

    void accept(T value);
}
