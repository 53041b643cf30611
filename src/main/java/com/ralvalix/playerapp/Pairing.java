/*
 * Models one match-up of two sides at a table in a round, backed by a Parse row of class "Pairing"
 * or "TeamPairing". Static loaders run background Parse queries with long lists of dotted include
 * paths, so that nested pointers arrive already fetched. They wrap each returned row in a Pairing,
 * sort the list by table through compareTo and pass it to the caller's callback. Instance methods
 * write the in-memory fields back onto the same ParseObject, fetch and count the individual
 * pairings that point at a team pairing, and send team scoring to AmazonUtil. Getters turn players
 * and games into display strings, using placeholders when a side or game is absent.
 */
package com.ralvalix.playerapp;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.parse.CountCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Natural ordering is by table number and is what Collections.sort uses in every loader below, so
 * lists reach callers in table order.
 */
public class Pairing implements Comparable<Pairing> {

    /**
     * Null for pairings built from a TeamPairing row, because that constructor never sets the
     * individual players.
     */
    public Player player1;
    public Player player2;
    public TeamPlayer teamPlayer1;
    public TeamPlayer teamPlayer2;
    /**
     * Sort key for compareTo, where a table of 0 is placed ahead of the others.
     */
    public int table;
    public int roundNumber;
    /**
     * Written back by saveAsync; checkIfReadyForScore queries linked rows on this same column
     * being false.
     */
    public boolean isDone;
    /**
     * Left null when the row has no player1Game key; the points and result getters then return
     * null.
     */
    public Game player1Game;
    public Game player2Game;

    /**
     * Used by the pairingId loaders as a filter that returns a list, so the code does not assume
     * one row per value.
     */
    public String pairingId;

    /**
     * The backing row that all writes go through; saveAsync mutates it in place, and its objectId
     * identifies this pairing to scoring and to the web-token URL.
     */
    public final ParseObject parseSelf;
    /**
     * Not read by this file. Two constructors set it to false, and the copy constructor carries it
     * over.
     */
    public boolean hidden;
    /**
     * Set only when the Pairing row has a deploymentType key. The TeamPairing constructor never
     * sets it, so it stays null there.
     */
    public ITCDeploymentType deployment;
    /**
     * Zero when the row has no podNum key, and also zero from the TeamPairing constructor, which
     * leaves the int default.
     */
    public int podNum;

    /**
     * Null when the row has no event key. calculateTeamScoreWithPairings reads event.parseSelf, so
     * it needs this to be set.
     */
    public FullEvent event;


    /**
     * Builds a pairing from values already in memory; hidden starts false and event is left null,
     * so calculateTeamScoreWithPairings needs event assigned first.
     */
    public Pairing(Player player1, Player player2, TeamPlayer teamPlayer1, TeamPlayer teamPlayer2, int table, int roundNumber, boolean isDone, ITCDeploymentType deployment, int podNum, Game player1Game, Game player2Game, String pairingId, ParseObject parseSelf) {
        this.player1 = player1;
        this.player2 = player2;
        this.teamPlayer1 = teamPlayer1;
        this.teamPlayer2 = teamPlayer2;
        this.table = table;
        this.roundNumber = roundNumber;
        this.isDone = isDone;
        this.player1Game = player1Game;
        this.player2Game = player2Game;
        this.pairingId = pairingId;
        this.parseSelf = parseSelf;
        this.hidden = false;
        this.deployment = deployment;
        this.podNum = podNum;
    }

    // Builds a pairing from a TeamPairing object (no individual players).
    public Pairing(ParseObject teamParseSelf, boolean temp) {
        // Only team sides are read here. player1 and player2 stay null, so getPlayer1 and
        // getPlayer2 return the dash placeholder for team pairings.
        this.teamPlayer1 = TeamPlayer.teamPlayerWithParseObject(teamParseSelf.getParseObject("teamPlayer1"));
        this.teamPlayer2 = TeamPlayer.teamPlayerWithParseObject(teamParseSelf.getParseObject("teamPlayer2"));
        this.table = teamParseSelf.getInt("table");
        this.roundNumber = teamParseSelf.getInt("round");
        this.isDone = teamParseSelf.getBoolean("isDone");

        // The game pointers are optional on the row; without the key the game fields stay null
        // rather than wrapping a missing object.
        if (teamParseSelf.containsKey("player1Game")) {
            this.player1Game = new Game(teamParseSelf.getParseObject("player1Game"));
        }
        if (teamParseSelf.containsKey("player2Game")) {
            this.player2Game = new Game(teamParseSelf.getParseObject("player2Game"));
        }
        this.pairingId = teamParseSelf.getString("pairingId");
        // Kept as the same reference, so later saves through this pairing update the TeamPairing
        // row that was read.
        this.parseSelf = teamParseSelf;

        if (teamParseSelf.containsKey("event")) {
            event = new FullEvent(teamParseSelf.getParseObject("event"));
        } else {
            event = null;
        }
    }

    /**
     * Builds a pairing from an individual Pairing row, reading both player and team sides along
     * with the optional game, deployment, pod and event keys.
     */
    public Pairing(ParseObject parseSelf) {
        this.player1 = Player.playerWithParseObject(parseSelf.getParseObject("player1"));
        this.player2 = Player.playerWithParseObject(parseSelf.getParseObject("player2"));
        this.teamPlayer1 = TeamPlayer.teamPlayerWithParseObject(parseSelf.getParseObject("teamPlayer1"));
        this.teamPlayer2 = TeamPlayer.teamPlayerWithParseObject(parseSelf.getParseObject("teamPlayer2"));
        this.table = parseSelf.getInt("table");
        this.roundNumber = parseSelf.getInt("round");
        this.isDone = parseSelf.getBoolean("isDone");

        if (parseSelf.containsKey("player1Game")) {
            this.player1Game = new Game(parseSelf.getParseObject("player1Game"));
        }
        if (parseSelf.containsKey("player2Game")) {
            this.player2Game = new Game(parseSelf.getParseObject("player2Game"));
        }
        this.pairingId = parseSelf.getString("pairingId");
        this.parseSelf = parseSelf;
        this.hidden = false;

        // Without the key, deployment keeps its null default; saveAsync then leaves the stored
        // deploymentType untouched.
        if (parseSelf.containsKey("deploymentType")) this.deployment = new ITCDeploymentType(parseSelf.getParseObject("deploymentType"));

        // Rows without podNum map to pod 0.
        if (parseSelf.containsKey("podNum")) {
            podNum = parseSelf.getInt("podNum");
        } else {
            podNum = 0;
        }

        if (parseSelf.containsKey("event")) {
            event = new FullEvent(parseSelf.getParseObject("event"));
        } else {
            event = null;
        }
    }

    /**
     * Field-by-field copy that shares the same player, game, deployment, event and Parse object
     * references with the source. Changing one of those objects shows through both pairings.
     */
    public Pairing(Pairing pairing) {
        player1 = pairing.player1;
        player2 = pairing.player2;
        teamPlayer1 = pairing.teamPlayer1;
        teamPlayer2 = pairing.teamPlayer2;
        table = pairing.table;
        roundNumber = pairing.roundNumber;
        isDone = pairing.isDone;
        player1Game = pairing.player1Game;
        player2Game = pairing.player2Game;

        pairingId = pairing.pairingId;
        parseSelf = pairing.parseSelf;
        hidden = pairing.hidden;
        deployment = pairing.deployment;
        podNum = pairing.podNum;
        event = pairing.event;
    }

    /**
     * Fetches a TeamPairing row by its Parse objectId. Parse objectIds are unique, so the list
     * handed to the callback holds at most one pairing.
     */
    public static void loadTeamPairingWithObjectId(String objectId, final BCPArrayCallback<ArrayList> callback) {
        final ParseQuery<ParseObject> query = ParseQuery.getQuery("TeamPairing");
        // The dotted include paths make Parse return the team players, their players and events,
        // the games' team players and the event already fetched, so the wrapping constructors can
        // read them without further queries.
        query.include("teamPlayer1");
        query.include("teamPlayer1.teamCaptain");
        query.include("teamPlayer1.players.user");
        query.include("teamPlayer1.players.user");
        query.include("teamPlayer1.players.team");
        query.include("teamPlayer1.players.army");
        query.include("teamPlayer1.players.event");
        query.include("teamPlayer1.players.event.location");
        query.include("teamPlayer1.players.event.gameSystem");
        query.include("teamPlayer2");
        query.include("teamPlayer2.teamCaptain");
        query.include("teamPlayer2.players.user");
        query.include("teamPlayer2.players.team");
        query.include("teamPlayer2.players.army");
        query.include("teamPlayer2.players.event");
        query.include("teamPlayer2.players.event.location");
        query.include("teamPlayer2.players.event.gameSystem");
        query.include("player1Game.teamPlayer");
        query.include("player1Game.teamPlayer.teamCaptain");
        query.include("player1Game.teamPlayer.players.user");
        query.include("player1Game.teamPlayer.players.team");
        query.include("player1Game.teamPlayer.players.army");
        query.include("player1Game.teamPlayer.players.event");
        query.include("player1Game.teamPlayer.players.event.location");
        query.include("player1Game.teamPlayer.players.event.gameSystem");
        query.include("player2Game.teamPlayer");
        query.include("player2Game.teamPlayer.teamCaptain");
        query.include("player2Game.teamPlayer.players.user");
        query.include("player2Game.teamPlayer.players.team");
        query.include("player2Game.teamPlayer.players.army");
        query.include("player2Game.teamPlayer.players.event");
        query.include("player2Game.teamPlayer.players.event.location");
        query.include("player2Game.teamPlayer.players.event.gameSystem");
        query.include("deploymentType");
        query.include("event");
        query.include("event.location");
        query.include("event.gameSystem");
        query.whereEqualTo("objectId", objectId);
        query.setLimit(1000);

        // On success the callback gets (sorted list, null); on failure it gets (null, exception).
        // An empty match gives an empty list, not null.
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    ArrayList<Pairing> pairings = new ArrayList<>();

                    for (int x = 0; x < objects.size(); x++) {
                        // The two-argument constructor is used because these are TeamPairing rows
                        // and have no individual player pointers.
                        Pairing successPairing = new Pairing(objects.get(x), true);
                        pairings.add(successPairing);
                    }
                    Collections.sort(pairings);
                    callback.done(pairings, null);
                } else {
                    callback.done(null, e);
                }
            }
        });
    }

    /**
     * Same query and result handling as the objectId loader, but filtered on the pairingId column,
     * so any number of TeamPairing rows up to the 1000 limit can come back.
     */
    public static void loadTeamPairingWithPairingId(String pairingId, final BCPArrayCallback<ArrayList> callback) {
        final ParseQuery<ParseObject> query = ParseQuery.getQuery("TeamPairing");
        query.include("teamPlayer1");
        query.include("teamPlayer1.teamCaptain");
        query.include("teamPlayer1.players.user");
        query.include("teamPlayer1.players.user");
        query.include("teamPlayer1.players.team");
        query.include("teamPlayer1.players.army");
        query.include("teamPlayer1.players.event");
        query.include("teamPlayer1.players.event.location");
        query.include("teamPlayer1.players.event.gameSystem");
        query.include("teamPlayer2");
        query.include("teamPlayer2.teamCaptain");
        query.include("teamPlayer2.players.user");
        query.include("teamPlayer2.players.team");
        query.include("teamPlayer2.players.army");
        query.include("teamPlayer2.players.event");
        query.include("teamPlayer2.players.event.location");
        query.include("teamPlayer2.players.event.gameSystem");
        query.include("player1Game.teamPlayer");
        query.include("player1Game.teamPlayer.teamCaptain");
        query.include("player1Game.teamPlayer.players.user");
        query.include("player1Game.teamPlayer.players.team");
        query.include("player1Game.teamPlayer.players.army");
        query.include("player1Game.teamPlayer.players.event");
        query.include("player1Game.teamPlayer.players.event.location");
        query.include("player1Game.teamPlayer.players.event.gameSystem");
        query.include("player2Game.teamPlayer");
        query.include("player2Game.teamPlayer.teamCaptain");
        query.include("player2Game.teamPlayer.players.user");
        query.include("player2Game.teamPlayer.players.team");
        query.include("player2Game.teamPlayer.players.army");
        query.include("player2Game.teamPlayer.players.event");
        query.include("player2Game.teamPlayer.players.event.location");
        query.include("player2Game.teamPlayer.players.event.gameSystem");
        query.include("deploymentType");
        query.include("event");
        query.include("event.location");
        query.include("event.gameSystem");
        query.whereEqualTo("pairingId", pairingId);
        query.setLimit(1000);

        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    ArrayList<Pairing> pairings = new ArrayList<>();

                    for (int x = 0; x < objects.size(); x++) {
                        Pairing successPairing = new Pairing(objects.get(x), true);
                        pairings.add(successPairing);
                    }
                    Collections.sort(pairings);
                    callback.done(pairings, null);
                } else {
                    callback.done(null, e);
                }
            }
        });
    }

    /**
     * Loads individual Pairing rows by pairingId, including player details, game players and their
     * MFMaster/MFScheme pointers, both team sides, and the event with its ITCMissions, WHMissions
     * and AoSMissions pointers.
     */
    public static void loadPairingWithPairingId(String pairingId, final BCPArrayCallback<ArrayList> callback) {
        final ParseQuery<ParseObject> query = ParseQuery.getQuery("Pairing");
        query.whereEqualTo("pairingId", pairingId);
        query.include("player1");
        query.include("player1.user");
        query.include("player1.team");
        query.include("player1.army");
        query.include("player1.event");
        query.include("player2");
        query.include("player2.user");
        query.include("player2.team");
        query.include("player2.army");
        query.include("player2.event");
        query.include("player1Game");
        query.include("player1Game.player");
        query.include("player1Game.player.user");
        query.include("player1Game.player.team");
        query.include("player1Game.player.army");
        query.include("player1Game.player.event");
        query.include("player1Game.MFMaster");
        query.include("player1Game.MFScheme1");
        query.include("player1Game.MFScheme2");
        query.include("player1Game.teamPlayer");
        query.include("player1Game.teamPlayer.teamCaptain");
        query.include("player2Game");
        query.include("player2Game.player");
        query.include("player2Game.player.user");
        query.include("player2Game.player.team");
        query.include("player2Game.player.army");
        query.include("player2Game.player.event");
        query.include("player2Game.MFMaster");
        query.include("player2Game.MFScheme1");
        query.include("player2Game.MFScheme2");
        query.include("player2Game.teamPlayer");
        query.include("player2Game.teamPlayer.teamCaptain");
        query.include("teamPlayer1");
        query.include("teamPlayer1.teamCaptain");
        query.include("teamPlayer2");
        query.include("teamPlayer2.teamCaptain");
        query.include("event");
        query.include("event.gameSystem");
        query.include("deploymentType");
        query.include("event.ITCMissions");
        query.include("event.ITCMissions.tertiaryOne");
        query.include("event.ITCMissions.tertiaryTwo");
        query.include("event.ITCMissions.tertiaryThree");
        query.include("event.WHMissions");
        query.include("event.AoSMissions");
        query.setLimit(1000);

        // Each row is wrapped with the single-argument constructor, which reads player, team,
        // game, deployment, pod and event keys.
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    ArrayList<Pairing> pairings = new ArrayList<>();

                    for (int x = 0; x < objects.size(); x++) {
                        Pairing successPairing = new Pairing(objects.get(x));
                        pairings.add(successPairing);
                    }
                    Collections.sort(pairings);
                    callback.done(pairings, null);
                } else {
                    callback.done(null, e);
                }
            }
        });
    }


    /**
     * Loads every Pairing of one round of one event, up to 1000 rows. The event is matched through
     * a subquery on the Event class's eventId column rather than by pointer.
     */
    public static void loadPairingsWithEventId(String eventId, int overrideRound, final BCPArrayCallback<ArrayList> callback) {
        final ParseQuery<ParseObject> eventQuery = ParseQuery.getQuery("Event");
        eventQuery.whereEqualTo("eventId", eventId);

        ParseQuery<ParseObject> query = ParseQuery.getQuery("Pairing");
        // whereMatchesQuery keeps only pairings whose event pointer points at a row that the inner
        // Event query would return.
        query.whereMatchesQuery("event", eventQuery);
        // Exact match, so only pairings stored with round equal to overrideRound are returned.
        query.whereEqualTo("round", overrideRound);
        query.include("player1");
        query.include("player1.user");
        query.include("player1.team");
        query.include("player1.army");
        query.include("player1.event");
        query.include("player2");
        query.include("player2.user");
        query.include("player2.team");
        query.include("player2.army");
        query.include("player2.event");
        query.include("player1Game");
        query.include("player1Game.player");
        query.include("player1Game.player.user");
        query.include("player1Game.player.team");
        query.include("player1Game.player.army");
        query.include("player1Game.player.event");
        query.include("player1Game.MFMaster");
        query.include("player1Game.MFScheme1");
        query.include("player1Game.MFScheme2");
        query.include("player1Game.teamPlayer");
        query.include("player1Game.teamPlayer.teamCaptain");
        query.include("player2Game");
        query.include("player2Game.player");
        query.include("player2Game.player.user");
        query.include("player2Game.player.team");
        query.include("player2Game.player.army");
        query.include("player2Game.player.event");
        query.include("player2Game.MFMaster");
        query.include("player2Game.MFScheme1");
        query.include("player2Game.MFScheme2");
        query.include("player2Game.teamPlayer");
        query.include("player2Game.teamPlayer.teamCaptain");
        query.include("teamPlayer1");
        query.include("teamPlayer1.teamCaptain");
        query.include("teamPlayer2");
        query.include("teamPlayer2.teamCaptain");
        query.include("event");
        query.include("event.gameSystem");
        query.include("deploymentType");
        query.setLimit(1000);

        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    ArrayList<Pairing> pairings = new ArrayList<Pairing>();

                    for (int x = 0; x < objects.size(); x++) {
                        Pairing successPairing = new Pairing(objects.get(x));

                        pairings.add(successPairing);
                    }
                    Collections.sort(pairings);
                    callback.done(pairings, null);
                } else {
                    callback.done(null, e);
                }
            }
        });
    }

    @Override
    public int compareTo(Pairing o) {
        int iRetVal;

        final Pairing thisPairing = this;
        final Pairing otherPairing = o;

        if (thisPairing == otherPairing) {
            iRetVal = 0;
        } else if (thisPairing.table == 0) {
            iRetVal = -1;
        } else {
            iRetVal = (new Integer(thisPairing.table)).compareTo(new Integer(otherPairing.table));
        }
        return (iRetVal);
    }

    /**
     * Sends team scores out of process instead of saving to Parse. The two per-side maps and the
     * metric names go under the keys player1, player2 and metrics, tied to this row's objectId.
     * parseSelf is not changed here.
     */
    public void saveTeamAsync(HashMap<String, Object> player1Data, HashMap<String, Object> player2Data, ArrayList<String> listOfMetrics, Context context, BCPStringCallback<String> callback) {

        HashMap<String, Object> scoreData = new HashMap<>();
        scoreData.put("player1", player1Data);
        scoreData.put("player2", player2Data);
        scoreData.put("metrics", listOfMetrics);

        LambdaTeamScoreSubmissionClass submit = new LambdaTeamScoreSubmissionClass(parseSelf.getObjectId(), scoreData);

        // AmazonUtil reports the outcome through the given callback.
        AmazonUtil.submitTeamGameScore(submit, context, callback);
    }

    /**
     * Copies the in-memory state onto parseSelf and then saves it in the background. Fields must
     * be set before this call, because only what is on parseSelf at the time of saveInBackground
     * is sent.
     */
    public void saveAsync(final BCPStringCallback<String> callback) {
        parseSelf.put("isDone", isDone);
        // For both games and for player1, a null field removes the key from the row, so clearing a
        // game in memory clears it on the server too.
        if (player1Game != null) {
            parseSelf.put("player1Game", player1Game.parseSelf);
        } else {
            parseSelf.remove("player1Game");
        }
        if (player2Game != null) {
            parseSelf.put("player2Game", player2Game.parseSelf);
        } else {
            parseSelf.remove("player2Game");
        }
        if (player1 != null) {
            parseSelf.put("player1", player1.parseSelf);
        } else {
            parseSelf.remove("player1");
        }
        // For player2, both team players and the deployment, a null field only skips the put, so
        // any value already on the row is kept.
        if (player2 != null) {
            parseSelf.put("player2", player2.parseSelf);
        }
        if (teamPlayer1 != null) {
            parseSelf.put("teamPlayer1", teamPlayer1.parseSelf);
        }
        if (teamPlayer2 != null) {
            parseSelf.put("teamPlayer2", teamPlayer2.parseSelf);
        }
        if (deployment != null) {
            parseSelf.put("deploymentType", deployment.parseSelf);
        }
        // Round and table are always written, so in-memory changes to either are stored on every
        // save.
        parseSelf.put("round", roundNumber);
        parseSelf.put("table", table);

        // The callback gets "Success" with a null exception, or "Error" with the ParseException.
        parseSelf.saveInBackground(new SaveCallback() {
            public void done(ParseException e) {
                if (e == null) {
                    callback.done("Success", null);
                } else {
                    callback.done("Error", e);
                }
            }
        });
    }

    /**
     * Returns the dash placeholder when there is no individual player, as for pairings built from
     * a TeamPairing row; otherwise returns the player's full name.
     */
    public String getPlayer1() {
        if (player1 == null) {
            return "------";
        }
        return player1.getFullName();
    }

    public String getPlayer2() {
        if (player2 == null) {
            return "------";
        }
        return player2.getFullName();
    }

    /**
     * Returns null when no game is attached, otherwise the game's points as text, for example 12
     * becomes "12".
     */
    public String getPlayer1Points() {
        if (player1Game == null) {
            return null;
        }
        return String.valueOf(player1Game.gamePoints);
    }

    /**
     * Maps the game's result code to LOSS, TIE or WIN. Any other code gives an empty string, and a
     * missing game gives null, so callers can tell the two apart.
     */
    public String getPlayer1GameResult() {
        if (player1Game == null) {
            return null;
        }
        if (player1Game.gameResult == Game.GAME_RESULT_LOSS) {
            return "LOSS";
        } else if (player1Game.gameResult == Game.GAME_RESULT_TIE) {
            return "TIE";
        } else if (player1Game.gameResult == Game.GAME_RESULT_WIN) {
            return "WIN";
        } else {
            return "";
        }
    }

    /**
     * Same mapping as getPlayer1GameResult, applied to the second player's game.
     */
    public String getPlayer2GameResult() {
        if (player2Game == null) {
            return null;
        }
        if (player2Game.gameResult == Game.GAME_RESULT_LOSS) {
            return "LOSS";
        } else if (player2Game.gameResult == Game.GAME_RESULT_TIE) {
            return "TIE";
        } else if (player2Game.gameResult == Game.GAME_RESULT_WIN) {
            return "WIN";
        } else {
            return "";
        }
    }

    public String getPlayer2Points() {
        if (player2Game == null) {
            return null;
        }
        return String.valueOf(player2Game.gamePoints);
    }

    /**
     * Finds the individual Pairing rows whose teamPairing pointer is this row, so it is meant for
     * pairings built from a TeamPairing. The result is sorted by table and passed as (list, null),
     * or (null, exception) on failure.
     */
    public void loadSubPairingsForTeamPairing(final BCPArrayCallback<ArrayList> callback) {

        final ParseQuery<ParseObject> query = ParseQuery.getQuery("Pairing");
        query.whereEqualTo("teamPairing", parseSelf);
        query.include("player1");
        query.include("player1.user");
        query.include("player1.team");
        query.include("player1.army");
        query.include("player1.event");
        query.include("player1.event.location");
        query.include("player1.event.gameSystem");
        query.include("player2");
        query.include("player2.user");
        query.include("player2.team");
        query.include("player2.army");
        query.include("player2.event");
        query.include("player2.event.location");
        query.include("player2.event.gameSystem");
        query.include("player1Game");
        query.include("player1Game.player");
        query.include("player1Game.player.user");
        query.include("player1Game.player.team");
        query.include("player1Game.player.army");
        query.include("player1Game.player.event");
        query.include("player1Game.player.event.location");
        query.include("player1Game.player.event.gameSystem");
        query.include("player2Game");
        query.include("player2Game.player");
        query.include("player2Game.player.user");
        query.include("player2Game.player.team");
        query.include("player2Game.player.army");
        query.include("player2Game.player.event");
        query.include("player2Game.player.event.location");
        query.include("player2Game.player.event.gameSystem");
        query.include("deploymentType");
        query.include("event");
        query.include("event.location");
        query.include("event.gameSystem");

        // No setLimit is called on this query, so the number of rows returned is whatever the
        // Parse server's default limit allows.
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> pairingSet, ParseException e) {
                if (e == null) {
                    ArrayList<Pairing> pairings = new ArrayList<>();

                    for (int x = 0; x < pairingSet.size(); x++) {
                        Pairing successPairing = new Pairing(pairingSet.get(x));

                        pairings.add(successPairing);
                    }
                    Collections.sort(pairings);
                    callback.done(pairings, null);
                } else {
                    callback.done(null, e);
                }
            }
        });

    }

    /**
     * Asks AmazonUtil to compute the team score from this team pairing's event objectId and its
     * own objectId. event must be non-null, so the pairing must have been built from a row that
     * had an event key.
     */
    public void calculateTeamScoreWithPairings(Context context, BCPHashMapCallback<HashMap> callback) {
        LambdaTeamScoreRequestClass request = new LambdaTeamScoreRequestClass(event.parseSelf.getObjectId(), parseSelf.getObjectId());
        AmazonUtil.calculateTeamScore(request, context, callback);
    }

    /**
     * Counts the linked individual pairings that are not done. A count of 0 reports ready. For
     * example, 3 linked rows with one still not done give a count of 1, which reports false. The
     * ParseException from the count is passed through alongside the boolean.
     */
    public void checkIfReadyForScore(final BCPBoolCallback callback) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Pairing");
        query.whereEqualTo("teamPairing", parseSelf);
        query.whereEqualTo("isDone", false);
        query.countInBackground(new CountCallback() {
            @Override
            public void done(int count, ParseException e) {
                if (count > 0) {
                    callback.done(false, e);
                } else {
                    callback.done(true, e);
                }
            }
        });
    }

    /**
     * Posts the current user's objectId as JSON to a token endpoint, picked by the dev or prod
     * flag, and turns the returned token into an embedded web address for this team pairing, which
     * goes to the callback.
     */
    public void getWebTokenForTeams(Context context, BCPStringCallback<String> callback) {

        JSONObject paramsData = new JSONObject();
        try {
            // Requires a current user; its Parse objectId is the only field in the request body.
            paramsData.put("userId", User.getCurrentUser().parseSelf.getObjectId());
        } catch (JSONException ex) {

        }

        StringEntity entity = null;

        try {
            entity = new StringEntity(paramsData.toString());
            // The content type is set on both the entity and the post call, so the body is sent as
            // JSON.
            entity.setContentType(new BasicHeader("Content-Type", "application/json"));

            String bcpUrl;

            // The dev flag chooses both the token endpoint here and the web address built on
            // success, so the two always target the same environment.
            if (PlayerApplication.devVersion) {
                bcpUrl = "https://api.tournament-service.example/dev/generate-web-token";
            } else {
                bcpUrl = "https://api.tournament-service.example/prod/generate-web-token";
            }

            AsyncHttpClient client = new AsyncHttpClient();
            // The application's API key goes in the x-api-key header of each request made by this
            // client.
            client.addHeader("x-api-key", PlayerApplication.apiKey);
            // The timeout is in milliseconds, so this allows 100 seconds.
            client.setTimeout(100000);

            client.post(context, bcpUrl, entity, "application/json", new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {

                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // For example, a body of "abc" with its surrounding quote marks becomes abc
                    // after substring(1, length - 1), and that text is appended as the jwt
                    // parameter.
                    String response = new String(responseBody);

                    // The token is returned wrapped in quotes; strip them before appending.
                    if (PlayerApplication.devVersion) {
                        callback.done("https://dev-web.tournament-service.example/game/teampairing/" + parseSelf.getObjectId() + "?embed=true&jwt=" + response.substring(1, response.length() - 1), null);
                    } else {
                        callback.done("https://web.tournament-service.example/game/teampairing/" + parseSelf.getObjectId() + "?embed=true&jwt=" + response.substring(1, response.length() - 1), null);
                    }
                }

                @Override
                public void onRetry(int retryNo) {
                    // called when request is retried
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // Only the failure's message is kept, wrapped in a new Exception; the status
                    // code and response body are not passed on, and the string result is null.
                    callback.done(null, new Exception(error.getMessage()));
                }
            });
        } catch (UnsupportedEncodingException e) {

        }
    }

}
