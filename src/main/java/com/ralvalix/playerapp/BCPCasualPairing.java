/*
 * Models a casual pairing built from a decoded JSON map and talks to the pairing web API. The
 * static loaders post the owner's id and pairing type; the HTTP loader decodes each returned
 * element with Gson into a map, builds instances and sorts them newest first.
 * createCasualPairingForUserId posts a pairing map tagged with the owner, and getWebToken asks for
 * a token for this pairing and turns it into a scorecard page address. Each HTTP call picks the
 * dev or prod endpoint from PlayerApplication.devVersion, sends the application API key header and
 * reports through its callback.
 */
package com.ralvalix.playerapp;

import android.content.Context;

import com.amplifyframework.api.rest.RestOptions;
import com.amplifyframework.core.Amplify;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BCPCasualPairing {

    public String pairingType;
    /**
     * Player entries keep the nested JSON objects as Gson decoded them, as string-keyed maps.
     */
    public LinkedTreeMap<String, Object> player1;
    public LinkedTreeMap<String, Object> player2;
    public String objectId;
    /**
     * Parsed from createdAt; null when that text does not match the expected format, which pushes
     * the pairing to the end of sorted lists.
     */
    public Date pairingDate;
    public String pairingName;
    public String gameSystemId;
    public boolean isDone;

    /**
     * Expects a map as Gson produces it from a pairing JSON object; absent keys leave the player
     * fields null and isDone false.
     */
    public BCPCasualPairing(HashMap<String, Object> info) {

        if (info.containsKey("isDone")) {
            // isDone must be a Boolean when present, or the cast throws.
            this.isDone = (Boolean) info.get("isDone");
        } else {
            this.isDone = false;
        }

        this.objectId = Support.getStringHashMap(info, "objectId");
        this.gameSystemId = Support.getStringHashMap(info, "gameSystemId");
        this.pairingType = Support.getStringHashMap(info, "pairingType");
        this.pairingName = Support.getStringHashMap(info, "pairingName");

        if (info.containsKey("player1")) {
            try {
                // Gson decodes nested objects as LinkedTreeMap, so the cast succeeds for object
                // values; any other value type makes it fail, and the field is set to null.
                this.player1 = (LinkedTreeMap<String, Object>) info.get("player1");
            } catch (Exception e) {
                this.player1 = null;
            }
        }
        if (info.containsKey("player2")) {
            try {
                this.player2 = (LinkedTreeMap<String, Object>) info.get("player2");
            } catch (Exception e) {
                this.player2 = null;
            }
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        try {
            // Text that does not match the pattern leaves pairingDate null rather than failing the
            // constructor.
            this.pairingDate = dateFormat.parse(Support.getStringHashMap(info, "createdAt"));
        } catch (ParseException e) {
            this.pairingDate = null;
        }
    }

    /**
     * Posts the same request body as loadCasualPairingsForOwnerId through Amplify's REST API; the
     * response text goes to testAPIData, and an error goes to the callback.
     */
    public static void loadCasualPairingsForOwnerIdAmplify(String userId, final BCPHashMapCallback<HashMap> callback) {

        JSONObject requestObject = new JSONObject();
        try {
            requestObject.put("userId", userId);
            requestObject.put("pairingType", "BCPCasualPairing");
        }
        catch(JSONException e) {}

        RestOptions options = RestOptions.builder()
                .addPath("/get-pairings")
                .addBody(requestObject.toString().getBytes())
                .build();

        Amplify.API.post(options,
                    response -> {
                        testAPIData(response.getData().asString());
                    },
                error -> callback.done(null, error));
    }

    /**
     * Parses the text as a JSON array and visits each element; malformed JSON is ignored.
     */
    public static void testAPIData(String responseData) {
        try {
            JSONArray res = new JSONArray(responseData);
            for (int jj = 0; jj < res.length(); jj++) {
                Object object = res.get(jj);
                HashMap<String, Object> newpair = new HashMap<>();

            }
        } catch (JSONException e) {

        }
    }

    /**
     * Posts the user id and pairing type as JSON and delivers the decoded pairings, newest first,
     * or an error.
     */
    public static void loadCasualPairingsForOwnerId(String userId, Context context, final BCPArrayCallback<ArrayList> callback) {

        JSONObject postVariables = new JSONObject();
        try {
            postVariables.put("userId", userId);
            postVariables.put("pairingType", "BCPCasualPairing");
        }
        catch(JSONException e) {}

        // If the body cannot be encoded, the method returns without calling the callback.
        StringEntity postEntity = null;
        try {
            postEntity = new StringEntity(postVariables.toString());
            postEntity.setContentType(new BasicHeader("Content-Type", "application/json"));
        } catch (UnsupportedEncodingException e) { return; }

        String url;
        // PlayerApplication.devVersion chooses the dev or prod stage of the same API.
        if (PlayerApplication.devVersion) {
            url = "https://eventapi.tournament-app.example/dev/get-pairings";
        } else {
            url = "https://eventapi.tournament-app.example/prod/get-pairings";
        }

        AsyncHttpClient httpClient = new AsyncHttpClient();
        httpClient.addHeader("x-api-key", PlayerApplication.apiKey);
        // The timeout is in milliseconds, so requests may wait up to 100 seconds.
        httpClient.setTimeout(100000);

        httpClient.post(context, url, postEntity, "application/json", new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {}

            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                JSONArray res = null;
                try {
                    ArrayList<BCPCasualPairing> pairListNew = new ArrayList<>();
                    // The response must be a JSON array of objects; each is round-tripped through
                    // Gson into a map, where numbers become Double values.
                    res = new JSONArray(new String(bytes));

                    for (int jj = 0; jj < res.length(); jj++) {
                        JSONObject object = (JSONObject) res.get(jj);
                        Map<String,Object> newpair = (HashMap<String, Object>) new Gson().fromJson(object.toString(), new TypeToken<HashMap<String, Object>>() {
                        }.getType());
                        pairListNew.add(new BCPCasualPairing((HashMap<String, Object>) newpair));
                    }

                    Collections.sort(pairListNew, new Comparator<BCPCasualPairing>() {
                        @Override
                        public int compare(BCPCasualPairing o1, BCPCasualPairing o2) {
                            // The arguments are reversed to give descending order, so the newest
                            // pairing comes first. Pairings without a date go last.
                            if (o1.pairingDate == null || o2.pairingDate == null) {
                                // With only o1 dated, this gives 0 - 1 = -1, so o1 sorts first;
                                // with both undated it gives 0.
                                return (o1.pairingDate == null ? 1 : 0) - (o2.pairingDate == null ? 1 : 0);
                            }
                            return o2.pairingDate.compareTo(o1.pairingDate);
                        }
                    });

                    callback.done(pairListNew, null);

                } catch (JSONException e) {
                    // A response that is not a JSON array reports the JSONException instead of a
                    // list.
                    callback.done(null, e);
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // Only the failure's message is kept; the status code and body are dropped.
                callback.done(null, new Exception(throwable.getMessage()));
            }

            @Override
            public void onRetry(int i) {}
        });
    }


    /**
     * Sends the pairing map with ownerId added; the server's response body is not read, and
     * success reports the fixed string "status".
     */
    public static void createCasualPairingForUserId(String userId, HashMap<String, Object> pairing, Context context, final BCPStringCallback<String> callback) {

        // The JSONObject is built from the map, so ownerId is added to the request, not to the
        // caller's map.
        JSONObject postVariables = new JSONObject(pairing);
        try {
            postVariables.put("ownerId", userId);
        }
        catch(JSONException e) {}

        StringEntity postEntity = null;
        try {
            postEntity = new StringEntity(postVariables.toString());
            postEntity.setContentType(new BasicHeader("Content-Type", "application/json"));
        } catch (UnsupportedEncodingException e) { return; }

        String url;
        if (PlayerApplication.devVersion) {
            url = "https://eventapi.tournament-app.example/dev/create-update-casualpairing";
        } else {
            url = "https://eventapi.tournament-app.example/prod/create-update-casualpairing";
        }

        AsyncHttpClient httpClient = new AsyncHttpClient();
        httpClient.addHeader("x-api-key", PlayerApplication.apiKey);
        httpClient.setTimeout(100000);

        httpClient.post(context, url, postEntity, "application/json", new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {}

            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                callback.done("status", null);
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                callback.done(null, new Exception(throwable.getMessage()));
            }

            @Override
            public void onRetry(int i) {}
        });
    }

    /**
     * Requests a token for this pairing and the current user, then builds the scorecard page
     * address that carries it as the jwt query parameter.
     */
    public void getWebToken(Context context, final BCPStringCallback<String> callback) {

        JSONObject postVariables = new JSONObject();
        try {
            postVariables.put("casualPairingId", this.objectId);
            postVariables.put("userId", User.getCurrentUser().parseSelf.getObjectId());
        }
        catch(JSONException e) {}

        StringEntity postEntity = null;
        try {
            postEntity = new StringEntity(postVariables.toString());
            postEntity.setContentType(new BasicHeader("Content-Type", "application/json"));
        } catch (UnsupportedEncodingException e) { return; }

        String url;
        if (PlayerApplication.devVersion) {
            url = "https://eventapi.tournament-app.example/dev/generate-web-token";
        } else {
            url = "https://eventapi.tournament-app.example/prod/generate-web-token";
        }

        AsyncHttpClient httpClient = new AsyncHttpClient();
        httpClient.addHeader("x-api-key", PlayerApplication.apiKey);
        httpClient.setTimeout(100000);

        httpClient.post(context, url, postEntity, "application/json", new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {}

            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                // the token arrives wrapped in quotes
                String token = new String(bytes);
                // substring(1, length-1) drops the surrounding quotes: a six-character body
                // "abcd", quotes included, yields abcd.
                if (PlayerApplication.devVersion) {
                    callback.done("https://devto.tournament-app.example/game-scorecard.php?embed=true&jwt=" + token.substring(1,token.length()-1), null);
                } else {
                    callback.done("https://web.tournament-app.example/game-scorecard.php?embed=true&jwt=" + token.substring(1,token.length()-1), null);
                }

            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                callback.done(null, new Exception(throwable.getMessage()));
            }

            @Override
            public void onRetry(int i) {}
        });
    }
}
