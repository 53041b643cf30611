/*
 * Wraps a Parse "Player" record for an event in a plain Java object, and holds the calls that
 * load, create, change and watch such records. Static loaders query Parse in the background, build
 * a Player from the first or every matching row through the ParseObject constructor, and hand the
 * result to a callback. Instance methods such as checkIn, drop and changePassword change local
 * fields and then push them through save, which sends a parameter map to the
 * "savePlayerInfoForEvent" cloud function. Salt and hash are computed on the device with an HMAC
 * and are sent only when passwordHasChanged is set. Live metrics come from a Firebase Realtime
 * Database listener, kept in the shared static listeners map.
 */
package com.ralvalix.playerapp;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.GenericTypeIndicator;
import com.google.firebase.database.ValueEventListener;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Player implements Comparable<Player> {

    /**
     * Team and army names are read from the included "team" and "army" pointers, so they stay null
     * unless the query that fetched the row included them.
     */
    public String teamName;
    public String armyName;
    public String armyId;
    public String armyListFeedbackHtml;
    public String armyListHtml;
    public String listStatus;
    public String armyList;
    public String armyListText;

    public FullEvent event;
    public String eventId;

    public User user;
    public String firstName;
    public String lastName;

    /**
     * Shared by every Player and keyed by eventId. A later observePlayerMetrics call for the same
     * eventId replaces the stored entry, even when the playerId differs.
     */
    public static HashMap<String, ValueEventListener> listeners = new HashMap<String, ValueEventListener>();

    /**
     * Final and never null when built from a ParseObject: a row without "playerId" gets the empty
     * string. isEqualTo and refreshList both match on this value.
     */
    public final String playerId;
    public boolean dropped;

    /**
     * Hex HMAC of the password keyed with passwordSalt. changePassword replaces both fields
     * together, and passwordIsValid recomputes the same digest to compare.
     */
    private String passwordHash;
    private String passwordSalt;
    /**
     * Set by changePassword and read by save, which sends the salt and hash only while this is
     * true and then clears it. changePassword must therefore run before save for a new password to
     * reach the server.
     */
    public boolean passwordHasChanged = false;

    /**
     * Stored on the server as numbers and truncated to int on load, so a stored 7.8 becomes 7 and
     * a stored -2.5 becomes -2.
     */
    public final int battlePoints;
    public final int swissPoints;
    public final int ITCBonusPoints;
    public final int strengthOfSchedule;
    public final int whArmyPoints;
    public final int whControlPoints;

    public boolean checkedIn;
    public String systemId;

    /**
     * The Parse row this object came from. saveList and delete write to it directly, while save
     * goes through the cloud function instead.
     */
    public final ParseObject parseSelf;


    /**
     * Each optional key is checked with containsKey before it is read, so missing pointers leave
     * the matching fields null rather than failing. For the three list HTML and status fields, the
     * password fields and the points, the missing-key case is left to Support.
     */
    public Player(ParseObject mPlayer) {
        if (mPlayer.containsKey("team")) {
            if (mPlayer.getParseObject("team").containsKey("name")) {
                this.teamName = mPlayer.getParseObject("team").getString("name");
            }
        }
        if (mPlayer.containsKey("army")) {
            if (mPlayer.getParseObject("army").containsKey("name")) {
                this.armyName = mPlayer.getParseObject("army").getString("name");
            }
            armyId = mPlayer.getParseObject("army").getObjectId();
        }

        this.armyListFeedbackHtml = Support.getString(mPlayer, "listFeedbackHTML");
        this.armyListHtml = Support.getString(mPlayer, "armyListHTML");
        this.listStatus = Support.getString(mPlayer, "listStatus");

        if (mPlayer.containsKey("armyList")) {
            this.armyList = mPlayer.getString("armyList");
        }

        if (mPlayer.containsKey("armyListText")) {
            this.armyListText = mPlayer.getString("armyListText");
        }

        if (mPlayer.containsKey("event")) {
            // The event is wrapped even when it has no "eventId", in which case eventId stays null
            // while event is set.
            event = new FullEvent(mPlayer.getParseObject("event"));
            if (mPlayer.getParseObject("event").containsKey("eventId")) {
                this.eventId = mPlayer.getParseObject("event").getString("eventId");
            }
        }

        if (mPlayer.containsKey("user")) {
            // First and last name are copied from the linked user, so they stay null for a player
            // row with no "user".
            user = new User((ParseUser) mPlayer.get("user"));
            firstName = user.firstName;
            lastName = user.lastName;
        }

        if (mPlayer.containsKey("playerId")) {
            this.playerId = mPlayer.getString("playerId");
        } else {
            this.playerId = "";
        }

        if (mPlayer.containsKey("systemId")) {
            this.systemId = mPlayer.getString("systemId");
        }

        // Parse's getBoolean yields false when the key is absent, so a player without these flags
        // counts as not dropped and not checked in.
        this.dropped = mPlayer.getBoolean("dropped");

        this.passwordHash = Support.getString(mPlayer, "passwordHash");
        this.passwordSalt = Support.getString(mPlayer, "passwordSalt");

        battlePoints = new Double(Support.getDouble(mPlayer, "battlePoints")).intValue();
        swissPoints = new Double(Support.getDouble(mPlayer, "swissPoints")).intValue();
        ITCBonusPoints = new Double(Support.getDouble(mPlayer, "ITCBonusPoints")).intValue();
        strengthOfSchedule = new Double(Support.getDouble(mPlayer, "strengthOfSchedule")).intValue();
        whArmyPoints = new Double(Support.getDouble(mPlayer, "whArmyPoints")).intValue();
        whControlPoints = new Double(Support.getDouble(mPlayer, "whControlPoints")).intValue();

        checkedIn = mPlayer.getBoolean("checkedIn");
        if (user != null) {
            // email has no key of its own on the row and is only taken from the linked user.
            this.email = user.email;
        }

        this.parseSelf = mPlayer;
    }

    /**
     * Copies the given values as they are. armyListFeedbackHtml, armyListHtml and listStatus are
     * not parameters and stay null, and email is set only when a user is passed.
     */
    public Player(String armyList, String armyListText, String armyName, String armyId, String teamName, String playerId, boolean dropped, String passwordHash, String passwordSalt, int battlePoints, int swissPoints, int ITCBonusPoints, int strengthOfSchedule, int whArmyPoints, int whControlPoints, boolean checkedIn, User user, String firstName, String lastName, String systemId, ParseObject parseSelf, String eventId, FullEvent event) {
        this.armyName = armyName;
        this.armyId = armyId;
        this.teamName = teamName;
        this.playerId = playerId;
        this.dropped = dropped;
        this.passwordHash = passwordHash;
        this.passwordSalt = passwordSalt;
        this.battlePoints = battlePoints;
        this.swissPoints = swissPoints;
        this.ITCBonusPoints = ITCBonusPoints;
        this.strengthOfSchedule = strengthOfSchedule;
        this.whArmyPoints = whArmyPoints;
        this.whControlPoints = whControlPoints;
        this.firstName = firstName;
        this.lastName = lastName;
        this.checkedIn = checkedIn;
        this.systemId = systemId;
        this.user = user;
        this.parseSelf = parseSelf;
        this.armyList = armyList;
        this.armyListText = armyListText;
        this.eventId = eventId;
        this.event = event;
        if (user != null) {
            this.email = user.email;
        }
    }

    /**
     * Null in gives null out, which lets callers map query results without checking each row
     * first.
     */
    public static Player playerWithParseObject(ParseObject object) {
        if (object != null) {
            return new Player(object);
        } else {
            return null;
        }
    }

    /**
     * The include calls fetch the linked team, user, army, event and list objects in the same
     * query, so the constructor can read their names without more requests. Only the first row is
     * used, even though up to 1000 may come back. When nothing matches, the callback gets a bare
     * Exception with no message.
     */
    public static void loadPlayerForPlayerId(final String playerId, final BCPPlayerCallback<Player> callback) {
        //Query Parse in the background and report the result through the callback
        ParseQuery player = ParseQuery.getQuery("Player");
        player.whereEqualTo("playerId", playerId);
        player.setLimit(1000);
        player.include("team");
        player.include("user");
        player.include("army");
        player.include("event");
        player.include("armyListObject");
        player.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> parsePlayers, ParseException e) {
                if (e != null) {
                    callback.done(null, e);
                } else {
                    if (parsePlayers == null || parsePlayers.size() == 0) {
                        callback.done(null, new Exception());
                    } else {
                        callback.done(new Player(parsePlayers.get(0)), null);
                    }
                }
            }
        });
    }

    /**
     * Same flow as loadPlayerForPlayerId, but matched on the Parse objectId, which names at most
     * one row.
     */
    public static void loadPlayerForObjectId(final String objectId, final BCPPlayerCallback<Player> callback) {
        //Query Parse in the background and report the result through the callback
        ParseQuery player = ParseQuery.getQuery("Player");
        player.whereEqualTo("objectId", objectId);
        player.setLimit(1000);
        player.include("team");
        player.include("user");
        player.include("army");
        player.include("event");
        player.include("armyListObject");
        player.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> parsePlayers, ParseException e) {
                if (e != null) {
                    callback.done(null, e);
                } else {
                    if (parsePlayers == null || parsePlayers.size() == 0) {
                        callback.done(null, new Exception());
                    } else {
                        callback.done(new Player(parsePlayers.get(0)), null);
                    }
                }
            }
        });
    }

    /**
     * The early return reports a session error without querying when there is no current user or
     * it has no Parse object. Otherwise the Event query is nested inside the Player query, so the
     * match runs on the server by the event's eventId, and every match is returned. An empty list,
     * not an error, means the user has no player in that event.
     */
    public static void loadPlayerForEventIdAndUser(String eventId, final BCPArrayCallback<ArrayList> callback) {
        if (User.getCurrentUser() == null || User.getCurrentUser().parseSelf == null) {
            callback.done(null, new Exception("Your session has expired, please log in again."));
            return;
        }

        //Query Parse in the background and report the result through the callback
        ParseQuery event = ParseQuery.getQuery("Event");
        event.whereEqualTo("eventId", eventId);

        ParseQuery player = ParseQuery.getQuery("Player");
        player.whereEqualTo("user", User.getCurrentUser().parseSelf);
        player.whereMatchesQuery("event", event);
        player.setLimit(1000);
        player.include("team");
        player.include("user");
        player.include("army");
        player.include("event");
        player.include("armyListObject");
        player.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> parsePlayers, ParseException e) {
                if (e == null) {
                    ArrayList<Player> players = new ArrayList<Player>();
                    for (int i = 0; i < parsePlayers.size(); i++) {
                        Player player = Player.playerWithParseObject(parsePlayers.get(i));
                        players.add(player);
                    }
                    callback.done(players, null);
                } else {
                    callback.done(null, e);
                }
            }
        });
    }

    /**
     * Reads the list fields from the linked "armyListObject", while the constructor reads them
     * from the player row itself. The callback always gets "done" together with the query error,
     * so callers must check the error to know whether anything changed. When no row or no list
     * object is found, the fields are left as they were.
     */
    public void refreshList(final BCPStringCallback<String> callback) {
        ParseQuery query = new ParseQuery("Player");
        query.whereEqualTo("playerId", playerId);
        query.include("armyListObject");
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (objects != null && objects.size() > 0) {
                    ParseObject player = objects.get(0);
                    if (player.containsKey("armyListObject")) {
                        ParseObject list = player.getParseObject("armyListObject");

                        armyListFeedbackHtml = Support.getString(list, "listFeedbackHTML");
                        armyListHtml = Support.getString(list, "armyListHTML");
                        listStatus = Support.getString(list, "listStatus");
                    }
                }
                callback.done("done", e);
            }
        });
    }

    /**
     * Writes straight to the Parse row and not through the cloud function. Nothing is saved unless
     * armyList is non-null and non-empty, and armyListText is written only when it is non-null.
     */
    public void saveList(final BCPStringCallback<String> callback) {
        if (armyList != null && !armyList.equals("")) {
            parseSelf.put("armyList", armyList);
            if (armyListText != null) {
                parseSelf.put("armyListText", armyListText);
            }
            parseSelf.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        callback.done("Success", null);
                    } else {
                        callback.done(null, e);
                    }
                }
            });
        }
    }

    /**
     * Every value the cloud function needs is put into a flat map. The team and check-in states
     * are always sent in the form the function reads: "noTeam" true when teamName is null or
     * empty, and "notCheckedIn" as the negation of checkedIn. On success the callback gets (null,
     * null), so callers have no refreshed Player to use.
     */
    public void save(BCPPlayerCallback<Player> callback) {
        HashMap<String, Object> playerParams = new HashMap<>();
        if (user != null) {
            playerParams.put("firstName", user.firstName);
            playerParams.put("lastName", user.lastName);
        }
        playerParams.put("playerId", playerId);
        playerParams.put("dropped", dropped);
        if (email != null) {
            playerParams.put("email", email);
        }
        if (armyName != null) {
            playerParams.put("armyName", armyName);
        }
        if (passwordHasChanged) {
            HashMap<String, Object> passwordParams = new HashMap<>();
            passwordParams.put("salt", passwordSalt);
            passwordParams.put("hash", passwordHash);
            playerParams.put("password", passwordParams);
            // Cleared as soon as the map is built, so the next save sends no password unless
            // changePassword runs again.
            passwordHasChanged = false;
        }
        if (teamName != null && !teamName.equals("")) {
            playerParams.put("teamName", teamName);
        } else {
            playerParams.put("noTeam", true);
        }
        if (!checkedIn) {
            playerParams.put("notCheckedIn", true);
        } else {
            playerParams.put("notCheckedIn", false);
        }
        if(eventId != null) playerParams.put("eventId", eventId);
        ParseCloud.callFunctionInBackground("savePlayerInfoForEvent", playerParams, new FunctionCallback<ParseObject>() {
            @Override
            public void done(ParseObject parseObject, ParseException e) {
                if (e == null) {
                    callback.done(null, null);
                } else {
                    callback.done(null, e);
                }
            }
        });
    }

    /**
     * Falls back to the fixed text "Player not found." when there is no linked user, rather than
     * using firstName and lastName.
     */
    public String getFullName() {
        if (user != null) {
            return user.firstName + " " + user.lastName;
        } else {
            return "Player not found.";
        }

    }

    /**
     * First name plus the last name's first letter: "Alex" and "Stone" give "Alex S". An empty
     * last name gives "Alex" alone.
     */
    public String getShortHand() {
        String shortHand;
        if (user.lastName.length() > 0) {
            String lastInitial = user.lastName.substring(0, 1);
            shortHand = user.firstName + " " + lastInitial;
        } else {
            shortHand = user.firstName;
        }

        return shortHand;
    }

    /**
     * Only the "event" pointer is removed and saved; the Player row itself stays. The callback
     * gets "Finished" together with the save error.
     */
    public void delete(final BCPStringCallback<String> callback) {
        parseSelf.remove("event");
        parseSelf.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                callback.done("Finished", e);
            }
        });
    }

    /**
     * The flag is set locally before save sends it as "dropped". Success and failure both reach
     * the caller as "Finished" with the error, which is null on success.
     */
    public void drop(final BCPStringCallback<String> callback) {
        dropped = true;
        save(new BCPPlayerCallback<Player>() {
            @Override
            public void done(Player result, Exception e) {
                callback.done("Finished", e);
            }
        });
    }

    /**
     * Finds or creates an Army by a lowercase "searchName", so "Space Marines" and "space marines"
     * resolve to the same row. A newly created row keeps the original casing in "name". When
     * several rows match, the first one returned is used.
     */
    public static void getArmyForName(final String army, final BCPParseObjectCallback<ParseObject> callback) {
        ParseQuery query = ParseQuery.getQuery("Army");
        query.whereEqualTo("searchName", army.toLowerCase());
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException error) {
                if (error == null) {
                    if (objects.size() > 0) {
                        callback.done(objects.get(0), null);
                        return;
                    }
                    final ParseObject newArmy = ParseObject.create("Army");
                    newArmy.put("name", army);
                    newArmy.put("searchName", army.toLowerCase());
                    newArmy.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e == null) {
                                callback.done(newArmy, null);
                            } else {
                                callback.done(null, e);
                            }
                        }
                    });
                } else {
                    callback.done(null, error);
                }
            }
        });
    }

    /**
     * Same find-or-create flow as getArmyForName. A null or empty team name gives (null, null) at
     * once, without any query, so callers must treat a null result with no error as "no team".
     */
    public static void getTeamForName(final String team, final BCPParseObjectCallback<ParseObject> callback) {
        if (team != null && !team.equals("")) {
            ParseQuery query = ParseQuery.getQuery("Team");
            query.whereEqualTo("searchName", team.toLowerCase());
            query.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> objects, ParseException error) {
                    if (error == null) {
                        if (objects.size() > 0) {
                            callback.done(objects.get(0), null);
                        } else {
                            final ParseObject newTeam = ParseObject.create("Team");
                            newTeam.put("name", team);
                            newTeam.put("searchName", team.toLowerCase());
                            newTeam.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    if (e == null) {
                                        callback.done(newTeam, null);
                                    } else {
                                        callback.done(null, e);
                                    }
                                }
                            });
                        }
                    } else {
                        callback.done(null, error);
                    }
                }

            });
        } else {
            callback.done(null, null);
        }
    }


    public String description() {
        return "\n\t" + user.firstName + "\n\t" + user.lastName + "\n\t" + teamName + "\n";
    }

    /**
     * Dropped players sort before active ones, since a dropped this returns -1 against an active
     * other. Players with the same dropped state are ordered by user first name, then by last
     * name, using String.compareTo, which is case-sensitive. For example, active "alex" sorts
     * after active "Sam", because lowercase letters come after uppercase ones.
     */
    @Override
    public int compareTo(Player another) {
        int value = 0;
        if ((this.dropped && another.dropped) || !(this.dropped || another.dropped)) {
            value = 0;
        } else if (this.dropped) {
            value = -1;
        } else {
            value = 1;
        }
        if (value == 0) {
            value = user.firstName.compareTo(another.user.firstName);
            if (value == 0) {
                value = user.lastName.compareTo(another.user.lastName);
            }
        }
        return value;
    }

    /**
     * Returns false at once for a null password or a missing or empty salt. Otherwise it
     * recomputes the hex HMAC of the password's bytes, keyed with the stored salt, and compares it
     * to passwordHash, the same steps that changePassword and sha256HashForValue use.
     */
    public boolean passwordIsValid(String password) {
        String passwordString = null;
        byte[] bytes = null;
        if (password == null || passwordSalt == null || passwordSalt.isEmpty()) {
            return false;
        }
        try {
            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
            SecretKeySpec secret_key = new SecretKeySpec(passwordSalt.getBytes(), "HmacSHA1");
            sha256_HMAC.init(secret_key);

            bytes = sha256_HMAC.doFinal(password.getBytes());

        } catch (NoSuchAlgorithmException e) {
        } catch (InvalidKeyException e) {
        }
        passwordString = bin2hex(bytes);
        return (passwordHash.equals(passwordString));
    }

    /**
     * BigInteger(1, data) reads the bytes as a positive number, and the width of two hex digits
     * per byte pads leading zeros back in. For example, bytes 0x00 0x0f give width 4 and value 15,
     * which prints as "000f". A 32-byte SHA-256 HMAC always yields 64 characters.
     */
    static String bin2hex(byte[] data) {
        return String.format("%0" + (data.length * 2) + "x", new BigInteger(1, data));
    }

    /**
     * A fresh 64-character salt is drawn on every call, so the same password gives a different
     * hash each time. The flag set at the end makes the next save upload both values.
     */
    public void changePassword(String password) {
        String passwordString = null;
        this.passwordSalt = randomStringWithLength(64);
        byte[] bytes = null;
        try {
            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
            SecretKeySpec secret_key = new SecretKeySpec(passwordSalt.getBytes(), "HmacSHA1");
            sha256_HMAC.init(secret_key);

            bytes = sha256_HMAC.doFinal(password.getBytes());

        } catch (NoSuchAlgorithmException e) {
        } catch (InvalidKeyException e) {
        }
        passwordString = bin2hex(bytes);
        this.passwordHash = passwordString;
        passwordHasChanged = true;
    }

    /**
     * 62 characters: the lower and upper case Latin letters and the ten digits.
     */
    public static final String LETTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    /**
     * This method generates random string
     */
    public static String randomStringWithLength(int length) {
        // SecureRandom picks each index uniformly in 0..61, so a length of 64 gives 64 characters
        // drawn independently from LETTERS.
        StringBuilder randomString = new StringBuilder(length);
        Random rnd = new SecureRandom();
        for (int i = 0; i < length; i++)
            randomString.append(LETTERS.charAt(rnd.nextInt(LETTERS.length())));
        return randomString.toString();
    }

    /**
     * Compares only playerId through Objects.equals, which also accepts nulls. Two players built
     * from rows without a "playerId" both hold "" and so compare equal.
     */
    public boolean isEqualTo(Player object) {
        return Objects.equals(this.playerId, object.playerId);
    }

    public String email;

    /**
     * Same pattern as drop: the local flag is set first, so save sends "notCheckedIn" as false.
     */
    public void checkIn(final BCPStringCallback<String> callback) {
        this.checkedIn = true;
        save(new BCPPlayerCallback<Player>() {
            @Override
            public void done(Player result, Exception e) {
                callback.done("Finished", e);
            }
        });
    }

    /**
     * Without an email the player is created at once through the cloud function. With an email, it
     * first looks for a Player whose user has that email and whose event has this eventId, returns
     * the first match if there is one, and otherwise creates the player with the email included.
     * systemIdKey is sent only together with a non-null systemId, and the password is salted and
     * hashed on the device before it is sent.
     */
    public static void createNewPlayer(final String firstName, final String lastName, final String email, final String armyName, final String teamName, final String password, final String eventId, final String systemId, final String systemIdKey, final BCPPlayerCallback callback) {
        if (email == null || email.equals("")) {
            HashMap<String, Object> playerParams = new HashMap<>();
            playerParams.put("eventId", eventId);
            playerParams.put("firstName", firstName);
            playerParams.put("lastName", lastName);
            playerParams.put("armyName", armyName);
            if (password != null) {
                String salt = randomStringWithLength(64);
                HashMap<String, Object> passwordParams = new HashMap<>();
                passwordParams.put("salt", salt);
                passwordParams.put("hash", sha256HashForValue(salt, password));
                playerParams.put("password", passwordParams);
            }
            if (teamName != null) {
                playerParams.put("teamName", teamName);
            }
            if (systemId != null) {
                playerParams.put("systemId", systemId);
                playerParams.put("systemIdKey", systemIdKey);
            }
            ParseCloud.callFunctionInBackground("savePlayerInfoForEvent", playerParams, new FunctionCallback<ParseObject>() {
                @Override
                public void done(ParseObject parseObject, ParseException e) {
                    if (e == null) {
                        callback.done(playerWithParseObject(parseObject), null);
                    } else {
                        callback.done(null, e);
                    }
                }
            });
        } else {
            // The user and event queries are nested into the Player query, so a single request
            // does the whole lookup.
            ParseQuery cloudEvent = new ParseQuery("Event");
            cloudEvent.whereEqualTo("eventId", eventId);
            final ParseQuery user = ParseUser.getQuery();
            user.whereEqualTo("email", email);

            final ParseQuery players = new ParseQuery("Player");
            players.whereMatchesQuery("user", user);
            players.whereMatchesQuery("event", cloudEvent);
            players.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(List list, ParseException e) {
                    if (e != null) {
                        callback.done(null, e);
                    } else if (list.size() == 0) {
                        HashMap<String, Object> playerParams = new HashMap<>();
                        playerParams.put("eventId", eventId);
                        playerParams.put("firstName", firstName);
                        playerParams.put("lastName", lastName);
                        playerParams.put("armyName", armyName);
                        playerParams.put("email", email);
                        if (password != null) {
                            String salt = randomStringWithLength(64);
                            HashMap<String, Object> passwordParams = new HashMap<>();
                            passwordParams.put("salt", salt);
                            passwordParams.put("hash", sha256HashForValue(salt, password));
                            playerParams.put("password", passwordParams);
                        }
                        if (teamName != null) {
                            playerParams.put("teamName", teamName);
                        }
                        if (systemId != null) {
                            playerParams.put("systemId", systemId);
                            playerParams.put("systemIdKey", systemIdKey);
                        }
                        ParseCloud.callFunctionInBackground("savePlayerInfoForEvent", playerParams, new FunctionCallback<ParseObject>() {
                            @Override
                            public void done(ParseObject object, ParseException error) {
                                if (error == null) {
                                    callback.done(playerWithParseObject(object), null);
                                } else {
                                    callback.done(null, error);
                                }
                            }
                        });
                    } else {
                        callback.done(playerWithParseObject((ParseObject) list.get(0)), null);
                    }
                }
            });
        }

    }

    /**
     * Keys the HMAC with the salt's bytes and digests the value's bytes, then hex-encodes the
     * result with bin2hex, producing the same form that passwordIsValid compares.
     */
    public static String sha256HashForValue(String salt, String value) {
        byte[] bytes = null;
        try {
            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
            SecretKeySpec secret_key = new SecretKeySpec(salt.getBytes(), "HmacSHA1");
            sha256_HMAC.init(secret_key);

            bytes = sha256_HMAC.doFinal(value.getBytes());

        } catch (NoSuchAlgorithmException e) {
        } catch (InvalidKeyException e) {
        }
        return bin2hex(bytes);
    }

    public static void loadPlayerProfileMetrics(String playerId, String eventId, BCPArrayCallback<ArrayList> callback) {
        HashMap<String, Object> metricsParams = new HashMap<>();
        metricsParams.put("playerId", playerId);
    }

    /**
     * Listens at BCPPlacings/eventId/playerId in Firebase. Because addValueEventListener is used,
     * the callback runs once with the current data and again on every later change. Each entry in
     * "metrics" names a key, and that key's number is read from the top level of the same
     * snapshot. The item's position is its index in the array. Any cast or lookup failure inside
     * the loop is caught and reported through the callback instead of reaching Firebase.
     */
    public static void observePlayerMetrics(String playerId, String eventId, final BCPArrayCallback<ArrayList> callback) {
        ValueEventListener listener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    ArrayList<PlayerProfileMetricsItem> items = new ArrayList<PlayerProfileMetricsItem>();
                    HashMap<String, Object> dictionary = (HashMap<String, Object>) dataSnapshot.getValue(new GenericTypeIndicator<Map<String, Object>>() {
                    });
                    // A snapshot without "metrics" still reports success, with an empty list.
                    if (dictionary.containsKey("metrics")) {
                        ArrayList<HashMap<String, Object>> metrics = (ArrayList<HashMap<String, Object>>) dictionary.get("metrics");

                        for (int i = 0; i < metrics.size(); i++) {
                            HashMap<String, Object> metricObject = metrics.get(i);

                            String name = Support.getStringHashMap(metricObject, "name");
                            Double number = Support.getDoubleHashMap(dictionary, Support.getStringHashMap(metricObject, "key"));
                            String description = Support.getStringHashMap(metricObject, "description");
                            boolean isOn = (boolean) metricObject.get("isOn");

                            PlayerProfileMetricsItem item = new PlayerProfileMetricsItem(name, number.toString(), description, i, isOn);
                            items.add(item);
                        }
                    }

                    callback.done(items, null);
                } catch (Exception e) {
                    callback.done(null, e);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }

        };
        // The map entry is stored before the listener is attached, so a caller can look it up by
        // eventId to remove it later.
        listeners.put(eventId, listener);
        FirebaseDatabase.getInstance().getReference().child("BCPPlacings").child(eventId).child(playerId).addValueEventListener(listener);
    }
}
