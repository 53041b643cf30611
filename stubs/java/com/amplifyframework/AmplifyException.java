// Stand-in for Amplify's AmplifyException, the checked exception of its setup and its failures.
package com.amplifyframework;

public class AmplifyException extends Exception {

    public AmplifyException(String message, Throwable cause) {
        super(message, cause);
    }
}
