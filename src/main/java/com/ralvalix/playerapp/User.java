/*
 * Wraps a Parse user record as a User holding the name, email, subscription flag, store points and
 * team names. It also runs account flows against the Parse backend: sign-in, sign-up or
 * reactivation, lookups by email, password reset and change, push-token saving and logout. Each
 * network method is asynchronous and reports through a callback with a message or result plus an
 * error that is null on success. Sign-in stores the session's User in the static currentUser,
 * which logOut clears and other screens read through getCurrentUser. Every query by email matches
 * the username field against the lowercased address.
 */
package com.ralvalix.playerapp;

import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.LogInCallback;
import com.parse.LogOutCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.SignUpCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class User {

    /**
     * Session-wide user, set on a successful signInWithEmail and cleared after a successful
     * logOut; null means no one is signed in.
     */
    private static User currentUser;
    public String email;
    /**
     * Assigned only by the three-argument getUserForEmail, from a record field whose name the
     * caller supplies; null otherwise.
     */
    public String systemId;
    public String firstName;
    public String lastName;
    /**
     * Holds team names in the shown code, since getUserForEmail adds each Team's name field. The
     * ParseObject constructor leaves this null until addTeam creates it.
     */
    public ArrayList<String> teams;
    /**
     * The backing Parse record: save, changePassword and the token methods write through it, and
     * Team queries match against it.
     */
    public final ParseUser parseSelf;
    public boolean subscribed;
    public int storePoints;

    public static void setCurrentUser(User aUser) {
        currentUser = aUser;
    }

    public static User getCurrentUser() {
        return currentUser;
    }

    /**
     * Builds a User from values already known, starting with an empty team list and no systemId.
     */
    public User(String anEmail, String aFirstName, String aLastName, boolean aSubscribed, int aStorePoints, ParseUser aParseSelf) {
        this.email = anEmail;
        this.firstName = aFirstName;
        this.lastName = aLastName;
        this.parseSelf = aParseSelf;
        this.teams = new ArrayList<>();
        this.subscribed = aSubscribed;
        this.storePoints = aStorePoints;
    }

    /**
     * Creates the list lazily because the ParseObject constructor does not. Duplicates are kept,
     * so adding one name twice stores it twice.
     */
    public void addTeam(String objectId) {
        if (this.teams == null) { this.teams = new ArrayList<>(); }
        this.teams.add(objectId);
    }

    /**
     * Returns false both when no one is signed in and when the stored user is not subscribed, so
     * callers need no null check.
     */
    public static boolean checkIfCurrentUserSubscribed() {
        if (User.currentUser == null) {
            return false;
        } else {
            return User.currentUser.subscribed;
        }
    }

    /**
     * Removes only the first equal entry. Expects teams to be non-null, which holds after the
     * value constructor or any addTeam call.
     */
    public void removeTeam(String objectId) {
        this.teams.remove(objectId);
    }

    /**
     * Reads the record's fields into a User. The argument must actually be a ParseUser because of
     * the cast below, and missing subscribed or storePoints keys fall back to false and 0.
     */
    public User(ParseObject user) {
        this.email = user.getString("username");
        this.firstName = user.getString("firstName");
        this.lastName = user.getString("lastName");
        this.parseSelf = (ParseUser) user;
        if (user.containsKey("subscribed")) {
            this.subscribed = user.getBoolean("subscribed");
        } else {
            this.subscribed = false;
        }

        if (user.containsKey("storePoints")) {
            this.storePoints = user.getInt("storePoints");
        } else {
            this.storePoints = 0;
        }
    }

    /**
     * Logs in with the lowercased email and accepts the account only if its active flag reads
     * true; it then stores a new User as currentUser and reports "Success!". An inactive account
     * is logged out again before the error is reported, so the SDK does not keep that session, and
     * the logout's own error is ignored. A login failure passes the SDK's message and exception
     * through.
     */
    public static void signInWithEmail(String email, String password, final BCPStringCallback<String> callback) {
        final String localEmail = email.toLowerCase();
        ParseUser.logInInBackground(localEmail, password, new LogInCallback() {
            public void done(ParseUser user, ParseException e) {
                if (e == null) {
                    if (user.getBoolean("active")) {
                        User.setCurrentUser(new User(localEmail, user.getString("firstName"), user.getString( "lastName"), user.getBoolean("subscribed"), user.getInt("storePoints"), user));
                        callback.done("Success!", null);
                    } else {
                        ParseUser.logOutInBackground(new LogOutCallback() {
                            @Override
                            public void done(ParseException logOutError) {
                                callback.done("This account is inactive.", new Exception("This account is inactive."));
                            }
                        });
                    }
                } else {
                    callback.done(e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Either reactivates or creates an account by first looking for a user with the lowercased
     * email. An active match is rejected as already existing. An inactive match runs the cloud
     * function "getPasswordForUser" with its id and the password, logs in, writes the names and
     * active true, saves, then sets the password again through changePassword. With no match, a
     * fresh ParseUser is signed up with email and username lowercased and active set. Each step's
     * error goes straight to the callback and stops the chain, and neither path sets currentUser.
     */
    public static void createNewUserWithEmail(final String email, final String password, final String firstName, final String lastName, final BCPStringCallback<String> callback) {
        ParseQuery<ParseUser> userQuery = ParseUser.getQuery();
        userQuery.whereEqualTo("username", email.toLowerCase());
        // The try covers only starting the background query; exceptions thrown later inside the
        // callbacks are not caught here.
        try {
            userQuery.findInBackground(new FindCallback<ParseUser>() {
                @Override
                public void done(List<ParseUser> objects, ParseException e) {
                    if (e == null) {
                        if (objects.size() > 0) {
                            ParseUser existingUser = objects.get(0);
                            // A record without the active key counts as inactive here and goes
                            // down the reactivation path.
                            if (existingUser.containsKey("active") && existingUser.getBoolean("active")) {
                                callback.done("User already exists", new Exception("User already exists"));
                            } else {
                                if (existingUser != null) {
                                    HashMap<String, String> params = new HashMap<String, String>();
                                    params.put("userId", existingUser.getObjectId());
                                    params.put("password", password);
                                    ParseCloud.callFunctionInBackground("getPasswordForUser", params, new FunctionCallback<HashMap>() {
                                        @Override
                                        public void done(HashMap object, ParseException e) {
                                            if (e == null) {
                                                // The login runs only after the cloud call returns
                                                // without error; a failed login ends the chain with
                                                // the SDK's error.
                                                ParseUser.logInInBackground(email.toLowerCase(), password, new LogInCallback() {
                                                    @Override
                                                    public void done(final ParseUser user, ParseException e) {
                                                        if (e == null) {
                                                            user.put("firstName", firstName);
                                                            user.put("lastName", lastName);
                                                            user.put("active", true);
                                                            user.saveInBackground(new SaveCallback() {
                                                                @Override
                                                                public void done(ParseException e) {
                                                                    if (e == null) {
                                                                        User newUser = new User(email, firstName, lastName, false, 0, user);
                                                                        // Saves the same ParseUser again with the password
                                                                        // set; only this result decides the final callback.
                                                                        newUser.changePassword(password, new BCPStringCallback<String>() {
                                                                            @Override
                                                                            public void done(String object, Exception e) {
                                                                                if (e == null) {
                                                                                    callback.done("Success!", null);
                                                                                } else {
                                                                                    callback.done(e.getMessage(), e);
                                                                                }
                                                                            }
                                                                        });
                                                                    } else {
                                                                        callback.done(e.getMessage(), e);
                                                                    }
                                                                }
                                                            });
                                                        } else {
                                                            callback.done(e.getMessage(), e);
                                                        }
                                                    }
                                                });
                                            } else {
                                                callback.done(e.getMessage(), e);
                                            }
                                        }
                                    });
                                }

                            }
                        } else {
                            ParseUser aParseUser = new ParseUser();
                            aParseUser.setEmail(email.toLowerCase());
                            aParseUser.setUsername(email.toLowerCase());
                            aParseUser.setPassword(password);
                            aParseUser.put("active",true);
                            aParseUser.put("firstName",firstName);
                            aParseUser.put("lastName", lastName);
                            final ParseUser aUser = aParseUser;
                            aParseUser.signUpInBackground(new SignUpCallback(){
                                public void done(ParseException e) {
                                    if (e == null) {

                                        User newUser = new User(email, firstName, lastName, false, 0, aUser);
                                        callback.done("Success!", null);
                                    }
                                    else {
                                        callback.done(e.getMessage(), e);
                                    }
                                }
                            });
                        }
                    } else {
                        callback.done(e.getMessage(), e);
                    }
                }
            });
        }catch (Exception e) {}
    }

    /**
     * Finds the user with this lowercased email; when several match, the last one in the list is
     * used. An empty result reports (null, null), so callers must read a null user with no error
     * as "not found". If aSystemIdKeyName is given, the field of that name with spaces turned into
     * underscores supplies systemId, so "Store Id" is read as "Store_Id". Team names are then
     * gathered, and a failure of either query delivers (null, error).
     */
    public static void getUserForEmail(String aEmail, final String aSystemIdKeyName, final BCPUserCallback<User> callback) {
        ParseQuery<ParseUser> userQuery = ParseUser.getQuery();
        userQuery.whereEqualTo("username", aEmail.toLowerCase());
        userQuery.findInBackground(new FindCallback<ParseUser>() {
            @Override
            public void done(List<ParseUser> objects, ParseException e) {
                if (e == null) {
                    if (objects.size() <= 0) {
                        callback.done(null, null);
                    } else {
                        final User returnUser = new User(objects.get(objects.size() - 1));
                        if (aSystemIdKeyName != null && objects.get(objects.size() - 1).containsKey(aSystemIdKeyName.replace(" ","_"))) {
                            returnUser.systemId = objects.get(objects.size() - 1).getString(aSystemIdKeyName.replace(" ","_"));
                        }
                        // Collects the name of every Team whose users include this record before
                        // the callback, so the caller sees a complete list. With no teams, the
                        // list stays null.
                        ParseQuery<ParseObject> query = ParseQuery.getQuery("Team");
                        query.whereEqualTo("users", returnUser.parseSelf);
                        query.findInBackground(new FindCallback<ParseObject>() {
                            public void done(List<ParseObject> results, ParseException e) {
                                if (e == null) {
                                    for (int i = 0; i < results.size(); i++) {
                                        returnUser.addTeam(results.get(i).getString("name"));
                                    }
                                    callback.done(returnUser, null);
                                } else {
                                    callback.done(null, e);
                                }
                            }
                        });
                    }
                } else {
                    callback.done(null, e);
                }
            }
        });
    }

    /**
     * Checks that a user with this email exists before asking the cloud function
     * "sendPasswordResetEmail" to send a reset for the lowercased address. An unknown email yields
     * an error with no result, and success reports "Success!".
     */
    public static void forgotPasswordForEmail(final String aEmail, final BCPStringCallback callback) {
        ParseQuery<ParseUser> userQuery = ParseUser.getQuery();
        userQuery.whereEqualTo("username", aEmail.toLowerCase());
        userQuery.findInBackground(new FindCallback<ParseUser>() {
            @Override
            public void done(List<ParseUser> objects, ParseException e) {
                if (e == null) {
                    if (objects.size() > 0) {
                        HashMap<String, String> params = new HashMap<>();
                        params.put("email", aEmail.toLowerCase());
                        ParseCloud.callFunctionInBackground("sendPasswordResetEmail", params, new FunctionCallback<String>() {
                            @Override
                            public void done(String object, ParseException e) {
                                if (e != null) {
                                    callback.done(null, e);
                                } else {
                                    callback.done("Success!", null);
                                }
                            }
                        });


                    } else {
                        callback.done(null, new Exception("Email address doesn't exist."));
                    }
                } else {
                    callback.done(null, e);
                }
            }
        });
    }

    /**
     * Same lookup as the three-argument overload but without systemId: the last match wins, no
     * match gives (null, null), and team names are filled in before the callback.
     */
    public static void getUserForEmail(String aEmail, final BCPUserCallback<User> callback) {
        ParseQuery<ParseUser> userQuery = ParseUser.getQuery();
        userQuery.whereEqualTo("username", aEmail.toLowerCase());
        userQuery.findInBackground(new FindCallback<ParseUser>() {
            @Override
            public void done(List<ParseUser> objects, ParseException e) {
                if (e == null) {
                    if (objects.size() <= 0) {
                        callback.done(null, null);
                    } else {
                        final User returnUser = new User(objects.get(objects.size() - 1));
                        ParseQuery<ParseObject> query = ParseQuery.getQuery("Team");
                        query.whereEqualTo("users", returnUser.parseSelf);
                        query.findInBackground(new FindCallback<ParseObject>() {
                            public void done(List<ParseObject> results, ParseException e) {
                                if (e == null) {
                                    for (int i = 0; i < results.size(); i++) {
                                        returnUser.addTeam(results.get(i).getString("name"));
                                    }
                                    callback.done(returnUser, null);
                                } else {
                                    callback.done(null, e);
                                }
                            }
                        });
                    }
                } else {
                    callback.done(null, e);
                }
            }
        });
    }

    /**
     * Stores the token in the user record's pushToken field and saves it. A failure reports
     * "Failure!" with the error.
     */
    public void saveFirebaseToken(String token, final BCPStringCallback<String> callback) {
        this.parseSelf.put("pushToken", token);
        this.parseSelf.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    callback.done("Success!", null);
                } else {
                    callback.done("Failure!", e);
                }
            }
        });
    }

    /**
     * Saves the token on this device's ParseInstallation rather than the user record, together
     * with a pointer to this user and the appType "playerApp", which links the installation to the
     * account. The callback always receives "status", with the save error or null.
     */
    public void savePushToken(String token, final BCPStringCallback<String> callback) {
        ParseInstallation.getCurrentInstallation();

        // The pointer is built from the object id alone, so only a reference to the user is stored
        // with the installation.
        ParseInstallation.getCurrentInstallation().put("user", ParseUser.createWithoutData("_User", this.parseSelf.getObjectId()));
        ParseInstallation.getCurrentInstallation().put("pushToken", token);
        ParseInstallation.getCurrentInstallation().put("appType", "playerApp");
        ParseInstallation.getCurrentInstallation().saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                callback.done("status", e);
            }
        });
    }

    /**
     * Pushes the in-memory names and email to the record and saves. Null names leave the stored
     * values untouched, but email must be non-null because it is lowercased and written as both
     * username and email.
     */
    public void save(final BCPStringCallback<String> callback) {
        if (this.firstName != null) { this.parseSelf.put("firstName", this.firstName); }
        if (this.lastName != null) { this.parseSelf.put("lastName", this.lastName); }
        this.parseSelf.setUsername(this.email.toLowerCase());
        this.parseSelf.setEmail(this.email.toLowerCase());
        this.parseSelf.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    callback.done("Success!", null);
                } else {
                    callback.done("Failure!", e);
                }
            }
        });
    }

    /**
     * Sets the new password on the record and saves; the callback gets "Success!", or "Failure!"
     * with the error.
     */
    public void changePassword(String aPassword, final BCPStringCallback<String> callback) {
        this.parseSelf.setPassword(aPassword);
        this.parseSelf.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    callback.done("Success!", null);
                } else {
                    callback.done("Failure!", e);
                }
            }
        });
    }

    /**
     * Checks a password by performing a real login with the stored email, so a success also makes
     * that the SDK's logged-in user. OBJECT_NOT_FOUND reports false with no error, while any other
     * failure reports false with the error, so callers can tell a wrong password from a server
     * problem.
     */
    public void isPasswordValid(String aPassword, final BCPBoolCallback<Boolean> callback) {

        ParseUser.logInInBackground(this.email, aPassword, new LogInCallback() {
            @Override
            public void done(ParseUser user, ParseException e) {
                if (e == null) {
                    if (user != null) {
                        callback.done(true, null);
                    } else {
                        callback.done(false, null);
                    }
                } else {
                    // Error code 101 is returned for a failed login
                    if (e.getCode() == ParseException.OBJECT_NOT_FOUND) {
                        callback.done(false, null);
                    } else {
                        callback.done(false, e);
                    }
                }
            }
        });
    }

    public static void loadAllEventsForUser(User aUser, final BCPStringCallback<String> callback) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Event");
        // Matches Event records whose tournamentOrganizers include this user's record.
        query.whereEqualTo("tournamentOrganizers", aUser.parseSelf);
        // The fetched events carry only these fields.
        query.selectKeys(Arrays.asList("name", "eventId", "url", "eventDate", "eventType", "ITCSubmitted"));
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> results, ParseException e) {
                if (e != null) {
                    callback.done(e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Clears currentUser only after the SDK logout succeeds; on failure it stays set and the error
     * is reported.
     */
    public static void logOut(final BCPStringCallback<String> callback) {
        ParseUser.logOutInBackground(new LogOutCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    User.currentUser = null;
                    callback.done("Success!", null);
                } else {
                    callback.done(e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Re-reads this user by lowercased email and overwrites the names, email, subscribed and
     * storePoints from the first match, where getUserForEmail uses the last. The callback carries
     * an empty string either way, plus the error on failure. Teams and systemId are left as they
     * were.
     */
    public void refresh(final BCPStringCallback<String> callback) {
        ParseQuery<ParseUser> userQuery = ParseUser.getQuery();
        userQuery.whereEqualTo("username", this.email.toLowerCase());
        userQuery.findInBackground(new FindCallback<ParseUser>() {
            @Override
            public void done(List<ParseUser> objects, ParseException e) {
                if (e == null) {
                    firstName = objects.get(0).getString("firstName");
                    lastName = objects.get(0).getString("lastName");
                    email = objects.get(0).getString("username");
                    subscribed = objects.get(0).getBoolean("subscribed");
                    storePoints = objects.get(0).getInt("storePoints");
                    callback.done("", null);
                } else {
                    callback.done("", e);
                }
            }
        });
    }

    /**
     * Joins whichever names are present: "Sam" and "Lee" give "Sam Lee", "Sam" with a null last
     * name gives "Sam", and both null give "Name not found.". Empty strings count as present, so
     * an empty first name with "Lee" yields " Lee".
     */
    public String getFullName() {
        if ((this.firstName != null) && (this.lastName != null)) {
            return this.firstName + " " + this.lastName;
        }

        if ((this.firstName != null)) {
            return this.firstName;
        }

        if ((this.lastName != null)) {
            return this.lastName;
        }

        return "Name not found.";
    }
}
