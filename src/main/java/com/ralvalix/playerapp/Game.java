/*
 * Holds one player's result for a tournament round and moves it between memory and the Parse
 * backend's Game class. A Game comes from a fetched ParseObject, from a map of entered scores
 * keyed like the row's columns, or from loose int arguments. The static create methods build, save
 * and return a new row. saveAsync and saveTeamAsync instead copy the in-memory fields back onto
 * the backing ParseObject and save it. Each successful save is followed by a cloud function call
 * that refreshes the linked player's or team player's game record, and only after that does the
 * caller's callback run; individual games link through player, team games through teamPlayer, and
 * each save path writes just one of these pointers.
 */
package com.ralvalix.playerapp;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.SaveCallback;

import java.util.HashMap;
import java.util.UUID;

/**
 * Public mutable fields mirror the columns of a Game row, and every column key equals its field
 * name except ITCMaelstromMissionResult, which is stored under ITCMaelstormMissionResult. Fields
 * are grouped by game system, and every Game carries all groups; groups not filled stay at their 0
 * or null defaults.
 */
public class Game implements Comparable<Game> {

    /**
     * Round number. compareTo orders games by it, the create methods take it from the pairing's
     * roundNumber, and both save methods write it back to the row.
     */
    public int gameNumber;
    /**
     * Points scored in the round; every map-based path defaults a missing entry to 0.
     */
    public int gamePoints;
    /**
     * Final, so each constructor sets it exactly once. The create methods store a random UUID
     * string under the gameId key, and neither save method writes this field, so the row keeps the
     * id it was created with.
     */
    public final String gameId;
    /**
     * Holds one of the GAME_RESULT constants below, as getDescription reads it. The map
     * constructors and the map-based create methods default a missing entry to 0, which equals
     * GAME_RESULT_LOSS.
     */
    public int gameResult;
    /**
     * Read from the row only when the key exists and defaulted to 0 otherwise; every map path also
     * falls back to 0.
     */
    public int sportsThumbResult;
    public int marginOfVictory;

    // ITC Stuff
    public int ITCEternalMissionResult;
    /**
     * The field is spelled Maelstrom, but every read and write of the row and of score maps uses
     * the key ITCMaelstormMissionResult, so a map entry keyed by the field's own spelling is
     * silently ignored.
     */
    public int ITCMaelstromMissionResult;
    public int ITCTertiary1Result;
    public int ITCTertiary2Result;
    public int ITCTertiary3Result;

    // MF Stuff
    public BCPSubFaction MFMaster;
    /**
     * MF references are held as BCPSubFaction and BCPScheme objects in memory; the create and save
     * methods store them on the row only as pointers built from factionId or schemeId.
     */
    public int MFStrategyPoints;
    public BCPScheme MFScheme1;
    public int MFScheme1Points;
    public BCPScheme MFScheme2;
    public int MFScheme2Points;

    // WH Stuff
    public int WHControlPoints;
    public int WHArmyPoints;

    // Blood Bowl Stuff
    public int bloodBowlTouchDowns;
    public int bloodBowlFouls;
    public int bloodBowlCasualties;

    // Nova Open Stuff
    public int NOVAPrimaryPoints;
    public int NOVASecondaryPoints;
    public int NOVATertiaryPoints;

    public int numberOfLosses;
    public int numberOfWins;
    /**
     * Read and saved by the map constructors, both update methods, the map-based create methods
     * and both save methods. The int-argument create methods and the 27-argument constructor have
     * no parameter for it, so games made there keep 0.
     */
    public int numberOfSecondaries;

    /**
     * These NOVA mission fields are filled only by Game(ParseObject); no map constructor, update
     * method or save method reads or writes them, so on a fetched row they persist only because
     * their keys are left untouched.
     */
    public int NOVAPrimary;
    public BCPSubMission NOVASecondaryMission1;
    public BCPSubMission NOVASecondaryMission2;
    public BCPSubMission NOVASecondaryMission3;
    public int NOVASecondaryResult1;
    public int NOVASecondaryResult2;
    public int NOVASecondaryResult3;


    // Soft Scores
    public HashMap<String, Object> softScores;

    /**
     * The backing row. Being final, every save of this Game writes into the same ParseObject; in
     * the no-argument constructor it is a new, unsaved object, and in Game(ParseObject) it is the
     * fetched row itself.
     */
    public final ParseObject parseSelf;
    /**
     * Link for individual games. saveAsync writes player.parseSelf as the row's pointer, so player
     * must be non-null before that call.
     */
    public Player player;
    /**
     * Link for team games. saveTeamAsync writes teamPlayer.parseSelf as the row's pointer, so
     * teamPlayer must be non-null before that call.
     */
    public TeamPlayer teamPlayer;

    // Game "Sports" result
    public final static int GAME_SPORTS_NEGATIVE = 0;
    public final static int GAME_SPORTS_AVERAGE = 1;
    public final static int GAME_SPORTS_POSITIVE = 2;

    // Game result types
    public final static int GAME_RESULT_LOSS = 0;
    /**
     * getDescription turns these three values into Loss, Tie and Win; any other gameResult leaves
     * its result text empty.
     */
    public final static int GAME_RESULT_TIE = 1;
    public final static int GAME_RESULT_WIN = 2;

    /**
     * Builds a Game through the 13-argument constructor, so only round, points, result, the five
     * ITC values, the two WH values, the player and gameId are read from the row. Margin, sports,
     * MF, Blood Bowl, NOVA, the counts, teamPlayer and softScores stay 0 or null;
     * Game(ParseObject) reads the full set. Returns null for a null row and also whenever any read
     * throws, so a caller cannot tell the two cases apart.
     */
    public static Game gameWithParseObject(ParseObject object) {
        try {
            if (object == null) {
                return null;
            }
            // The player pointer is handed to Player.playerWithParseObject to build the linked
            // Player, and the row itself is kept as parseSelf so a later save writes into it.
            Game retVal = new Game(object.getInt("gameNumber"),
                    object.getInt("gamePoints"),
                    object.getInt("gameResult"),
                    object.getInt("ITCEternalMissionResult"),
                    object.getInt("ITCMaelstormMissionResult"),
                    object.getInt("ITCTertiary1Result"),
                    object.getInt("ITCTertiary2Result"),
                    object.getInt("ITCTertiary3Result"),
                    object.getInt("WHControlPoints"),
                    object.getInt("WHArmyPoints"),
                    Player.playerWithParseObject(object.getParseObject("player")),
                    object.getString("gameId"),
                    object);

            return retVal;
        } catch (Exception e) {
            // Any exception, including one raised while building the Player, is swallowed and
            // becomes a null result rather than propagating to the caller.
            return null;
        }
    }

    /**
     * Starts a Game with a new, unsaved ParseObject of class Game as its row; every int starts at
     * 0 and every reference at null until the caller assigns them.
     */
    public Game() {
        gameId = "";
        this.parseSelf = ParseObject.create("Game");
    }

    /**
     * Minimal form: only round, points, result, player, id and backing row are set, and all
     * system-specific scores stay 0 or null.
     */
    public Game(int gameNumber, int gamePoints, int gameResult, Player player, String gameId,
                ParseObject parseSelf) {
        this.gameNumber = gameNumber;
        this.gamePoints = gamePoints;
        this.gameResult = gameResult;
        this.player = player;
        this.gameId = gameId;
        this.parseSelf = parseSelf;
    }

    /**
     * Reads every column of a fetched Game row, including the NOVA missions, the soft scores and
     * both player links. For int columns Parse getInt yields 0 when a key is absent, so the
     * explicit containsKey fallbacks give the same 0 as the unchecked reads beside them; for the
     * object columns the checks decide whether a wrapper is built at all.
     */
    public Game(ParseObject result) {
        this.gameNumber = result.getInt("gameNumber");
        this.gamePoints = result.getInt("gamePoints");
        this.gameResult = result.getInt("gameResult");
        if (result.containsKey("sportsThumbResult")) {
            this.sportsThumbResult = result.getInt("sportsThumbResult");
        } else  {
            this.sportsThumbResult = 0;
        }
        // Read without a key check; a row lacking marginOfVictory gives 0 through getInt.
        this.marginOfVictory = result.getInt("marginOfVictory");

        // ITC details
        this.ITCEternalMissionResult = result.getInt("ITCEternalMissionResult");
        this.ITCMaelstromMissionResult = result.getInt("ITCMaelstormMissionResult");
        this.ITCTertiary1Result = result.getInt("ITCTertiary1Result");
        this.ITCTertiary2Result = result.getInt("ITCTertiary2Result");
        this.ITCTertiary3Result = result.getInt("ITCTertiary3Result");

        // MF Details
        if (result.containsKey("MFMaster")) {
            // A sub-object is constructed only when its key exists, so a row without MFMaster
            // leaves the field null; both schemes follow the same rule.
            this.MFMaster = new BCPSubFaction(result.getParseObject("MFMaster"));
        }
        this.MFStrategyPoints = result.getInt("MFStrategyPoints");
        if (result.containsKey("MFScheme1")) {
            this.MFScheme1 = new BCPScheme(result.getParseObject("MFScheme1"));
        }
        this.MFScheme1Points = result.getInt("MFScheme1Points");
        if (result.containsKey("MFScheme2")) {
            this.MFScheme2 = new BCPScheme(result.getParseObject("MFScheme2"));
        }
        this.MFStrategyPoints = result.getInt("MFStrategyPoints");
        this.MFScheme1Points = result.getInt("MFScheme1Points");
        this.MFScheme2Points = result.getInt("MFScheme2Points");

        // WH Details
        this.WHControlPoints = result.getInt("WHControlPoints");
        this.WHArmyPoints = result.getInt("WHArmyPoints");

        // Blood Bowl Details
        this.bloodBowlTouchDowns = result.getInt("bloodBowlTouchDowns");
        this.bloodBowlFouls = result.getInt("bloodBowlFouls");
        this.bloodBowlCasualties = result.getInt("bloodBowlCasualties");

        // Nova Open Details

        if (result.containsKey("NOVAPrimary")) {
            this.NOVAPrimary = result.getInt("NOVAPrimary");
        } else {
            this.NOVAPrimary = 0;
        }
        this.NOVAPrimaryPoints = result.getInt("NOVAPrimaryPoints");
        this.NOVASecondaryPoints = result.getInt("NOVASecondaryPoints");
        this.NOVATertiaryPoints = result.getInt("NOVATertiaryPoints");

        if (result.containsKey("NOVASecondaryMission1")) {
            // Each present secondary mission pointer is wrapped in a BCPSubMission and each absent
            // one is null, so code reading these fields must handle null.
            this.NOVASecondaryMission1 = new BCPSubMission(result.getParseObject("NOVASecondaryMission1"));
        } else {
            this.NOVASecondaryMission1 = null;
        }
        if (result.containsKey("NOVASecondaryMission2")) {
            this.NOVASecondaryMission2 = new BCPSubMission(result.getParseObject("NOVASecondaryMission2"));
        } else {
            this.NOVASecondaryMission2 = null;
        }
        if (result.containsKey("NOVASecondaryMission3")) {
            this.NOVASecondaryMission3 = new BCPSubMission(result.getParseObject("NOVASecondaryMission3"));
        } else {
            this.NOVASecondaryMission3 = null;
        }

        // Each result slot defaults to 0 when the row lacks it, independently of whether the
        // matching mission exists.
        if (result.containsKey("NOVASecondaryResult1")) {
            this.NOVASecondaryResult1 = result.getInt("NOVASecondaryResult1");
        } else {
            this.NOVASecondaryResult1 = 0;
        }

        if (result.containsKey("NOVASecondaryResult2")) {
            this.NOVASecondaryResult2 = result.getInt("NOVASecondaryResult2");
        } else {
            this.NOVASecondaryResult2 = 0;
        }

        if (result.containsKey("NOVASecondaryResult3")) {
            this.NOVASecondaryResult3 = result.getInt("NOVASecondaryResult3");
        } else {
            this.NOVASecondaryResult3 = 0;
        }

        // A row may carry a player pointer, a teamPlayer pointer or both; each present one is
        // rebuilt through its factory method and each absent one becomes null.
        if (result.containsKey("player")) {
            this.player = Player.playerWithParseObject(result.getParseObject("player"));
        } else {
            this.player = null;
        }

        // team games
        if (result.containsKey("teamPlayer")) {
            // The team link is rebuilt from the pointed-to row through
            // TeamPlayer.teamPlayerWithParseObject.
            this.teamPlayer = TeamPlayer.teamPlayerWithParseObject(result.getParseObject("teamPlayer"));
        } else {
            this.teamPlayer = null;
        }

        // The win, loss and secondary counts each default to 0 when the row lacks them.
        if (result.containsKey("numberOfLosses")) {
            this.numberOfLosses = result.getInt("numberOfLosses");
        } else {
            this.numberOfLosses = 0;
        }

        if (result.containsKey("numberOfWins")) {
            this.numberOfWins = result.getInt("numberOfWins");
        } else {
            this.numberOfWins = 0;
        }

        if (result.containsKey("numberOfSecondaries")) {
            this.numberOfSecondaries = result.getInt("numberOfSecondaries");
        } else {
            this.numberOfSecondaries = 0;
        }

        // Generic SoftScores
        if (result.containsKey("softScores")) {
            // softScores is set only here and only when the row has the key; every other
            // constructor leaves it null.
            this.softScores = (HashMap<String, Object>) result.getMap("softScores");
        }

        // gameId is read from the row and parseSelf is the fetched row itself, so saveAsync or
        // saveTeamAsync later update this same stored row.
        this.gameId = result.getString("gameId");

        this.parseSelf = result;
    }

    /**
     * Builds an individual player's Game from a map of entered scores keyed like the row columns,
     * with number, identifier and aPO used as given. Int entries are unboxed by the cast, so each
     * must be an Integer: a Long or other type throws ClassCastException and a null value throws
     * NullPointerException. MF entries must already be BCPSubFaction or BCPScheme objects. Absent
     * keys give 0 or null, and NOVA missions, results and softScores are never read.
     */
    public Game(int number, HashMap<String, Object> aDict, String identifier, ParseObject aPO, Player player) {
        // Set just in case no game number in PDict
        this.gameNumber = number;
        this.gameId = identifier;
        this.parseSelf = aPO;
        // A null player leaves the field at its default null, and teamPlayer is never set by this
        // overload.
        if (null != player) {
            this.player = player;
        }
        // A gameNumber entry overrides the number argument: with number 3 and a map entry of 4 the
        // field ends as 4; without the entry it stays 3.
        if (aDict.containsKey("gameNumber")) {
            this.gameNumber = (int) aDict.get("gameNumber");
        }
        if (aDict.containsKey("gamePoints")) {
            this.gamePoints = (int) aDict.get("gamePoints");
        } else {
            this.gamePoints = 0;
        }
        // A missing gameResult becomes 0, which equals GAME_RESULT_LOSS rather than a tie.
        if (aDict.containsKey("gameResult")) {
            this.gameResult = (int) aDict.get("gameResult");
        } else {
            this.gameResult = 0;
        }
        if (aDict.containsKey("sportsThumbResult")) {
            this.sportsThumbResult = (int) aDict.get("sportsThumbResult");
        } else {
            this.sportsThumbResult = 0;
        }
        if (aDict.containsKey("marginOfVictory")) {
            this.marginOfVictory = (int) aDict.get("marginOfVictory");
        } else {
            this.marginOfVictory = 0;
        }
        if (aDict.containsKey("ITCEternalMissionResult")) {
            this.ITCEternalMissionResult = (int) aDict.get("ITCEternalMissionResult");
        } else {
            this.ITCEternalMissionResult = 0;
        }
        if (aDict.containsKey("ITCMaelstormMissionResult")) {
            this.ITCMaelstromMissionResult = (int) aDict.get("ITCMaelstormMissionResult");
        } else {
            this.ITCMaelstromMissionResult = 0;
        }
        if (aDict.containsKey("ITCTertiary1Result")) {
            this.ITCTertiary1Result = (int) aDict.get("ITCTertiary1Result");
        } else {
            this.ITCTertiary1Result = 0;
        }
        if (aDict.containsKey("ITCTertiary2Result")) {
            this.ITCTertiary2Result = (int) aDict.get("ITCTertiary2Result");
        } else {
            this.ITCTertiary2Result = 0;
        }
        if (aDict.containsKey("ITCTertiary3Result")) {
            this.ITCTertiary3Result = (int) aDict.get("ITCTertiary3Result");
        } else {
            this.ITCTertiary3Result = 0;
        }
        // MF entries are kept as the objects found in the map; they only become pointers when a
        // save or create method writes them.
        if (aDict.containsKey("MFMaster")) {
            this.MFMaster = (BCPSubFaction) aDict.get("MFMaster");
        } else {
            this.MFMaster = null;
        }
        if (aDict.containsKey("MFStrategyPoints")) {
            this.MFStrategyPoints = (int) aDict.get("MFStrategyPoints");
        } else {
            this.MFStrategyPoints = 0;
        }
        if (aDict.containsKey("MFScheme1")) {
            this.MFScheme1 = (BCPScheme) aDict.get("MFScheme1");
        } else {
            this.MFScheme1 = null;
        }
        if (aDict.containsKey("MFScheme1Points")) {
            this.MFScheme1Points = (int) aDict.get("MFScheme1Points");
        } else {
            this.MFScheme1Points = 0;
        }
        if (aDict.containsKey("MFScheme2")) {
            this.MFScheme2 = (BCPScheme) aDict.get("MFScheme2");
        } else {
            this.MFScheme2 = null;
        }
        if (aDict.containsKey("MFScheme2Points")) {
            this.MFScheme2Points = (int) aDict.get("MFScheme2Points");
        } else {
            this.MFScheme2Points = 0;
        }
        if (aDict.containsKey("WHControlPoints")) {
            this.WHControlPoints = (int) aDict.get("WHControlPoints");
        } else {
            this.WHControlPoints = 0;
        }
        if (aDict.containsKey("WHArmyPoints")) {
            this.WHArmyPoints = (int) aDict.get("WHArmyPoints");
        } else {
            this.WHArmyPoints = 0;
        }
        if (aDict.containsKey("bloodBowlTouchDowns")) {
            this.bloodBowlTouchDowns = (int) aDict.get("bloodBowlTouchDowns");
        } else {
            this.bloodBowlTouchDowns = 0;
        }
        if (aDict.containsKey("bloodBowlFouls")) {
            this.bloodBowlFouls = (int) aDict.get("bloodBowlFouls");
        } else {
            this.bloodBowlFouls = 0;
        }
        if (aDict.containsKey("bloodBowlCasualties")) {
            this.bloodBowlCasualties = (int) aDict.get("bloodBowlCasualties");
        } else {
            this.bloodBowlCasualties = 0;
        }
        if (aDict.containsKey("NOVAPrimaryPoints")) {
            this.NOVAPrimaryPoints = (int) aDict.get("NOVAPrimaryPoints");
        } else {
            this.NOVAPrimaryPoints = 0;
        }
        if (aDict.containsKey("NOVASecondaryPoints")) {
            this.NOVASecondaryPoints = (int) aDict.get("NOVASecondaryPoints");
        } else {
            this.NOVASecondaryPoints = 0;
        }
        if (aDict.containsKey("NOVATertiaryPoints")) {
            this.NOVATertiaryPoints = (int) aDict.get("NOVATertiaryPoints");
        } else {
            this.NOVATertiaryPoints= 0;
        }
        if (aDict.containsKey("numberOfLosses")) {
            this.numberOfLosses = (int)aDict.get("numberOfLosses");
        } else {
            this.numberOfLosses = 0;
        }
        if (aDict.containsKey("numberOfWins")) {
            this.numberOfWins = (int)aDict.get("numberOfWins");
        } else {
            this.numberOfWins = 0;
        }
        if (aDict.containsKey("numberOfSecondaries")) {
            this.numberOfSecondaries = (int)aDict.get("numberOfSecondaries");
        } else {
            this.numberOfSecondaries = 0;
        }
    }

    // Team Game Constructor as First Class Citizen
    public Game(int number, HashMap<String, Object> aDict, String identifier, ParseObject aPO, TeamPlayer player) {
        // Set just in case no game number in PDict
        this.gameNumber = number;
        // Team counterpart of the map constructor above, with the same keys, casts and defaults;
        // the TeamPlayer argument goes into teamPlayer and player stays null, so only
        // saveTeamAsync can save this Game.
        this.gameId = identifier;
        this.parseSelf = aPO;
        if (null != player) {
            this.teamPlayer = player;
        }
        // Same override rule as the individual version: the map's gameNumber replaces number when
        // present.
        if (aDict.containsKey("gameNumber")) {
            this.gameNumber = (int) aDict.get("gameNumber");
        }
        if (aDict.containsKey("gamePoints")) {
            this.gamePoints = (int) aDict.get("gamePoints");
        } else {
            this.gamePoints = 0;
        }
        if (aDict.containsKey("gameResult")) {
            this.gameResult = (int) aDict.get("gameResult");
        } else {
            this.gameResult = 0;
        }
        if (aDict.containsKey("sportsThumbResult")) {
            this.sportsThumbResult = (int) aDict.get("sportsThumbResult");
        } else {
            this.sportsThumbResult = 0;
        }
        if (aDict.containsKey("marginOfVictory")) {
            this.marginOfVictory = (int) aDict.get("marginOfVictory");
        } else {
            this.marginOfVictory = 0;
        }
        if (aDict.containsKey("ITCEternalMissionResult")) {
            this.ITCEternalMissionResult = (int) aDict.get("ITCEternalMissionResult");
        } else {
            this.ITCEternalMissionResult = 0;
        }
        if (aDict.containsKey("ITCMaelstormMissionResult")) {
            this.ITCMaelstromMissionResult = (int) aDict.get("ITCMaelstormMissionResult");
        } else {
            this.ITCMaelstromMissionResult = 0;
        }
        if (aDict.containsKey("ITCTertiary1Result")) {
            this.ITCTertiary1Result = (int) aDict.get("ITCTertiary1Result");
        } else {
            this.ITCTertiary1Result = 0;
        }
        if (aDict.containsKey("ITCTertiary2Result")) {
            this.ITCTertiary2Result = (int) aDict.get("ITCTertiary2Result");
        } else {
            this.ITCTertiary2Result = 0;
        }
        if (aDict.containsKey("ITCTertiary3Result")) {
            this.ITCTertiary3Result = (int) aDict.get("ITCTertiary3Result");
        } else {
            this.ITCTertiary3Result = 0;
        }
        if (aDict.containsKey("MFMaster")) {
            this.MFMaster = (BCPSubFaction) aDict.get("MFMaster");
        } else {
            this.MFMaster = null;
        }
        if (aDict.containsKey("MFStrategyPoints")) {
            this.MFStrategyPoints = (int) aDict.get("MFStrategyPoints");
        } else {
            this.MFStrategyPoints = 0;
        }
        if (aDict.containsKey("MFScheme1")) {
            this.MFScheme1 = (BCPScheme) aDict.get("MFScheme1");
        } else {
            this.MFScheme1 = null;
        }
        if (aDict.containsKey("MFScheme1Points")) {
            this.MFScheme1Points = (int) aDict.get("MFScheme1Points");
        } else {
            this.MFScheme1Points = 0;
        }
        if (aDict.containsKey("MFScheme2")) {
            this.MFScheme2 = (BCPScheme) aDict.get("MFScheme2");
        } else {
            this.MFScheme2 = null;
        }
        if (aDict.containsKey("MFScheme2Points")) {
            this.MFScheme2Points = (int) aDict.get("MFScheme2Points");
        } else {
            this.MFScheme2Points = 0;
        }
        if (aDict.containsKey("WHControlPoints")) {
            this.WHControlPoints = (int) aDict.get("WHControlPoints");
        } else {
            this.WHControlPoints = 0;
        }
        if (aDict.containsKey("WHArmyPoints")) {
            this.WHArmyPoints = (int) aDict.get("WHArmyPoints");
        } else {
            this.WHArmyPoints = 0;
        }
        if (aDict.containsKey("bloodBowlTouchDowns")) {
            this.bloodBowlTouchDowns = (int) aDict.get("bloodBowlTouchDowns");
        } else {
            this.bloodBowlTouchDowns = 0;
        }
        if (aDict.containsKey("bloodBowlFouls")) {
            this.bloodBowlFouls = (int) aDict.get("bloodBowlFouls");
        } else {
            this.bloodBowlFouls = 0;
        }
        if (aDict.containsKey("bloodBowlCasualties")) {
            this.bloodBowlCasualties = (int) aDict.get("bloodBowlCasualties");
        } else {
            this.bloodBowlCasualties = 0;
        }
        if (aDict.containsKey("NOVAPrimaryPoints")) {
            this.NOVAPrimaryPoints = (int) aDict.get("NOVAPrimaryPoints");
        } else {
            this.NOVAPrimaryPoints = 0;
        }
        if (aDict.containsKey("NOVASecondaryPoints")) {
            this.NOVASecondaryPoints = (int) aDict.get("NOVASecondaryPoints");
        } else {
            this.NOVASecondaryPoints = 0;
        }
        if (aDict.containsKey("NOVATertiaryPoints")) {
            this.NOVATertiaryPoints = (int) aDict.get("NOVATertiaryPoints");
        } else {
            this.NOVATertiaryPoints= 0;
        }
        if (aDict.containsKey("numberOfLosses")) {
            this.numberOfLosses = (int)aDict.get("numberOfLosses");
        } else {
            this.numberOfLosses = 0;
        }
        if (aDict.containsKey("numberOfWins")) {
            this.numberOfWins = (int)aDict.get("numberOfWins");
        } else {
            this.numberOfWins = 0;
        }
        if (aDict.containsKey("numberOfSecondaries")) {
            this.numberOfSecondaries = (int)aDict.get("numberOfSecondaries");
        } else {
            this.numberOfSecondaries = 0;
        }
    }

    /**
     * Used by gameWithParseObject. Besides round, points, result, player, id and row it sets only
     * the five ITC values and the two WH values, leaving everything else 0 or null.
     */
    public Game(int gameNumber, int gamePoints, int gameResult, int ITCEternalMissionResult, int ITCMaelstromMissionResult, int ITCTertiary1Result, int ITCTertiary2Result, int ITCTertiary3Result, int WHControlPoints, int WHArmyPoints, Player player, String gameId, ParseObject parseSelf) {
        this.gameNumber = gameNumber;
        this.gamePoints = gamePoints;
        this.gameResult = gameResult;
        this.ITCEternalMissionResult = ITCEternalMissionResult;
        this.ITCMaelstromMissionResult = ITCMaelstromMissionResult;
        this.ITCTertiary1Result = ITCTertiary1Result;
        this.ITCTertiary2Result = ITCTertiary2Result;
        this.ITCTertiary3Result = ITCTertiary3Result;
        this.player = player;
        this.gameId = gameId;
        this.WHControlPoints = WHControlPoints;
        this.WHArmyPoints = WHArmyPoints;
        this.parseSelf = parseSelf;
    }

    /**
     * Used by the int-argument create methods to hand back the just-saved game. The sports value
     * is the 25th parameter, after teamPlayer, not beside gameResult; MF objects,
     * numberOfSecondaries, NOVA missions and softScores have no parameter and stay null or 0.
     */
    public Game(int gameNumber, int gamePoints, int gameResult, int marginOfVictory, int eternalMissionResult, int ITCMaelstromMissionResult, int ITCTertiary1Result, int ITCTertiary2Result, int ITCTertiary3Result, int MFStrategyPoints, int MFScheme1Points, int MFScheme2Points, int WHControlPoints, int WHArmyPoints, int bloodBowlTouchDowns, int bloodBowlFouls, int bloodBowlCasualties, int NOVAPrimaryPoints, int NOVASecondaryPoints, int NOVATertiaryPoints, int numberOfLosses, int numberOfWins, Player player, TeamPlayer teamPlayer, int sportsThumbsResult, String gameId, ParseObject parseSelf) {
        this.gameNumber = gameNumber;
        this.gamePoints = gamePoints;
        this.gameResult = gameResult;
        this.sportsThumbResult = sportsThumbsResult;
        this.marginOfVictory = marginOfVictory;
        this.ITCEternalMissionResult = eternalMissionResult;
        this.ITCMaelstromMissionResult = ITCMaelstromMissionResult;
        this.ITCTertiary1Result = ITCTertiary1Result;
        this.ITCTertiary2Result = ITCTertiary2Result;
        this.ITCTertiary3Result = ITCTertiary3Result;
        this.MFStrategyPoints = MFStrategyPoints;
        this.MFScheme1Points = MFScheme1Points;
        this.MFScheme2Points = MFScheme2Points;
        this.WHControlPoints = WHControlPoints;
        this.WHArmyPoints = WHArmyPoints;
        this.bloodBowlTouchDowns = bloodBowlTouchDowns;
        this.bloodBowlFouls = bloodBowlFouls;
        this.bloodBowlCasualties = bloodBowlCasualties;
        this.NOVAPrimaryPoints = NOVAPrimaryPoints;
        this.NOVASecondaryPoints = NOVASecondaryPoints;
        this.NOVATertiaryPoints = NOVATertiaryPoints;
        this.numberOfLosses = numberOfLosses;
        this.numberOfWins = numberOfWins;
        this.player = player;
        this.teamPlayer = teamPlayer;
        this.gameId = gameId;
        this.parseSelf = parseSelf;
    }

    /**
     * Map constructor with no player argument: same keys, casts and defaults as the others, and
     * neither player nor teamPlayer is taken from an argument, so a caller must assign one before
     * saveAsync or saveTeamAsync, which both dereference their link.
     */
    public Game(int number, HashMap<String, Object> aDict, String identifier, ParseObject aPO) {
        // Set just in case no game number in PDict
        this.gameNumber = number;
        this.gameId = identifier;
        this.parseSelf = aPO;
        Player player = this.player;
        if (null != player) {
            this.player = player;
        }
        // Again the map's gameNumber wins over number when present.
        if (aDict.containsKey("gameNumber")) {
            this.gameNumber = (int) aDict.get("gameNumber");
        }
        if (aDict.containsKey("gamePoints")) {
            this.gamePoints = (int) aDict.get("gamePoints");
        } else {
            this.gamePoints = 0;
        }
        if (aDict.containsKey("gameResult")) {
            this.gameResult = (int) aDict.get("gameResult");
        } else {
            this.gameResult = 0;
        }
        if (aDict.containsKey("sportsThumbResult")) {
            this.sportsThumbResult = (int) aDict.get("sportsThumbResult");
        } else {
            this.sportsThumbResult = 0;
        }
        if (aDict.containsKey("marginOfVictory")) {
            this.marginOfVictory = (int) aDict.get("marginOfVictory");
        } else {
            this.marginOfVictory = 0;
        }
        if (aDict.containsKey("ITCEternalMissionResult")) {
            this.ITCEternalMissionResult = (int) aDict.get("ITCEternalMissionResult");
        } else {
            this.ITCEternalMissionResult = 0;
        }
        if (aDict.containsKey("ITCMaelstormMissionResult")) {
            this.ITCMaelstromMissionResult = (int) aDict.get("ITCMaelstormMissionResult");
        } else {
            this.ITCMaelstromMissionResult = 0;
        }
        if (aDict.containsKey("ITCTertiary1Result")) {
            this.ITCTertiary1Result = (int) aDict.get("ITCTertiary1Result");
        } else {
            this.ITCTertiary1Result = 0;
        }
        if (aDict.containsKey("ITCTertiary2Result")) {
            this.ITCTertiary2Result = (int) aDict.get("ITCTertiary2Result");
        } else {
            this.ITCTertiary2Result = 0;
        }
        if (aDict.containsKey("ITCTertiary3Result")) {
            this.ITCTertiary3Result = (int) aDict.get("ITCTertiary3Result");
        } else {
            this.ITCTertiary3Result = 0;
        }
        if (aDict.containsKey("MFMaster")) {
            this.MFMaster = (BCPSubFaction) aDict.get("MFMaster");
        } else {
            this.MFMaster = null;
        }
        if (aDict.containsKey("MFStrategyPoints")) {
            this.MFStrategyPoints = (int) aDict.get("MFStrategyPoints");
        } else {
            this.MFStrategyPoints = 0;
        }
        if (aDict.containsKey("MFScheme1")) {
            this.MFScheme1 = (BCPScheme) aDict.get("MFScheme1");
        } else {
            this.MFScheme1 = null;
        }
        if (aDict.containsKey("MFScheme1Points")) {
            this.MFScheme1Points = (int) aDict.get("MFScheme1Points");
        } else {
            this.MFScheme1Points = 0;
        }
        if (aDict.containsKey("MFScheme2")) {
            this.MFScheme2 = (BCPScheme) aDict.get("MFScheme2");
        } else {
            this.MFScheme2 = null;
        }
        if (aDict.containsKey("MFScheme2Points")) {
            this.MFScheme2Points = (int) aDict.get("MFScheme2Points");
        } else {
            this.MFScheme2Points = 0;
        }
        if (aDict.containsKey("WHControlPoints")) {
            this.WHControlPoints = (int) aDict.get("WHControlPoints");
        } else {
            this.WHControlPoints = 0;
        }
        if (aDict.containsKey("WHArmyPoints")) {
            this.WHArmyPoints = (int) aDict.get("WHArmyPoints");
        } else {
            this.WHArmyPoints = 0;
        }
        if (aDict.containsKey("bloodBowlTouchDowns")) {
            this.bloodBowlTouchDowns = (int) aDict.get("bloodBowlTouchDowns");
        } else {
            this.bloodBowlTouchDowns = 0;
        }
        if (aDict.containsKey("bloodBowlFouls")) {
            this.bloodBowlFouls = (int) aDict.get("bloodBowlFouls");
        } else {
            this.bloodBowlFouls = 0;
        }
        if (aDict.containsKey("bloodBowlCasualties")) {
            this.bloodBowlCasualties = (int) aDict.get("bloodBowlCasualties");
        } else {
            this.bloodBowlCasualties = 0;
        }
        if (aDict.containsKey("NOVAPrimaryPoints")) {
            this.NOVAPrimaryPoints = (int) aDict.get("NOVAPrimaryPoints");
        } else {
            this.NOVAPrimaryPoints = 0;
        }
        if (aDict.containsKey("NOVASecondaryPoints")) {
            this.NOVASecondaryPoints = (int) aDict.get("NOVASecondaryPoints");
        } else {
            this.NOVASecondaryPoints = 0;
        }
        if (aDict.containsKey("NOVATertiaryPoints")) {
            this.NOVATertiaryPoints = (int) aDict.get("NOVATertiaryPoints");
        } else {
            this.NOVATertiaryPoints= 0;
        }
        if (aDict.containsKey("numberOfLosses")) {
            this.numberOfLosses = (int)aDict.get("numberOfLosses");
        } else {
            this.numberOfLosses = 0;
        }
        if (aDict.containsKey("numberOfWins")) {
            this.numberOfWins = (int)aDict.get("numberOfWins");
        } else {
            this.numberOfWins = 0;
        }
        if (aDict.containsKey("numberOfSecondaries")) {
            this.numberOfSecondaries = (int)aDict.get("numberOfSecondaries");
        } else {
            this.numberOfSecondaries = 0;
        }
    }

    /**
     * Orders games by ascending gameNumber: round 2 against round 3 gives a negative result, and
     * two games of the same round compare as 0. aGame must be non-null since its gameNumber is
     * read.
     */
    @Override
    public int compareTo(Game aGame) {
        Integer LHS = new Integer(this.gameNumber);
        Integer RHS = new Integer(aGame.gameNumber);
        return LHS.compareTo(RHS);
    }

    /**
     * Builds a short multi-line summary. For round 3, gameResult 2 and 20 points it returns a
     * newline, tab, Round:3, newline, tab, Result:Win, newline, tab, Points:20 and a final
     * newline. A gameResult outside 0 to 2 matches no case, so temp stays empty and that line
     * reads just Result:.
     */
    public String getDescription() {
        String temp = "";
        switch (this.gameResult) {
            case GAME_RESULT_LOSS: temp = "Loss"; break;
            case GAME_RESULT_TIE: temp = "Tie"; break;
            case GAME_RESULT_WIN: temp = "Win"; break;
        }
        return "\n\tRound:" + this.gameNumber + "\n\tResult:" + temp + "\n\tPoints:" + this.gamePoints + "\n";
    }

    /**
     * Merges a partial map into this Game and saves it. Only keys present in aDict change a field;
     * unlike the constructors there is no fallback to 0, so a map holding just gamePoints updates
     * only the points. The same Integer unboxing rule applies. gameNumber and teamPlayer are never
     * taken from the map here, and the save goes through saveAsync, so player must end up
     * non-null.
     */
    public void updateWithData(HashMap<String, Object> aDict, final BCPStringCallback<String> callback) {
        if (aDict.containsKey("gamePoints")) {
            this.gamePoints = (int)aDict.get("gamePoints");
        }
        if (aDict.containsKey("gameResult")) {
            this.gameResult = (int)aDict.get("gameResult");
        }
        if (aDict.containsKey("sportsThumbResult")) {
            this.sportsThumbResult = (int)aDict.get("sportsThumbResult");
        }
        if (aDict.containsKey("marginOfVictory")) {
            this.marginOfVictory = (int)aDict.get("marginOfVictory");
        }
        if (aDict.containsKey("ITCEternalMissionResult")) {
            this.ITCEternalMissionResult = (int)aDict.get("ITCEternalMissionResult");
        }
        if (aDict.containsKey("ITCMaelstormMissionResult")) {
            this.ITCMaelstromMissionResult = (int)aDict.get("ITCMaelstormMissionResult");
        }
        if (aDict.containsKey("ITCTertiary1Result")) {
            this.ITCTertiary1Result = (int)aDict.get("ITCTertiary1Result");
        }
        if (aDict.containsKey("ITCTertiary2Result")) {
            this.ITCTertiary2Result = (int)aDict.get("ITCTertiary2Result");
        }
        if (aDict.containsKey("ITCTertiary3Result")) {
            this.ITCTertiary3Result = (int)aDict.get("ITCTertiary3Result");
        }
        if (aDict.containsKey("MFMaster")) {
            this.MFMaster = (BCPSubFaction) aDict.get("MFMaster");
        }
        if (aDict.containsKey("MFStrategyPoints")) {
            this.MFStrategyPoints = (int)aDict.get("MFStrategyPoints");
        }
        if (aDict.containsKey("MFScheme1")) {
            this.MFScheme1 = (BCPScheme) aDict.get("MFScheme1");
        }
        if (aDict.containsKey("MFScheme1Points")) {
            this.MFScheme1Points = (int)aDict.get("MFScheme1Points");
        }
        if (aDict.containsKey("MFScheme2")) {
            this.MFScheme2 = (BCPScheme) aDict.get("MFScheme2");
        }
        if (aDict.containsKey("MFScheme2Points")) {
            this.MFScheme2Points = (int)aDict.get("MFScheme2Points");
        }
        if (aDict.containsKey("WHControlPoints")) {
            this.WHControlPoints = (int)aDict.get("WHControlPoints");
        }
        if (aDict.containsKey("WHArmyPoints")) {
            this.WHArmyPoints = (int)aDict.get("WHArmyPoints");
        }
        if (aDict.containsKey("bloodBowlTouchDowns")) {
            this.bloodBowlTouchDowns = (int)aDict.get("bloodBowlTouchDowns");
        }
        if (aDict.containsKey("bloodBowlFouls")) {
            this.bloodBowlFouls = (int)aDict.get("bloodBowlFouls");
        }
        if (aDict.containsKey("bloodBowlCasualties")) {
            this.bloodBowlCasualties = (int)aDict.get("bloodBowlCasualties");
        }
        if (aDict.containsKey("NOVAPrimaryPoints")) {
            this.NOVAPrimaryPoints = (int)aDict.get("NOVAPrimaryPoints");
        }
        if (aDict.containsKey("NOVASecondaryPoints")) {
            this.NOVASecondaryPoints = (int)aDict.get("NOVASecondaryPoints");
        }
        if (aDict.containsKey("NOVATertiaryPoints")) {
            this.NOVATertiaryPoints = (int)aDict.get("NOVATertiaryPoints");
        }
        if (aDict.containsKey("numberOfLosses")) {
            this.numberOfLosses = (int)aDict.get("numberOfLosses");
        }
        if (aDict.containsKey("numberOfWins")) {
            this.numberOfWins = (int)aDict.get("numberOfWins");
        }
        if (aDict.containsKey("numberOfSecondaries")) {
            this.numberOfSecondaries = (int)aDict.get("numberOfSecondaries");
        }
        // A player entry replaces the linked Player; saveAsync then writes its parseSelf as the
        // row's pointer and sends its playerId to the record function.
        if (aDict.containsKey("player")) {
            this.player = (Player) aDict.get("player");
        }
        // Save!
        saveAsync(new BCPStringCallback<String>() {
            @Override
            public void done(String string, Exception e) {
                // Whatever string saveAsync reports, the caller always receives status here;
                // success or failure is told only by e.
                callback.done("status", e);
            }
        });
    }

    /**
     * Team counterpart of updateWithData with the same partial merge and casts, except that a
     * teamPlayer entry replaces teamPlayer and player is never taken from the map. The save goes
     * through saveTeamAsync, which writes the teamPlayer pointer and calls the team record
     * function.
     */
    public void updateWithDataTeam(HashMap<String, Object> aDict, final BCPStringCallback<String> callback) {
        if (aDict.containsKey("gamePoints")) {
            this.gamePoints = (int)aDict.get("gamePoints");
        }
        if (aDict.containsKey("gameResult")) {
            this.gameResult = (int)aDict.get("gameResult");
        }
        if (aDict.containsKey("sportsThumbResult")) {
            this.sportsThumbResult = (int)aDict.get("sportsThumbResult");
        }
        if (aDict.containsKey("marginOfVictory")) {
            this.marginOfVictory = (int)aDict.get("marginOfVictory");
        }
        if (aDict.containsKey("ITCEternalMissionResult")) {
            this.ITCEternalMissionResult = (int)aDict.get("ITCEternalMissionResult");
        }
        if (aDict.containsKey("ITCMaelstormMissionResult")) {
            this.ITCMaelstromMissionResult = (int)aDict.get("ITCMaelstormMissionResult");
        }
        if (aDict.containsKey("ITCTertiary1Result")) {
            this.ITCTertiary1Result = (int)aDict.get("ITCTertiary1Result");
        }
        if (aDict.containsKey("ITCTertiary2Result")) {
            this.ITCTertiary2Result = (int)aDict.get("ITCTertiary2Result");
        }
        if (aDict.containsKey("ITCTertiary3Result")) {
            this.ITCTertiary3Result = (int)aDict.get("ITCTertiary3Result");
        }
        if (aDict.containsKey("MFMaster")) {
            this.MFMaster = (BCPSubFaction) aDict.get("MFMaster");
        }
        if (aDict.containsKey("MFStrategyPoints")) {
            this.MFStrategyPoints = (int)aDict.get("MFStrategyPoints");
        }
        if (aDict.containsKey("MFScheme1")) {
            this.MFScheme1 = (BCPScheme) aDict.get("MFScheme1");
        }
        if (aDict.containsKey("MFScheme1Points")) {
            this.MFScheme1Points = (int)aDict.get("MFScheme1Points");
        }
        if (aDict.containsKey("MFScheme2")) {
            this.MFScheme2 = (BCPScheme) aDict.get("MFScheme2");
        }
        if (aDict.containsKey("MFScheme2Points")) {
            this.MFScheme2Points = (int)aDict.get("MFScheme2Points");
        }
        if (aDict.containsKey("WHControlPoints")) {
            this.WHControlPoints = (int)aDict.get("WHControlPoints");
        }
        if (aDict.containsKey("WHArmyPoints")) {
            this.WHArmyPoints = (int)aDict.get("WHArmyPoints");
        }
        if (aDict.containsKey("bloodBowlTouchDowns")) {
            this.bloodBowlTouchDowns = (int)aDict.get("bloodBowlTouchDowns");
        }
        if (aDict.containsKey("bloodBowlFouls")) {
            this.bloodBowlFouls = (int)aDict.get("bloodBowlFouls");
        }
        if (aDict.containsKey("bloodBowlCasualties")) {
            this.bloodBowlCasualties = (int)aDict.get("bloodBowlCasualties");
        }
        if (aDict.containsKey("NOVAPrimaryPoints")) {
            this.NOVAPrimaryPoints = (int)aDict.get("NOVAPrimaryPoints");
        }
        if (aDict.containsKey("NOVASecondaryPoints")) {
            this.NOVASecondaryPoints = (int)aDict.get("NOVASecondaryPoints");
        }
        if (aDict.containsKey("NOVATertiaryPoints")) {
            this.NOVATertiaryPoints = (int)aDict.get("NOVATertiaryPoints");
        }
        if (aDict.containsKey("numberOfLosses")) {
            this.numberOfLosses = (int)aDict.get("numberOfLosses");
        }
        if (aDict.containsKey("numberOfWins")) {
            this.numberOfWins = (int)aDict.get("numberOfWins");
        }
        if (aDict.containsKey("numberOfSecondaries")) {
            this.numberOfSecondaries = (int)aDict.get("numberOfSecondaries");
        }
        if (aDict.containsKey("teamPlayer")) {
            this.teamPlayer = (TeamPlayer) aDict.get("teamPlayer");
        }
        // Save!
        saveTeamAsync(new BCPStringCallback<String>() {
            @Override
            public void done(String string, Exception e) {
                // As in updateWithData, the string passed on is fixed and only e tells success
                // from failure.
                callback.done("status", e);
            }
        });
    }

    /**
     * Creates and saves a new Game row for an individual player from a score map. Every int key
     * missing from aDict is written as 0 so the stored row carries all score columns, while MF
     * pointers are written only when present. The order is: save the row, then on success call
     * updatePlayerGameRecord with the player's playerId, then build the Game handed to the
     * callback from aDict and the saved row. player must be non-null, since its parseSelf and
     * playerId are read.
     */
    public static void createNewGameWithPairing(final Pairing pairing, final HashMap<String, Object> aDict, final Player player, final BCPGameCallback<Game> callback) {
        final ParseObject newGame = ParseObject.create("Game");
        // Without a pairing no gameNumber is written, and getInt later reads the missing key as 0.
        // The returned Game is then round 0 unless aDict holds a gameNumber entry, which the
        // returned Game takes even though the row never stored it.
        if (null != pairing) {
            newGame.put("gameNumber", pairing.roundNumber);
        }
        if (aDict.containsKey("gamePoints")) {
            newGame.put("gamePoints", (int)aDict.get("gamePoints"));
        } else {
            newGame.put("gamePoints", 0);
        }
        if (aDict.containsKey("gameResult")) {
            newGame.put("gameResult", (int)aDict.get("gameResult"));
        } else {
            newGame.put("gameResult", 0);
        }
        if (aDict.containsKey("sportsThumbResult")) {
            newGame.put("sportsThumbResult", (int)aDict.get("sportsThumbResult"));
        } else {
            newGame.put("sportsThumbResult", 0);
        }
        if (aDict.containsKey("marginOfVictory")) {
            newGame.put("marginOfVictory", (int)aDict.get("marginOfVictory"));
        } else {
            newGame.put("marginOfVictory", 0);
        }
        if (aDict.containsKey("ITCEternalMissionResult")) {
            newGame.put("ITCEternalMissionResult", (int)aDict.get("ITCEternalMissionResult"));
        } else {
            newGame.put("ITCEternalMissionResult", 0);
        }
        if (aDict.containsKey("ITCMaelstormMissionResult")) {
            newGame.put("ITCMaelstormMissionResult", (int)aDict.get("ITCMaelstormMissionResult"));
        } else {
            newGame.put("ITCMaelstormMissionResult", 0);
        }
        if (aDict.containsKey("ITCTertiary1Result")) {
            newGame.put("ITCTertiary1Result", (int)aDict.get("ITCTertiary1Result"));
        } else {
            newGame.put("ITCTertiary1Result", 0);
        }
        if (aDict.containsKey("ITCTertiary2Result")) {
            newGame.put("ITCTertiary2Result", (int)aDict.get("ITCTertiary2Result"));
        } else {
            newGame.put("ITCTertiary2Result", 0);
        }
        if (aDict.containsKey("ITCTertiary3Result")) {
            newGame.put("ITCTertiary3Result", (int)aDict.get("ITCTertiary3Result"));
        } else {
            newGame.put("ITCTertiary3Result", 0);
        }
        if (aDict.containsKey("MFMaster")) {
            BCPSubFaction temp = (BCPSubFaction) aDict.get("MFMaster");
            // Only the faction id is stored: createWithoutData makes a pointer to the
            // BCPSubFaction row with that id without fetching it.
            newGame.put("MFMaster", ParseObject.createWithoutData("BCPSubFaction", temp.factionId));
        }
        if (aDict.containsKey("MFStrategyPoints")) {
            newGame.put("MFStrategyPoints", (int)aDict.get("MFStrategyPoints"));
        } else {
            newGame.put("MFStrategyPoints", 0);
        }
        if (aDict.containsKey("MFScheme1")) {
            BCPScheme temp = (BCPScheme) aDict.get("MFScheme1");
            // Schemes are stored the same way, as pointers to BCPScheme rows built from schemeId.
            newGame.put("MFScheme1", ParseObject.createWithoutData("BCPScheme", temp.schemeId));
        }
        if (aDict.containsKey("MFScheme1Points")) {
            newGame.put("MFScheme1Points", (int)aDict.get("MFScheme1Points"));
        } else {
            newGame.put("MFScheme1Points", 0);
        }
        if (aDict.containsKey("MFScheme2")) {
            BCPScheme temp = (BCPScheme) aDict.get("MFScheme2");
            newGame.put("MFScheme2", ParseObject.createWithoutData("BCPScheme", temp.schemeId));
        }
        if (aDict.containsKey("MFScheme2Points")) {
            newGame.put("MFScheme2Points", (int)aDict.get("MFScheme2Points"));
        } else {
            newGame.put("MFScheme2Points", 0);
        }
        if (aDict.containsKey("WHControlPoints")) {
            newGame.put("WHControlPoints", (int)aDict.get("WHControlPoints"));
        } else {
            newGame.put("WHControlPoints", 0);
        }
        if (aDict.containsKey("WHArmyPoints")) {
            newGame.put("WHArmyPoints", (int)aDict.get("WHArmyPoints"));
        } else {
            newGame.put("WHArmyPoints", 0);
        }
        if (aDict.containsKey("bloodBowlTouchDowns")) {
            newGame.put("bloodBowlTouchDowns", (int)aDict.get("bloodBowlTouchDowns"));
        } else {
            newGame.put("bloodBowlTouchDowns", 0);
        }
        if (aDict.containsKey("bloodBowlFouls")) {
            newGame.put("bloodBowlFouls", (int)aDict.get("bloodBowlFouls"));
        } else {
            newGame.put("bloodBowlFouls", 0);
        }
        if (aDict.containsKey("bloodBowlCasualties")) {
            newGame.put("bloodBowlCasualties", (int)aDict.get("bloodBowlCasualties"));
        } else {
            newGame.put("bloodBowlCasualties", 0);
        }
        if (aDict.containsKey("NOVAPrimaryPoints")) {
            newGame.put("NOVAPrimaryPoints", (int)aDict.get("NOVAPrimaryPoints"));
        } else {
            newGame.put("NOVAPrimaryPoints", 0);
        }
        if (aDict.containsKey("NOVASecondaryPoints")) {
            newGame.put("NOVASecondaryPoints", (int)aDict.get("NOVASecondaryPoints"));
        } else {
            newGame.put("NOVASecondaryPoints", 0);
        }
        if (aDict.containsKey("NOVATertiaryPoints")) {
            newGame.put("NOVATertiaryPoints", (int)aDict.get("NOVATertiaryPoints"));
        } else {
            newGame.put("NOVATertiaryPoints", 0);
        }
        if (aDict.containsKey("numberOfLosses")) {
            newGame.put("numberOfLosses", (int)aDict.get("numberOfLosses"));
        } else {
            newGame.put("numberOfLosses", 0);
        }
        if (aDict.containsKey("numberOfWins")) {
            newGame.put("numberOfWins", (int)aDict.get("numberOfWins"));
        } else {
            newGame.put("numberOfWins", 0);
        }
        if (aDict.containsKey("numberOfSecondaries")) {
            newGame.put("numberOfSecondaries", (int)aDict.get("numberOfSecondaries"));
        } else {
            newGame.put("numberOfSecondaries", 0);
        }
        // The row links to the player's own row, and the gameId is a fresh random UUID string, so
        // two calls for the same round produce two rows with different ids.
        newGame.put("player", player.parseSelf);
        newGame.put("gameId", UUID.randomUUID().toString());
        // Save it
        newGame.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                // The record update only starts once the row is stored; a failed save goes
                // straight to the callback with a null game and skips the cloud call.
                if (null == e) {
                    // A-OK
                    // Update player
                    HashMap<String, Object> parameters = new HashMap<>();
                    // The cloud function receives the player's playerId field, whereas the team
                    // variant sends the team player's row objectId.
                    parameters.put("playerId", player.playerId);
                    // The function's string result is ignored and its error is passed along with
                    // the game, so the callback can receive a non-null game together with a
                    // non-null e when only the record update failed.
                    ParseCloud.callFunctionInBackground("updatePlayerGameRecord", parameters, new FunctionCallback<String>() {
                        @Override
                        public void done(String result, ParseException e) {
                            // Return completed game, numbered as the saved row
                            callback.done(new Game(newGame.getInt("gameNumber"), aDict, newGame.getString("gameId"), newGame, player), e);
                        }
                    });
                } else {
                    callback.done(null, e);
                }
            }
        });
    }

    /**
     * Team counterpart of the map-based create, with the same defaults and pointer handling. The
     * row links teamPlayer, the record function is updateTeamPlayerGameRecord keyed by the team
     * player's row objectId, and because player is a TeamPlayer the returned Game comes from the
     * TeamPlayer map constructor and has player left null.
     */
    public static void createNewTeamGameWithPairing(final Pairing pairing, final HashMap<String, Object> aDict, final TeamPlayer player, final BCPGameCallback<Game> callback) {
        final ParseObject newGame = ParseObject.create("Game");
        if (null != pairing) {
            // As in the individual version, a null pairing leaves gameNumber unwritten and it
            // reads back as 0.
            newGame.put("gameNumber", pairing.roundNumber);
        }
        if (aDict.containsKey("gamePoints")) {
            newGame.put("gamePoints", (int)aDict.get("gamePoints"));
        } else {
            newGame.put("gamePoints", 0);
        }
        if (aDict.containsKey("gameResult")) {
            newGame.put("gameResult", (int)aDict.get("gameResult"));
        } else {
            newGame.put("gameResult", 0);
        }
        if (aDict.containsKey("sportsThumbResult")) {
            newGame.put("sportsThumbResult", (int)aDict.get("sportsThumbResult"));
        } else {
            newGame.put("sportsThumbResult", 0);
        }
        if (aDict.containsKey("marginOfVictory")) {
            newGame.put("marginOfVictory", (int)aDict.get("marginOfVictory"));
        } else {
            newGame.put("marginOfVictory", 0);
        }
        if (aDict.containsKey("ITCEternalMissionResult")) {
            newGame.put("ITCEternalMissionResult", (int)aDict.get("ITCEternalMissionResult"));
        } else {
            newGame.put("ITCEternalMissionResult", 0);
        }
        if (aDict.containsKey("ITCMaelstormMissionResult")) {
            newGame.put("ITCMaelstormMissionResult", (int)aDict.get("ITCMaelstormMissionResult"));
        } else {
            newGame.put("ITCMaelstormMissionResult", 0);
        }
        if (aDict.containsKey("ITCTertiary1Result")) {
            newGame.put("ITCTertiary1Result", (int)aDict.get("ITCTertiary1Result"));
        } else {
            newGame.put("ITCTertiary1Result", 0);
        }
        if (aDict.containsKey("ITCTertiary2Result")) {
            newGame.put("ITCTertiary2Result", (int)aDict.get("ITCTertiary2Result"));
        } else {
            newGame.put("ITCTertiary2Result", 0);
        }
        if (aDict.containsKey("ITCTertiary3Result")) {
            newGame.put("ITCTertiary3Result", (int)aDict.get("ITCTertiary3Result"));
        } else {
            newGame.put("ITCTertiary3Result", 0);
        }
        if (aDict.containsKey("MFMaster")) {
            BCPSubFaction temp = (BCPSubFaction) aDict.get("MFMaster");
            // Pointers are again created from the id alone, without fetching the referenced row.
            newGame.put("MFMaster", ParseObject.createWithoutData("BCPSubFaction", temp.factionId));
        }
        if (aDict.containsKey("MFStrategyPoints")) {
            newGame.put("MFStrategyPoints", (int)aDict.get("MFStrategyPoints"));
        } else {
            newGame.put("MFStrategyPoints", 0);
        }
        if (aDict.containsKey("MFScheme1")) {
            BCPScheme temp = (BCPScheme) aDict.get("MFScheme1");
            newGame.put("MFScheme1", ParseObject.createWithoutData("BCPScheme", temp.schemeId));
        }
        if (aDict.containsKey("MFScheme1Points")) {
            newGame.put("MFScheme1Points", (int)aDict.get("MFScheme1Points"));
        } else {
            newGame.put("MFScheme1Points", 0);
        }
        if (aDict.containsKey("MFScheme2")) {
            BCPScheme temp = (BCPScheme) aDict.get("MFScheme2");
            newGame.put("MFScheme2", ParseObject.createWithoutData("BCPScheme", temp.schemeId));
        }
        if (aDict.containsKey("MFScheme2Points")) {
            newGame.put("MFScheme2Points", (int)aDict.get("MFScheme2Points"));
        } else {
            newGame.put("MFScheme2Points", 0);
        }
        if (aDict.containsKey("WHControlPoints")) {
            newGame.put("WHControlPoints", (int)aDict.get("WHControlPoints"));
        } else {
            newGame.put("WHControlPoints", 0);
        }
        if (aDict.containsKey("WHArmyPoints")) {
            newGame.put("WHArmyPoints", (int)aDict.get("WHArmyPoints"));
        } else {
            newGame.put("WHArmyPoints", 0);
        }
        if (aDict.containsKey("bloodBowlTouchDowns")) {
            newGame.put("bloodBowlTouchDowns", (int)aDict.get("bloodBowlTouchDowns"));
        } else {
            newGame.put("bloodBowlTouchDowns", 0);
        }
        if (aDict.containsKey("bloodBowlFouls")) {
            newGame.put("bloodBowlFouls", (int)aDict.get("bloodBowlFouls"));
        } else {
            newGame.put("bloodBowlFouls", 0);
        }
        if (aDict.containsKey("bloodBowlCasualties")) {
            newGame.put("bloodBowlCasualties", (int)aDict.get("bloodBowlCasualties"));
        } else {
            newGame.put("bloodBowlCasualties", 0);
        }
        if (aDict.containsKey("NOVAPrimaryPoints")) {
            newGame.put("NOVAPrimaryPoints", (int)aDict.get("NOVAPrimaryPoints"));
        } else {
            newGame.put("NOVAPrimaryPoints", 0);
        }
        if (aDict.containsKey("NOVASecondaryPoints")) {
            newGame.put("NOVASecondaryPoints", (int)aDict.get("NOVASecondaryPoints"));
        } else {
            newGame.put("NOVASecondaryPoints", 0);
        }
        if (aDict.containsKey("NOVATertiaryPoints")) {
            newGame.put("NOVATertiaryPoints", (int)aDict.get("NOVATertiaryPoints"));
        } else {
            newGame.put("NOVATertiaryPoints", 0);
        }
        if (aDict.containsKey("numberOfLosses")) {
            newGame.put("numberOfLosses", (int)aDict.get("numberOfLosses"));
        } else {
            newGame.put("numberOfLosses", 0);
        }
        if (aDict.containsKey("numberOfWins")) {
            newGame.put("numberOfWins", (int)aDict.get("numberOfWins"));
        } else {
            newGame.put("numberOfWins", 0);
        }
        if (aDict.containsKey("numberOfSecondaries")) {
            newGame.put("numberOfSecondaries", (int)aDict.get("numberOfSecondaries"));
        } else {
            newGame.put("numberOfSecondaries", 0);
        }
        // The team player's own row becomes the link, and its objectId is what the later cloud
        // call sends under the playerId key.
        newGame.put("teamPlayer", player.parseSelf);
        newGame.put("gameId", UUID.randomUUID().toString());
        // Save it
        newGame.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                // Same gate as the individual version: no cloud call unless the save succeeded.
                if (null == e) {
                    // A-OK
                    // Update player
                    HashMap<String, Object> parameters = new HashMap<>();
                    parameters.put("playerId", player.parseSelf.getObjectId());
                    ParseCloud.callFunctionInBackground("updateTeamPlayerGameRecord", parameters, new FunctionCallback<String>() {
                        @Override
                        public void done(String result, ParseException e) {
                            // Return completed game, numbered as the saved row
                            callback.done(new Game(newGame.getInt("gameNumber"), aDict, newGame.getString("gameId"), newGame, player), e);
                        }
                    });
                } else {
                    callback.done(null, e);
                }
            }
        });
    }

    // Generic
    public static void createNewGameWithPairing(Pairing pairing, int gamePoints, int gameResult, int marginOfVictory, int sportsThumbResult, int eternalMissionResult, int maelstromMissionResult, int tertiary1Result, int tertiary2Result, int tertiary3Result, int MFStrategyPoints, int MFScheme1Points, int MFScheme2Points, int WHControlPoints, int WHArmyPoints, int bloodBowlTouchDowns, int bloodBowlFouls, int bloodBowlCasualties, int NOVAPrimaryPoints, int NOVASecondaryPoints, int NOVATertiaryPoints, int numberOfLosses, int numberOfWins, Player player, TeamPlayer teamPlayer, final BCPGameCallback<Game> callback) {
        // Generic create for individual players taking every score as an argument. Values are
        // written as given with no defaults, and MF objects and numberOfSecondaries are not
        // parameters, so the row gets neither. teamPlayer is not written to the row; it is only
        // passed into the returned Game.
        final ParseObject newGame = ParseObject.create("Game");
        // Held in a final local so the anonymous callbacks can still read roundNumber after the
        // save finishes.
        final Pairing newPairing = pairing;
        // Round number comes straight from the pairing; a null pairing throws NullPointerException
        // before anything is saved.
        newGame.put("gameNumber", newPairing.roundNumber);
        newGame.put("gamePoints", gamePoints);
        newGame.put("gameResult", gameResult);
        newGame.put("sportsThumbResult", sportsThumbResult);
        newGame.put("marginOfVictory", marginOfVictory);
        newGame.put("ITCEternalMissionResult", eternalMissionResult);
        newGame.put("ITCMaelstormMissionResult", maelstromMissionResult);
        newGame.put("ITCTertiary1Result", tertiary1Result);
        newGame.put("ITCTertiary2Result", tertiary2Result);
        newGame.put("ITCTertiary3Result", tertiary3Result);
        newGame.put("MFStrategyPoints", MFStrategyPoints);
        newGame.put("MFScheme1Points", MFScheme1Points);
        newGame.put("MFScheme2Points", MFScheme2Points);
        newGame.put("WHControlPoints", WHControlPoints);
        newGame.put("WHArmyPoints", WHArmyPoints);
        newGame.put("bloodBowlTouchDowns", bloodBowlTouchDowns);
        newGame.put("bloodBowlFouls", bloodBowlFouls);
        newGame.put("bloodBowlCasualties", bloodBowlCasualties);
        newGame.put("NOVAPrimaryPoints", NOVAPrimaryPoints);
        newGame.put("NOVASecondaryPoints", NOVASecondaryPoints);
        newGame.put("NOVATertiaryPoints", NOVATertiaryPoints);
        newGame.put("numberOfLosses", numberOfLosses);
        newGame.put("numberOfWins", numberOfWins);
        // Extra
        newGame.put("player", player.parseSelf);
        // As in the other create methods, each call gets a new random gameId.
        newGame.put("gameId", UUID.randomUUID().toString());
        // Save it
        newGame.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                // Save first, then the player's record update, then the callback; a save error
                // returns a null game and no cloud call.
                if (null == e) {
                    // A-OK
                    // Update player
                    HashMap<String, Object> parameters = new HashMap<>();
                    // Sends player.playerId, so player must be non-null here as well as when its
                    // parseSelf was written.
                    parameters.put("playerId", player.playerId);
                    ParseCloud.callFunctionInBackground("updatePlayerGameRecord", parameters, new FunctionCallback<String>() {
                        // The returned Game is rebuilt from the arguments rather than read back
                        // from the row; only its gameId and backing object come from newGame.
                        @Override
                        public void done(String result, ParseException e) {
                            // Return completed game, but have to pass the Pairing
                            callback.done(new Game(newPairing.roundNumber, gamePoints, gameResult, marginOfVictory, eternalMissionResult, maelstromMissionResult, tertiary1Result, tertiary2Result, tertiary3Result, MFStrategyPoints, MFScheme1Points, MFScheme2Points, WHControlPoints, WHArmyPoints, bloodBowlTouchDowns, bloodBowlFouls, bloodBowlCasualties, NOVAPrimaryPoints, NOVASecondaryPoints, NOVATertiaryPoints, numberOfLosses, numberOfWins, player, teamPlayer, sportsThumbResult, newGame.getString("gameId"), newGame), e);
                        }
                    });
                } else {
                    callback.done(null, e);
                }
            }
        });
    }

    /**
     * Team version of the generic create, with the same straight writes and the same need for a
     * non-null pairing. The row links teamPlayer, which must be non-null, and the record update
     * goes to updateTeamPlayerGameRecord with teamPlayer's objectId; player is never written to
     * the row and is only passed into the returned Game.
     */
    public static void createNewTeamGameWithPairing(Pairing pairing, int gamePoints, int gameResult, int marginOfVictory, int sportsThumbResult, int eternalMissionResult, int maelstromMissionResult, int tertiary1Result, int tertiary2Result, int tertiary3Result, int MFStrategyPoints, int MFScheme1Points, int MFScheme2Points, int WHControlPoints, int WHArmyPoints, int bloodBowlTouchDowns, int bloodBowlFouls, int bloodBowlCasualties, int NOVAPrimaryPoints, int NOVASecondaryPoints, int NOVATertiaryPoints, int numberOfLosses, int numberOfWins, Player player, TeamPlayer teamPlayer, final BCPGameCallback<Game> callback) {
        final ParseObject newGame = ParseObject.create("Game");
        // Final copy for use inside the callbacks, as in the individual version.
        final Pairing newPairing = pairing;
        newGame.put("gameNumber", newPairing.roundNumber);
        newGame.put("gamePoints", gamePoints);
        newGame.put("gameResult", gameResult);
        newGame.put("sportsThumbResult", sportsThumbResult);
        newGame.put("marginOfVictory", marginOfVictory);
        newGame.put("ITCEternalMissionResult", eternalMissionResult);
        newGame.put("ITCMaelstormMissionResult", maelstromMissionResult);
        newGame.put("ITCTertiary1Result", tertiary1Result);
        newGame.put("ITCTertiary2Result", tertiary2Result);
        newGame.put("ITCTertiary3Result", tertiary3Result);
        newGame.put("MFStrategyPoints", MFStrategyPoints);
        newGame.put("MFScheme1Points", MFScheme1Points);
        newGame.put("MFScheme2Points", MFScheme2Points);
        newGame.put("WHControlPoints", WHControlPoints);
        newGame.put("WHArmyPoints", WHArmyPoints);
        newGame.put("bloodBowlTouchDowns", bloodBowlTouchDowns);
        newGame.put("bloodBowlFouls", bloodBowlFouls);
        newGame.put("bloodBowlCasualties", bloodBowlCasualties);
        newGame.put("NOVAPrimaryPoints", NOVAPrimaryPoints);
        newGame.put("NOVASecondaryPoints", NOVASecondaryPoints);
        newGame.put("NOVATertiaryPoints", NOVATertiaryPoints);
        newGame.put("numberOfLosses", numberOfLosses);
        newGame.put("numberOfWins", numberOfWins);
        // Extra
        newGame.put("teamPlayer", teamPlayer.parseSelf);
        newGame.put("gameId", UUID.randomUUID().toString());
        // Save it
        newGame.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                // A failed save skips the record update and reports a null game.
                if (null == e) {
                    // A-OK
                    // Update player
                    HashMap<String, Object> parameters = new HashMap<>();
                    // Keyed by the team player's row objectId under the playerId name.
                    parameters.put("playerId", teamPlayer.parseSelf.getObjectId());
                    ParseCloud.callFunctionInBackground("updateTeamPlayerGameRecord", parameters, new FunctionCallback<String>() {
                        @Override
                        public void done(String result, ParseException e) {
                            // Return completed game, but have to pass the Pairing
                            callback.done(new Game(newPairing.roundNumber, gamePoints, gameResult, marginOfVictory, eternalMissionResult, maelstromMissionResult, tertiary1Result, tertiary2Result, tertiary3Result, MFStrategyPoints, MFScheme1Points, MFScheme2Points, WHControlPoints, WHArmyPoints, bloodBowlTouchDowns, bloodBowlFouls, bloodBowlCasualties, NOVAPrimaryPoints, NOVASecondaryPoints, NOVATertiaryPoints, numberOfLosses, numberOfWins, player, teamPlayer, sportsThumbResult, newGame.getString("gameId"), newGame), e);
                        }
                    });
                } else {
                    callback.done(null, e);
                }
            }
        });
    }

    // Save
    public void saveTeamAsync(final BCPStringCallback<String> callback) {
        // Put together Parse Object
        // Scalars
        this.parseSelf.put("gameNumber", this.gameNumber);
        // Copies every tracked score from the fields onto parseSelf and then saves it in the
        // background. Keys never put here, such as NOVAPrimary, the secondary missions and
        // results, softScores and gameId, keep whatever value parseSelf already holds, so they
        // persist on a fetched row and are absent on a new one. teamPlayer must be non-null
        // because its parseSelf becomes the row's pointer.
        this.parseSelf.put("gamePoints", this.gamePoints);
        this.parseSelf.put("gameResult", this.gameResult);
        this.parseSelf.put("sportsThumbResult", this.sportsThumbResult);
        this.parseSelf.put("marginOfVictory", this.marginOfVictory);
        this.parseSelf.put("bloodBowlTouchDowns", this.bloodBowlTouchDowns);
        this.parseSelf.put("bloodBowlCasualties", this.bloodBowlCasualties);
        this.parseSelf.put("bloodBowlFouls", this.bloodBowlFouls);
        this.parseSelf.put("ITCEternalMissionResult", this.ITCEternalMissionResult);
        this.parseSelf.put("ITCMaelstormMissionResult", this.ITCMaelstromMissionResult);
        this.parseSelf.put("ITCTertiary1Result", this.ITCTertiary1Result);
        this.parseSelf.put("ITCTertiary2Result", this.ITCTertiary2Result);
        this.parseSelf.put("ITCTertiary3Result", this.ITCTertiary3Result);
        // MF pointers are written only when the field is set, so setting a field to null in memory
        // leaves the earlier pointer on the row.
        if (this.MFMaster != null) {
            this.parseSelf.put("MFMaster", ParseObject.createWithoutData("BCPSubFaction", this.MFMaster.factionId));
        }
        this.parseSelf.put("MFStrategyPoints", this.MFStrategyPoints);
        if (this.MFScheme1 != null) {
            this.parseSelf.put("MFScheme1", ParseObject.createWithoutData("BCPScheme", this.MFScheme1.schemeId));
        }
        this.parseSelf.put("MFScheme1Points", this.MFScheme1Points);
        if (this.MFScheme2 != null) {
            this.parseSelf.put("MFScheme2", ParseObject.createWithoutData("BCPScheme", this.MFScheme2.schemeId));
        }
        this.parseSelf.put("MFScheme2Points", this.MFScheme2Points);
        this.parseSelf.put("WHControlPoints", this.WHControlPoints);
        this.parseSelf.put("WHArmyPoints", this.WHArmyPoints);
        this.parseSelf.put("NOVAPrimaryPoints", this.NOVAPrimaryPoints);
        this.parseSelf.put("NOVASecondaryPoints", this.NOVASecondaryPoints);
        this.parseSelf.put("NOVATertiaryPoints", this.NOVATertiaryPoints);
        this.parseSelf.put("numberOfLosses", this.numberOfLosses);
        this.parseSelf.put("numberOfWins", this.numberOfWins);
        this.parseSelf.put("numberOfSecondaries", this.numberOfSecondaries);
        // Relationships
        this.parseSelf.put("teamPlayer", this.teamPlayer.parseSelf);
        // The team record function is called only after the save succeeds, so the game row is
        // already stored by then.
        this.parseSelf.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (null == e) {
                    HashMap<String, Object> parameters = new HashMap<>();
                    // If reading the objectId throws, parameters stays empty and the cloud
                    // function is still called without a playerId.
                    try {
                        parameters.put("playerId", teamPlayer.parseSelf.getObjectId());
                    } catch (Exception exp) {
                        // Missing player id is ignored
                    }
                    ParseCloud.callFunctionInBackground("updateTeamPlayerGameRecord", parameters, new FunctionCallback<String>() {
                        @Override
                        public void done(String object, ParseException e) {
                            // Once the cloud call returns the callback gets Success with that
                            // call's error in e, so Success can arrive with a non-null e; a failed
                            // save instead reports Error with the save's error and makes no cloud
                            // call.
                            callback.done("Success", e);
                        }
                    });
                } else {
                    callback.done("Error", e);
                }
            }
        });
    }


    // Save
    public void saveAsync(final BCPStringCallback<String> callback) {

        // Put together Parse Object
        // Scalars
        this.parseSelf.put("gameNumber", this.gameNumber);
        // Same copy-then-save order as saveTeamAsync. The fields must be final before this runs:
        // parseSelf is filled from them first and only then saved.
        this.parseSelf.put("gamePoints", this.gamePoints);
        this.parseSelf.put("gameResult", this.gameResult);
        this.parseSelf.put("sportsThumbResult", this.sportsThumbResult);
        this.parseSelf.put("marginOfVictory", this.marginOfVictory);
        this.parseSelf.put("bloodBowlTouchDowns", this.bloodBowlTouchDowns);
        this.parseSelf.put("bloodBowlCasualties", this.bloodBowlCasualties);
        this.parseSelf.put("bloodBowlFouls", this.bloodBowlFouls);
        this.parseSelf.put("ITCEternalMissionResult", this.ITCEternalMissionResult);
        this.parseSelf.put("ITCMaelstormMissionResult", this.ITCMaelstromMissionResult);
        this.parseSelf.put("ITCTertiary1Result", this.ITCTertiary1Result);
        this.parseSelf.put("ITCTertiary2Result", this.ITCTertiary2Result);
        this.parseSelf.put("ITCTertiary3Result", this.ITCTertiary3Result);
        // Same rule as the team save: a null MF field skips the put and leaves the old pointer in
        // place.
        if (this.MFMaster != null) {
            this.parseSelf.put("MFMaster", ParseObject.createWithoutData("BCPSubFaction", this.MFMaster.factionId));
        }
        this.parseSelf.put("MFStrategyPoints", this.MFStrategyPoints);
        if (this.MFScheme1 != null) {
            this.parseSelf.put("MFScheme1", ParseObject.createWithoutData("BCPScheme", this.MFScheme1.schemeId));
        }
        this.parseSelf.put("MFScheme1Points", this.MFScheme1Points);
        if (this.MFScheme2 != null) {
            this.parseSelf.put("MFScheme2", ParseObject.createWithoutData("BCPScheme", this.MFScheme2.schemeId));
        }
        this.parseSelf.put("MFScheme2Points", this.MFScheme2Points);
        this.parseSelf.put("WHControlPoints", this.WHControlPoints);
        this.parseSelf.put("WHArmyPoints", this.WHArmyPoints);
        this.parseSelf.put("NOVAPrimaryPoints", this.NOVAPrimaryPoints);
        this.parseSelf.put("NOVASecondaryPoints", this.NOVASecondaryPoints);
        this.parseSelf.put("NOVATertiaryPoints", this.NOVATertiaryPoints);
        this.parseSelf.put("numberOfLosses", this.numberOfLosses);
        this.parseSelf.put("numberOfWins", this.numberOfWins);
        this.parseSelf.put("numberOfSecondaries", this.numberOfSecondaries);
        // Relationships
        this.parseSelf.put("player", this.player.parseSelf);
        // Keys not put above keep their current values on parseSelf, as in saveTeamAsync. player
        // must be non-null, since its parseSelf was just written as the pointer and its playerId
        // is sent to updatePlayerGameRecord.
        this.parseSelf.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (null == e) {
                    HashMap<String, Object> parameters = new HashMap<>();
                    // A failure reading playerId leaves the map empty, and the cloud call still
                    // goes out without it.
                    try {
                        parameters.put("playerId", player.playerId);
                    } catch (Exception exp) {
                        // Missing player id is ignored
                    }
                    ParseCloud.callFunctionInBackground("updatePlayerGameRecord", parameters, new FunctionCallback<String>() {
                        @Override
                        public void done(String object, ParseException e) {
                            // Same reporting as the team save: Success carrying the cloud call's
                            // error, or Error carrying the save's error.
                            callback.done("Success", e);
                        }
                    });
                } else {
                    callback.done("Error", e);
                }
            }
        });
    }

}
