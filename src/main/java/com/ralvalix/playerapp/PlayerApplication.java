/*
 * Sets up the app's shared services when the process starts and records whether the remote setup
 * worked. onCreate configures Amplify with the Cognito auth plugin and keeps this instance in a
 * static field. It then creates the notification channel and sets up Firebase Analytics and Remote
 * Config with local defaults. Parse is started at once only if the server, client key and
 * application id are already filled in. The Remote Config fetch then fills them in, sets up Places
 * and Parse, loads every game system and reads the minimum version. The load's outcome lands in
 * the static configFetched and fetchStatus, which other code polls because the fetch finishes
 * after onCreate returns.
 */
package com.ralvalix.playerapp;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool;
import com.amplifyframework.AmplifyException;
import com.amplifyframework.auth.cognito.AWSCognitoAuthPlugin;
import com.amplifyframework.core.Amplify;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.libraries.places.api.Places;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.parse.Parse;
import com.parse.ParseException;

public class PlayerApplication extends Application {

    /**
     * Id of the one channel registered in createNotificationChannel; notifications built with this
     * id land in that channel.
     */
    public static final String notification_channel_1 = "channel_1";

    public static boolean devVersion;
    public static String apiKey = "YOUR_KEY_HERE";
    /**
     * Together with clientKey and applicationID, filled from the Remote Config keys parse_server,
     * parse_clientKey and parse_applicationID when the fetch succeeds; all three must be non-null
     * and non-empty for onCreate to start Parse before the fetch.
     */
    public static String server;
    public static String clientKey;
    public static String applicationID;
    /**
     * Replaced by the fetched android_places_api_key value before Places is initialized with it.
     */
    public static String places_key = "";
    public static String stripePublicKey;
    public static PlayerApplication playerApplication;
    public static FirebaseAnalytics mFirebaseAnalytics;
    public static FirebaseRemoteConfig mFirebaseRemoteConfig;
    public static String firebaseInstanceId;
    /**
     * Parsed from android_player_minRequiredVersion, so "2.5" gives 2.5; any text Double.valueOf
     * rejects, such as "abc", leaves 0.
     */
    public static double minVersion;

    /**
     * The three values configFetched can take; pollers compare against these rather than literal
     * numbers.
     */
    public static final int CONFIG_FETCHED_SUCCESS = 1;
    public static final int CONFIG_FETCHED_INCOMPLETE = 0;
    public static final int CONFIG_FETCHED_FAILURE = -1;
    /**
     * Starts as INCOMPLETE. It becomes SUCCESS when game systems finish loading after Parse is
     * initialized, and FAILURE when initialization throws, the remote fetch fails or the game
     * systems fail to load for any reason but an ended session. On failure, fetchStatus holds the message.
     */
    public static int configFetched = PlayerApplication.CONFIG_FETCHED_INCOMPLETE;
    public static String fetchStatus = "";


    public static CognitoUserPool userPool;
    @Override
    public void onCreate() {
        super.onCreate();

        // Amplify Framework
        try {
            // The plugin is added before configure, which reads the app's Amplify configuration;
            // an AmplifyException from either is caught and startup goes on.
            Amplify.addPlugin(new AWSCognitoAuthPlugin());
            Amplify.configure(getApplicationContext());
        } catch(AmplifyException ae) {

        }

        // Stored before the fetch starts because its completion listener builds the Parse
        // configuration from this static, since inside the listener "this" is the listener.
        playerApplication = this;

        // Firebase Analytics and Config for Cloud Values
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // Built with no custom settings, so the library's default fetch interval applies.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().build();
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);

        // Defaults from the bundled XML answer getString for any key the fetch does not return.
        mFirebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        createNotificationChannel();

        // Early path for when the Parse values were already set before onCreate; otherwise Parse
        // waits for the fetch below.
        if (server != null && server != "" && clientKey != null && clientKey != "" && applicationID != null && applicationID != "") {
            Parse.Configuration.Builder config = new Parse.Configuration.Builder(this);
            config.applicationId(applicationID);
            config.clientKey(clientKey);
            config.server(server);

            Parse.Configuration configuration = config.build();
            try {
                Parse.initialize(configuration);

                // dataLoaded turns the game-system load's result into configFetched, so SUCCESS is
                // reached only after Parse is up and the load reports back.
                loadData(dataLoaded);
            } catch (Exception e) {
                configFetched = CONFIG_FETCHED_FAILURE;
                fetchStatus = e.getMessage();
            }
        }

        // Runs asynchronously; fetchAndActivate makes the fetched values current before the
        // listener reads them with getString.
        mFirebaseRemoteConfig.fetchAndActivate().addOnCompleteListener(new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(Task<Boolean> task) {
                if (task.isSuccessful()) {
                    server = mFirebaseRemoteConfig.getString("parse_server");
                    clientKey = mFirebaseRemoteConfig.getString("parse_clientKey");
                    applicationID = mFirebaseRemoteConfig.getString("parse_applicationID");

                    places_key = mFirebaseRemoteConfig.getString(("android_places_api_key"));

                    // Initialize the SDK
                    Places.initialize(getApplicationContext(), places_key);

                    // Create a new PlacesClient instance
                    Places.createClient(getApplicationContext());

                    Parse.Configuration.Builder config = new Parse.Configuration.Builder(playerApplication);
                    config.applicationId(applicationID);
                    config.clientKey(clientKey);
                    config.server(server);

                    Parse.Configuration configuration = config.build();
                    try {
                        // Any exception here, or from starting the game-system load, sets FAILURE
                        // with its message; the minimum version is still read afterwards.
                        Parse.initialize(configuration);

                        loadData(dataLoaded);
                    } catch (Exception e) {
                        configFetched = CONFIG_FETCHED_FAILURE;
                        fetchStatus = e.getMessage();
                    }

                    try {
                        minVersion = Double.valueOf(mFirebaseRemoteConfig.getString("android_player_minRequiredVersion"));
                    } catch(Exception e) {
                        minVersion = 0;
                    }
                } else {
                    // Only a failed fetch lands here; Parse and Places are not set up on this
                    // path.
                    configFetched = CONFIG_FETCHED_FAILURE;
                    fetchStatus = "Connection to configuration failed.";
                }

            }
        });
    }

    // Records how the start's game-system load ended. An ended session fails this load too: the
    // start goes on, and sign-in logs it out.
    private final BCPStringCallback<String> dataLoaded = new BCPStringCallback<String>() {
        @Override
        public void done(String s, Exception e) {
            // A ParseException with code INVALID_SESSION_TOKEN counts as success, so the start is
            // not blocked by an old login; any other exception, such as a network error, sets
            // FAILURE and copies its message.
            if (e == null || (e instanceof ParseException && ((ParseException) e).getCode() == ParseException.INVALID_SESSION_TOKEN)) {
                configFetched = CONFIG_FETCHED_SUCCESS;
            } else {
                configFetched = CONFIG_FETCHED_FAILURE;
                fetchStatus = e.getMessage();
            }
        }
    };

    /**
     * Passes the load's string and exception on unchanged; the caller decides what they mean.
     */
    public void loadData(BCPStringCallback<String> callback) {
        BCPGameSystem.loadAllGameSystems(new BCPStringCallback<String>() {
            @Override
            public void done(String s, Exception e) {
                callback.done(s, e);
            }
        });
    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // Uses the same id as notification_channel_1, with default importance and a fixed
            // user-visible name.
            NotificationChannel channel = new NotificationChannel(notification_channel_1, "RalvaLix", importance);
            channel.setDescription("RalvaLix Channel");
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }
}
