// Stand-in for Amplify's facade (Amplify). The app adds the Cognito auth plugin (a plain
// stand-in: nothing here signs in) and configures; API is the REST category, which posts to the
// stub server's event API (see ApiCategory).
package com.amplifyframework.core;

import android.content.Context;

import com.amplifyframework.AmplifyException;
import com.amplifyframework.api.ApiCategory;
import com.amplifyframework.auth.cognito.AWSCognitoAuthPlugin;

public final class Amplify {

    public static final ApiCategory API = new ApiCategory();

    public static void addPlugin(AWSCognitoAuthPlugin plugin) throws AmplifyException {
    }

    public static void configure(Context context) throws AmplifyException {
    }
}
