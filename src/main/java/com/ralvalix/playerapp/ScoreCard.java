/*
 * Represents a scorecard by its id, name, game system id and pairing type, built either from a
 * JSON-derived map or from a Parse object. loadPublicScorecards posts a JSON body asking for
 * public scorecards to a dev or prod endpoint picked by PlayerApplication.devVersion, sending the
 * API key header. It converts each array element to a map through Gson, builds a card from each
 * map and hands the whole list to the callback.
 */
package com.ralvalix.playerapp;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.parse.ParseObject;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScoreCard {
    public String objectId;
    public String scoreCardName;
    public String gameSystemId;
    public String pairingType;

    /**
     * Reads the name from key "name" and the pairing type from "pairingType"; how absent keys come
     * out is decided by Support.getStringHashMap.
     */
    public ScoreCard(HashMap<String, Object> attrs) {
        objectId = Support.getStringHashMap(attrs, "objectId");
        pairingType = Support.getStringHashMap(attrs, "pairingType");
        scoreCardName = Support.getStringHashMap(attrs, "name");
        gameSystemId = Support.getStringHashMap(attrs, "gameSystemId");
    }

    /**
     * Any of type, name or gameSystem that the object lacks becomes "".
     */
    public ScoreCard(ParseObject object){
        //Get pairing type
        if (object.containsKey("type")) {
            pairingType = object.getString("type");
        } else {
            pairingType = "";
        }
        if (object.containsKey("name")) {
            scoreCardName = object.getString("name");
        } else {
            scoreCardName = "";
        }
        if (object.containsKey("gameSystem")) {
            // Only the related game system's object id is kept, not the object itself.
            gameSystemId = object.getParseObject("gameSystem").getObjectId();
        } else {
            gameSystemId = "";
        }
        objectId = object.getObjectId();
    }

    public static void loadPublicScorecards(Context context, final BCPArrayCallback callback){
        JSONObject baseObj = new JSONObject();
        try{
            baseObj.put("public", true);
        } catch (JSONException e){}

        try{
            // If building the entity throws UnsupportedEncodingException, the outer catch returns
            // without sending a request or calling the callback.
            StringEntity entity = new StringEntity(baseObj.toString());
            entity.setContentType(new BasicHeader("Content-Type", "application/json"));

            String scoreCardUrl = "";
            // The devVersion flag selects the dev or prod path of the same API.
            if (PlayerApplication.devVersion){
                scoreCardUrl = "https://eventapi.tourneyhub.example/dev/get-scorecards";
            } else {
                scoreCardUrl = "https://eventapi.tourneyhub.example/prod/get-scorecards";
            }

            AsyncHttpClient client = new AsyncHttpClient();
            client.addHeader("x-api-key", PlayerApplication.apiKey);
            client.post(context, scoreCardUrl, entity, "application/json", new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        ArrayList<ScoreCard> scoreCardList = new ArrayList<>();
                        // A body that is not a JSON array reaches the callback as the
                        // JSONException with a null list.
                        JSONArray scoreCards = new JSONArray(new String(responseBody));
                        for (int i = 0; i < scoreCards.length(); i++) {
                            JSONObject scoreCard = (JSONObject) scoreCards.get(i);
                            Gson gson = new Gson();
                            // Gson turns each object into a HashMap keyed by field name, e.g.
                            // {"objectId":"a1","name":"Standard"} gives a card with that id and
                            // name.
                            Map map = gson.fromJson(scoreCard.toString(), new TypeToken<HashMap<String, Object>>() {
                            }.getType());
                            scoreCardList.add(new ScoreCard((HashMap) map));
                        }

                        callback.done(scoreCardList, null);
                    } catch (JSONException e){
                        callback.done(null, e);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                    // Network errors and error statuses end here; only the throwable's message is
                    // kept, wrapped in a plain Exception.
                    callback.done(null, new Exception(e.getMessage()));
                }

                // No retry or start handling; only success and failure reach the callback.
                @Override
                public void onRetry(int retryNo) {

                }

                @Override
                public void onStart() {}
            });
        } catch (UnsupportedEncodingException e){}
    }
}
