/*
 * A launcher screen that waits for the application's config fetch, then either requires an update
 * or moves on to login. checkConfigComplete reads PlayerApplication's static fetch state. On
 * success it compares the minimum version with this build's version code, on failure it shows the
 * fetch status, and while the fetch is incomplete it checks again every 500 ms.
 */
package com.ralvalix.playerapp;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

public class ConfigActivity extends AppCompatActivity {
    public static boolean devVersion = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        //the app is already running; drop the duplicate launcher start
        if (!isTaskRoot()
                && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
                && getIntent().getAction() != null
                && getIntent().getAction().equals(Intent.ACTION_MAIN)) {
            // Finishing before setContentView means a second config check and a second login
            // screen are never started.
            finish();
            return;
        }

        setContentView(R.layout.activity_config);
        checkConfigComplete();
    }

    protected void checkConfigComplete() {
        if(PlayerApplication.configFetched == PlayerApplication.CONFIG_FETCHED_SUCCESS){
            // Example: minVersion 12 with VERSION_CODE 11 shows the update dialog; a minVersion of
            // 11 or below goes to LoginActivity.
            if(PlayerApplication.minVersion > BuildConfig.VERSION_CODE) {
                launchUpdateRequiredDialog();
            } else {
                Intent loginIntent = new Intent(this, LoginActivity.class);
                startActivity(loginIntent);
            }
        } else if(PlayerApplication.configFetched == PlayerApplication.CONFIG_FETCHED_FAILURE) {
            // Nothing in this class checks again after a failure, so the screen stays on the
            // toast.
            Toast.makeText(this, PlayerApplication.fetchStatus, Toast.LENGTH_LONG).show();
        } else if(PlayerApplication.configFetched == PlayerApplication.CONFIG_FETCHED_INCOMPLETE) {
            final Runnable r = new Runnable() {
                public void run() {
                    checkConfigComplete();
                }
            };

            // The no-argument Handler posts to the calling thread's looper, and the check repeats
            // for as long as the state stays incomplete.
            new Handler().postDelayed(r, 500);
        }
    }

    public void launchUpdateRequiredDialog() {
        new AlertDialog.Builder(this)
                .setTitle("New version available")
                .setMessage("You must update to the newest version of the app to continue.")
                .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        redirectStore("https://play.google.com/store/apps/details?id=com.ralvalix.playerapp");
                    }
                }).create().show();
    }

    //Allows us to redirect the user to the play store from our app
    private void redirectStore(String updateUrl) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl));
        // NEW_TASK lets the viewing activity open in its own task, apart from this app's task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
