/*
 * Handles signing in and signing up through the app's User wrapper over Parse, then opens the
 * event list. onCreate restores a session that the Parse SDK kept and goes straight to launchApp;
 * otherwise the form waits for input. showNameRows flips the shared createUser flag, and logIn
 * reads it to choose between creating an account after a privacy notice and a plain sign-in. Each
 * successful path ends in launchApp. launchApp saves the push token if one is known and refreshes
 * the user, opening EventList on success and logging out with a toast on failure.
 */
package com.ralvalix.playerapp;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.parse.ParseUser;

public class LoginActivity extends AppCompatActivity {

    /**
     * Created anew on each logIn call and dismissed from the callbacks; holding it in a field lets
     * those anonymous callbacks reach the dialog shown for the latest attempt.
     */
    private ProgressDialog progress;

    /**
     * True means sign-up mode: logIn then checks the verify field and creates the account before
     * signing in. showNameRows flips it, so from this starting value the first toggle switches to
     * login mode.
     */
    boolean createUser = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        try{
            // A session that the Parse SDK kept from a previous run is wrapped as the app's
            // current User first, because launchApp reads User.getCurrentUser().
            if (ParseUser.getCurrentUser() != null) {
                User.setCurrentUser(new User(ParseUser.getCurrentUser()));

                launchApp();
            }
        }catch (Exception e){}

        TextView appVersionView = (TextView) findViewById(R.id.appversion);
    }

    /**
     * Expects User.getCurrentUser() to be non-null. The push token save is fire-and-forget: its
     * callback is empty, so a failure there does not hold up the refresh below.
     */
    public void launchApp(){

        if(PlayerApplication.firebaseInstanceId != null){
            User.getCurrentUser().savePushToken(PlayerApplication.firebaseInstanceId, new BCPStringCallback<String>() {
                @Override
                public void done(String devicePushToken, Exception error) {

                }
            });
        }

        // Refreshing checks that the stored session still works. Only a successful refresh starts
        // EventList, and any error is treated as an expired session.
        User.getCurrentUser().refresh(new BCPStringCallback<String>() {
            @Override
            public void done(String s, Exception error) {
                if (error == null){
                    Intent intent = new Intent(LoginActivity.this, EventList.class);

                    LoginActivity.this.startActivity(intent);
                }
                else{

                    // Logging out clears the session so the form can be used for a fresh sign-in.
                    // The toast shows whatever the logout result is.
                    User.getCurrentUser().logOut(new BCPStringCallback<String>() {
                        @Override
                        public void done(String s, Exception e) {
                            Toast.makeText(getApplicationContext(), "Your login session has expired. Please log in again.", Toast.LENGTH_SHORT).show();
                        }
                    });

                }
            }
        });
    }

    /**
     * Switches the form between its two modes based on the current createUser value. Example: with
     * createUser true, a tap takes the else branch, hides first name, last name and password
     * verify, relabels the button Login and sets createUser false; the next tap reverses all of
     * it.
     */
    public void showNameRows(View view) {
        if (!createUser) {
            EditText firstName = (EditText) findViewById(R.id.firstName);
            EditText lastName = (EditText) findViewById(R.id.lastName);
            Button Login = (Button) findViewById(R.id.btnLogin);
            EditText passVerify = (EditText) findViewById(R.id.passwordVerify);
            TextView newUser = (TextView) findViewById(R.id.txtSignupText);
            TextView Signup = (TextView) findViewById(R.id.txtSignUp);
            firstName.setVisibility(View.VISIBLE);
            lastName.setVisibility(View.VISIBLE);
            passVerify.setVisibility(View.VISIBLE);
            Signup.setText("Log In");
            newUser.setText("Already have an account?");
            Login.setText("Sign Up");
            createUser = true;
        }
        else {
            EditText firstName = (EditText) findViewById(R.id.firstName);
            EditText lastName = (EditText) findViewById(R.id.lastName);
            Button Login = (Button) findViewById(R.id.btnLogin);
            EditText passVerify = (EditText) findViewById(R.id.passwordVerify);
            TextView newUser = (TextView) findViewById(R.id.txtSignupText);
            TextView Signup = (TextView) findViewById(R.id.txtSignUp);
            firstName.setVisibility(View.GONE);
            lastName.setVisibility(View.GONE);
            passVerify.setVisibility(View.GONE);
            Login.setText("Login");
            Signup.setText("Sign Up");
            newUser.setText("New user/Need an account?");
            createUser = false;
        }
    }

    /**
     * Trims the email and rejects an empty value with a toast before asking
     * User.forgotPasswordForEmail to send the reset mail.
     */
    public void resetEmail(View view) {
        final String email = ((EditText)findViewById(R.id.email)).getText().toString().trim();

        if (email.equals("")) {
            Toast.makeText(LoginActivity.this, "Please enter an email address.", Toast.LENGTH_SHORT).show();
        } else {
            // The callback is used as a raw type and overrides two done methods. Both show the
            // same success text or the error message, so the user sees the same result whichever
            // one the reset call invokes.
            User.forgotPasswordForEmail(email, new BCPStringCallback() {
                @Override
                public void done(String s, Exception error) {

                    Bundle info = new Bundle();
                    info.putString("user_email", email);

                    if (error == null) {
                        info.putString("success", "yes");
                    }
                    else {
                        info.putString("success", "no");
                    }

                    if (error == null) {
                        Toast.makeText(LoginActivity.this, "Password reset email sent.", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(LoginActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void done(Object result, Throwable tr) {
                    if (tr == null) {
                        Toast.makeText(LoginActivity.this, "Password reset email sent.", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(LoginActivity.this, tr.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }
    /**
     * All fields are trimmed, the password included, so leading and trailing spaces are never
     * sent. The name fields are read in both modes but only used when creating a user; sign-up
     * also needs the verify field to match the password.
     */
    public void logIn(View view){

        final String email = ((EditText)findViewById(R.id.email)).getText().toString().trim();
        final String password = ((EditText)findViewById(R.id.password)).getText().toString().trim();
        final String firstName = ((EditText)findViewById(R.id.firstName)).getText().toString().trim();
        final String lastName = ((EditText)findViewById(R.id.lastName)).getText().toString().trim();
        final String passwordVerify = ((EditText)findViewById(R.id.passwordVerify)).getText().toString().trim();
        // The match check applies only in sign-up mode. Returning here happens before the progress
        // dialog is created, so there is nothing to dismiss.
        if (createUser && !password.equals(passwordVerify)) {
            Toast.makeText(getApplicationContext(), "The passwords do not match.", Toast.LENGTH_SHORT).show();
            return;
        }

        // The dialog cannot be dismissed by tapping outside it. Every outcome below must call
        // progress.dismiss(): Cancel (or dismissing the notice), a create failure, and each
        // sign-in result.
        progress = new ProgressDialog(this);
        progress.setTitle("Logging In");
        progress.setMessage("Logging you in...");
        progress.setCancelable(false); // disable dismiss by tapping outside of the dialog
        progress.show();

        if (createUser) {
            // In sign-up mode no account is created until the user answers the privacy notice. The
            // notice's two buttons and its cancel listener share the dismissal duty described
            // above.
            AlertDialog ad = new AlertDialog.Builder(this).create();
            ad.setTitle("Privacy Notice");
            ad.setMessage("We take privacy seriously and collect the following information in order to administer your account, scores, rankings and tickets sales. Your Name is shared publicly as part of event rosters and rankings. Your Email Address is kept private, used as our unique identifier and only shared with the Tournament Organizers of events you participate in and Vendors you make purchases from. We may contact you occasionally in relation to services requested.");

            DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == AlertDialog.BUTTON_POSITIVE) {
                        // A successful create is followed by signInWithEmail with the same trimmed
                        // credentials, and only that sign-in leads to launchApp.
                        User.createNewUserWithEmail(email, password, firstName, lastName, new BCPStringCallback<String>() {

                            @Override
                            public void done(String s, Exception e) {
                                if (e == null) {

                                    User.signInWithEmail(email, password, new BCPStringCallback<String>() {
                                        @Override
                                        public void done(String s, Exception e) {
                                            progress.dismiss();
                                            if (e == null) {
                                                launchApp();
                                            } else {

                                                // show the error on the main thread
                                                new Handler(Looper.getMainLooper()).post(new Runnable() {

                                                    @Override
                                                    public void run() {
                                                        Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                                                    }
                                                });

                                            }
                                        }
                                    });

                                } else {
                                    progress.dismiss();
                                    // On a create failure the text shown is the callback's string,
                                    // not the exception's message.
                                    Toast.makeText(getApplicationContext(), s, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    } else if (which == AlertDialog.BUTTON_NEGATIVE) {
                        progress.dismiss();
                    }
                }
            };

            // One listener serves both buttons and tells them apart by the which argument; any
            // other button value does nothing.
            ad.setButton(AlertDialog.BUTTON_POSITIVE, "I Agree", answer);
            ad.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", answer);
            // Closing the notice without pressing a button, such as with Back, still dismisses the
            // progress dialog.
            ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    progress.dismiss();
                }
            });
            ad.show();

        } else {
            // Login mode skips the notice and signs in directly with the trimmed email and
            // password. The progress dialog is dismissed before either outcome is handled.
            User.signInWithEmail(email, password, new BCPStringCallback<String>() {
                @Override
                public void done(String s, Exception e) {
                    progress.dismiss();
                    if (e == null) {
                        launchApp();
                    } else {

                        // show the error on the main thread
                        new Handler(Looper.getMainLooper()).post(new Runnable() {

                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        });

                    }
                }
            });
        }
    }
}
