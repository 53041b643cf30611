// Stand-in for Amplify's Cognito auth plugin (AWSCognitoAuthPlugin). The app adds it and never
// signs in through it, and no Cognito service exists here.
package com.amplifyframework.auth.cognito;

public final class AWSCognitoAuthPlugin {
}
