/*
 * Models one team in a team tournament, built from a Parse "TeamPlayer" object that it keeps in
 * parseSelf and writes back through. The static loaders run Parse queries that include the
 * captain, the event and each player's user and event, and turn every result into a TeamPlayer
 * through teamPlayerWithParseObject. Roster, check-in and password changes first change fields and
 * then call save. save copies the roster and check-in flag onto parseSelf, plus the salt and hash
 * only after a password change, then saves in the background. A captain password is kept as a hex
 * HMAC digest keyed with a random 64-character salt, and passwordIsValid recomputes that digest to
 * compare.
 */
package com.ralvalix.playerapp;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Model for team tournament team player
 */
public class TeamPlayer {

    public String name;
    public User teamCaptain;

    /**
     * Private, so they change only through changeTeamCaptainPassword, which also sets
     * passwordHasChanged.
     */
    private String teamCaptainPasswordHash;
    private String teamCaptainPasswordSalt;
    /**
     * Tells save to write the salt and hash. save clears it once they are put on parseSelf.
     */
    private boolean passwordHasChanged = false;

    public double battlePoints;
    public double swissPoints;
    public double ITCBonusPoints;
    public double strengthOfSchedule;
    public double whArmyPoints;
    public double whControlPoints;
    public double marginOfVictory;
    public double mfSwissPoints;
    public double mfStrengthOfSchedule;

    public boolean checkedIn;

    /**
     * save writes each Player's parseSelf into the "players" array, so every entry needs a backing
     * Parse object.
     */
    public ArrayList<Player> players;

    /**
     * The Parse object this team was read from. save writes into it, so it must be non-null before
     * any save.
     */
    public ParseObject parseSelf;

    // Initializer
    public TeamPlayer(String name, User teamCaptain, String teamCaptainPasswordHash, String teamCaptainPasswordSalt, double battlePoints, double swissPoints, double ITCBonusPoints, double strengthOfSchedule, double whArmyPoints, double whControlPoints, double marginOfVictory, double mfSwissPoints, double mfStrengthOfSchedule, boolean checkedIn, ArrayList<Player> players, ParseObject parseSelf) {

        this.name = name;
        this.teamCaptain = teamCaptain;
        this.teamCaptainPasswordHash = teamCaptainPasswordHash;
        this.teamCaptainPasswordSalt = teamCaptainPasswordSalt;
        this.battlePoints = battlePoints;
        this.swissPoints = swissPoints;
        this.ITCBonusPoints = ITCBonusPoints;
        this.strengthOfSchedule = strengthOfSchedule;
        this.whArmyPoints = whArmyPoints;
        this.whControlPoints = whControlPoints;
        this.marginOfVictory = marginOfVictory;
        this.mfSwissPoints = mfSwissPoints;
        this.mfStrengthOfSchedule = mfStrengthOfSchedule;
        this.checkedIn = checkedIn;

        this.players = players;

        this.parseSelf = parseSelf;
    }

    // Factory method
    public static TeamPlayer teamPlayerWithParseObject(ParseObject parseObject) {

        // Null check
        if (parseObject == null) {
            // A null input gives null rather than an exception.
            return null;
        }

        // Declare variables
        String name;
        User teamCaptain;

        String teamCaptainPasswordHash;
        String teamCaptainPasswordSalt;

        double battlePoints;
        double swissPoints;
        double ITCBonusPoints;
        double strengthOfSchedule;
        double whArmyPoints;
        double whControlPoints;
        double marginOfVictory;
        double mfSwissPoints;
        double mfStrengthOfSchedule;

        boolean checkedIn;

        ArrayList<Player> players = new ArrayList<Player>();

        // Set variables
        name = Support.getString(parseObject, "name");
        // Wraps the captain object. The queries in this class include "teamCaptain", so its fields
        // are fetched along with the team.
        teamCaptain = new User((parseObject.getParseObject("teamCaptain")));

        teamCaptainPasswordHash = Support.getString(parseObject, "captainPasswordHash");
        teamCaptainPasswordSalt = Support.getString(parseObject, "captainPasswordSalt");

        battlePoints = Support.getDouble(parseObject, "battlePoints");
        swissPoints = Support.getDouble(parseObject, "swissPoints");
        ITCBonusPoints = Support.getDouble(parseObject, "ITCBonusPoints");
        strengthOfSchedule = Support.getDouble(parseObject, "strengthOfSchedule");
        whArmyPoints = Support.getDouble(parseObject, "whArmyPoints");
        whControlPoints = Support.getDouble(parseObject, "whControlPoints");
        marginOfVictory = Support.getDouble(parseObject, "marginOfVictory");
        mfSwissPoints = Support.getDouble(parseObject, "mfSwissPoints");
        mfStrengthOfSchedule = Support.getDouble(parseObject, "mfStrengthOfSchedule");
        // A missing checkedIn key counts as not checked in.
        checkedIn = parseObject.containsKey("checkedIn") ? parseObject.getBoolean("checkedIn") : false;

        // Without a "players" key the team gets an empty, non-null roster, so addPlayer and save
        // still work on it.
        if (parseObject.containsKey("players")) {
            ArrayList<ParseObject> playersPO = (ArrayList<ParseObject>) parseObject.get("players");

            for (int i = 0; i < playersPO.size(); i++) {
                // Each entry's conversion can use the players.user and players.event data that the
                // loading queries include.
                players.add(Player.playerWithParseObject(playersPO.get(i)));
            }
        }

        // Return instance
        return new TeamPlayer(name, teamCaptain, teamCaptainPasswordHash, teamCaptainPasswordSalt, battlePoints, swissPoints, ITCBonusPoints, strengthOfSchedule, whArmyPoints, whControlPoints, marginOfVictory, mfSwissPoints, mfStrengthOfSchedule, checkedIn, players, parseObject);
    }

    // Add a player
    public void addPlayer(Player player, final BCPStringCallback<String> cb) {
        // The change stays local until save runs; cb reports the save result.
        this.players.add(player);

        this.save(cb);
    }

    // Delete player
    public void deletePlayer(final Player player, final BCPStringCallback<String> cb) {
        this.players.remove(player);

        // The player record is deleted only after the team save returns, so the team has already
        // dropped it. The deletion runs whatever the save result, and cb receives the deletion's
        // error.
        this.save(new BCPStringCallback<String>() {
            @Override
            public void done(String string, Exception e) {
                player.delete(new BCPStringCallback<String>() {
                    @Override
                    public void done(String string, Exception e) {
                        cb.done("status", e);
                    }
                });
            }
        });
    }

    // Save
    public void save(final BCPStringCallback<String> cb) {
        // Rebuilds the whole "players" array from the local list, so the saved members and order
        // match players exactly.
        ArrayList<ParseObject> newPlayers = new ArrayList<ParseObject>();
        for (int i = 0; i < this.players.size(); i++) {
            newPlayers.add(this.players.get(i).parseSelf);
        }

        this.parseSelf.put("players", newPlayers);

        if (passwordHasChanged) {
            this.parseSelf.put("captainPasswordSalt", this.teamCaptainPasswordSalt);
            this.parseSelf.put("captainPasswordHash", this.teamCaptainPasswordHash);
            // Cleared as soon as the values are on parseSelf, before the background save reports
            // back.
            passwordHasChanged = false;
        }

        // Written on every save, so the server's check-in state follows the local flag.
        this.parseSelf.put("checkedIn", (checkedIn));

        this.parseSelf.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                // The string argument is always "status"; callers should look only at the
                // exception.
                cb.done("status", e);
            }
        });
    }

    // Load team player with team player id
    public static void loadTeamPlayerForId(String teamPlayerId, final BCPArrayCallback<ArrayList> cb) {
        ParseQuery<ParseObject> teamPlayerQuery = ParseQuery.getQuery("TeamPlayer");
        // Matches by object id, so at most one team comes back despite the 1000-row limit.
        teamPlayerQuery.whereEqualTo("objectId", teamPlayerId);
        teamPlayerQuery.setLimit(1000);
        // The include calls fetch referenced objects in the same query, so
        // teamPlayerWithParseObject and Player.playerWithParseObject can read their fields.
        teamPlayerQuery.include("teamCaptain");
        teamPlayerQuery.include("event");
        teamPlayerQuery.include("players.user");
        teamPlayerQuery.include("players.event");
        teamPlayerQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> list, ParseException e) {
                if (e == null) {
                    ArrayList<TeamPlayer> teamPlayers = new ArrayList<TeamPlayer>();

                    for (int i = 0; i < list.size(); i++) {
                        teamPlayers.add(TeamPlayer.teamPlayerWithParseObject(list.get(i)));
                    }
                    cb.done(teamPlayers, null);
                } else {
                    cb.done(null, e);
                }
            }
        });
    }

    // Load team player for event where the current user is captain
    public static void loadTeamPlayerForEventIdAndUserCaptain(String eventId, final BCPArrayCallback<ArrayList> cb) {
        // Without a logged-in user that has a Parse object, no query runs and cb gets a
        // session-expired error.
        if (User.getCurrentUser() != null && User.getCurrentUser().parseSelf != null) {
            ParseQuery<ParseObject> eventQuery = ParseQuery.getQuery("Event");
            // The event is matched by its eventId field through a subquery, not by object pointer.
            eventQuery.whereEqualTo("eventId", eventId);

            ParseQuery<ParseObject> query = ParseQuery.getQuery("TeamPlayer");
            query.whereEqualTo("teamCaptain", User.getCurrentUser().parseSelf);
            query.whereMatchesQuery("event", eventQuery);
            query.setLimit(1000);
            query.include("teamCaptain");
            query.include("event");
            query.include("players.user");
            query.include("players.event");
            query.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> list, ParseException e) {
                    if (e == null) {
                        ArrayList<TeamPlayer> teamPlayers = new ArrayList<TeamPlayer>();

                        for (int i = 0; i < list.size(); i++) {
                            teamPlayers.add(TeamPlayer.teamPlayerWithParseObject(list.get(i)));
                        }
                        cb.done(teamPlayers, null);
                    } else {
                        cb.done(null, e);
                    }
                }
            });
        } else {
            cb.done(null, new Exception("Your session has expired, please log in again."));
        }
    }

    // Load team player for event and user
    public static void loadTeamPlayerForEventIdAndUser(String eventId, final BCPArrayCallback<ArrayList> cb) {
        if (User.getCurrentUser() != null && User.getCurrentUser().parseSelf != null) {
            ParseQuery<ParseObject> eventQuery = ParseQuery.getQuery("Event");
            eventQuery.whereEqualTo("eventId", eventId);

            ParseQuery<ParseObject> playerQuery = ParseQuery.getQuery("Player");
            playerQuery.whereEqualTo("user", User.getCurrentUser().parseSelf);
            playerQuery.whereMatchesQuery("event", eventQuery);

            ParseQuery<ParseObject> query = ParseQuery.getQuery("TeamPlayer");
            query.whereMatchesQuery("event", eventQuery);
            // Returns teams in the event whose players array holds a Player record that belongs to
            // the current user in that same event.
            query.whereMatchesQuery("players", playerQuery);
            query.setLimit(1000);
            query.include("teamCaptain");
            query.include("event");
            query.include("players.user");
            query.include("players.event");
            query.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> list, ParseException e) {
                    if (e == null) {
                        ArrayList<TeamPlayer> teamPlayers = new ArrayList<TeamPlayer>();

                        for (int i = 0; i < list.size(); i++) {
                            teamPlayers.add(TeamPlayer.teamPlayerWithParseObject(list.get(i)));
                        }
                        cb.done(teamPlayers, null);
                    } else {
                        cb.done(null, e);
                    }
                }
            });
        } else {
            cb.done(null, new Exception("Your session has expired, please log in again."));
        }
    }

    // Check if password is valid
    public boolean passwordIsValid(String passwordToTest) {
        // A null password, or a missing or empty salt, returns false before any hashing.
        if (passwordToTest == null || this.teamCaptainPasswordSalt == null || this.teamCaptainPasswordSalt.isEmpty()) {
            return false;
        }

        byte[] result = null;

        try {
            Mac mac = Mac.getInstance("HmacSHA256");

            // The key is the salt's bytes in the platform default charset; the Mac instance
            // decides the algorithm actually used.
            SecretKeySpec secretKey = new SecretKeySpec(this.teamCaptainPasswordSalt.getBytes(), "HmacSHA1");

            mac.init(secretKey);

            result = mac.doFinal(passwordToTest.getBytes());
        } catch (NoSuchAlgorithmException e) {
        } catch (InvalidKeyException e) {
        }

        // Hex encoding lets the digest be compared directly with the stored hex hash string.
        String passwordHash = bin2hex(result);

        return passwordHash.equals(this.teamCaptainPasswordHash);
    }

    // Bytes to hex string
    static String bin2hex(byte[] data) {
        // Pads to two hex digits per byte so leading zero bytes survive. For bytes 0x0A 0xFF the
        // format is "%04x" and the value is 2815, printed as "0aff".
        return String.format("%0" + (data.length * 2) + "x", new BigInteger(1, data));
    }

    // HMAC-SHA256 of a value keyed with a salt
    public static String sha256HashForValue(String salt, String password) {
        // Same computation as passwordIsValid and changeTeamCaptainPassword, so for a given salt
        // it gives the hash they compare against.
        byte[] result = null;

        try {
            Mac mac = Mac.getInstance("HmacSHA256");

            SecretKeySpec secretKey = new SecretKeySpec(salt.getBytes(), "HmacSHA1");

            mac.init(secretKey);

            result = mac.doFinal(password.getBytes());
        } catch (NoSuchAlgorithmException e) {
        } catch (InvalidKeyException e) {
        }

        return bin2hex(result);
    }

    // Change team captain password
    public void changeTeamCaptainPassword(String newPassword, final BCPStringCallback<String> cb) {
        // New salt
        this.teamCaptainPasswordSalt = randomStringWithLength(64);

        // Make password hash
        byte[] pwResult = null;

        // The salt is replaced before hashing, so the new hash is keyed with the new salt. Both
        // reach the server only when save sees passwordHasChanged.
        try {
            Mac mac = Mac.getInstance("HmacSHA256");

            SecretKeySpec secretKey = new SecretKeySpec(this.teamCaptainPasswordSalt.getBytes(), "HmacSHA1");

            mac.init(secretKey);

            pwResult = mac.doFinal(newPassword.getBytes());
        } catch (NoSuchAlgorithmException e) {
        } catch (InvalidKeyException e) {
        }

        this.teamCaptainPasswordHash = bin2hex(pwResult);
        // Without this flag, save would leave the old salt and hash on the server.
        this.passwordHasChanged = true;

        this.save(cb);
    }

    // Check team player in
    public void checkInTeamPlayer(final BCPStringCallback<String> cb) {
        // Set locally first; save then writes it to parseSelf.
        this.checkedIn = true;

        this.save(cb);
    }

    // Utility method to return random string
    public static final String LETTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    /**
     * SecureRandom draws each character independently from the 62 letters and digits in LETTERS,
     * so 64 characters carry about 381 bits. A length of 0 gives an empty string.
     */
    public static String randomStringWithLength(int len) {
        SecureRandom random = new SecureRandom();
        String randomString = "";

        for (int i = 0; i < len; i++) {
            int index  = random.nextInt(LETTERS.length());
            randomString += LETTERS.charAt(index);
        }

        return randomString;
    }
}
