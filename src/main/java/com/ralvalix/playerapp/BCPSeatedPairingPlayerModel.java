package com.ralvalix.playerapp;

import java.util.HashMap;

/**
 * One seat of a seated (board-game) pairing, read from the pairing's players list in the Firebase
 * tree. player stays null until loadPlayer has fetched the Player row.
 */
public class BCPSeatedPairingPlayerModel {

    /* The Player's playerId. */
    public String playerId;
    public String playerName;
    /* Lowercase text matched by the pairings search. */
    public String searchString;
    public String resultString;
    public String seatName;
    public int gamePoints;
    /* 2 for the winner, 0 otherwise. */
    public int gameResult;
    public Player player;

    public BCPSeatedPairingPlayerModel(HashMap<String, Object> snapMap) {
        playerId = Support.getStringHashMap(snapMap, "playerId");
        playerName = Support.getStringHashMap(snapMap, "playerName");
        searchString = Support.getStringHashMap(snapMap, "searchString");
        resultString = Support.getStringHashMap(snapMap, "resultString");
        seatName = Support.getStringHashMap(snapMap, "seatName");
        gamePoints = (int) Support.getDoubleHashMap(snapMap, "gamePoints");
        gameResult = (int) Support.getDoubleHashMap(snapMap, "gameResult");
    }

    /**
     * Fetches the Player row in the background, so its PIN can be checked when scoring.
     */
    public void loadPlayer() {
        Player.loadPlayerForPlayerId(playerId, new BCPPlayerCallback<Player>() {
            @Override
            public void done(Player p, Exception error) {
                if (error == null) {
                    player = p;
                }
            }
        });
    }

    /**
     * The seat as it is stored in the tree.
     */
    public HashMap<String, Object> toMap() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("playerId", playerId);
        map.put("playerName", playerName);
        map.put("searchString", searchString);
        map.put("resultString", resultString);
        map.put("seatName", seatName);
        map.put("gamePoints", gamePoints);
        map.put("gameResult", gameResult);
        return map;
    }
}
