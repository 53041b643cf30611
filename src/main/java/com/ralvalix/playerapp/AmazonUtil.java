package com.ralvalix.playerapp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Gateway to AWS: the Lambda functions (event and list search, team scores) and S3 list
 * downloads, region us-east-1 with anonymous credentials. A function is invoked through the
 * Lambda Invoke API with the request object as its JSON payload (a plain HTTPS POST to the
 * region's lambda endpoint: anonymous credentials sign nothing, and the Lambda client library is
 * not served); the call runs off the main thread and the Gson-decoded result comes back on the
 * main thread.
 */
public class AmazonUtil {

    private static final Region REGION = Region.getRegion(Regions.US_EAST_1);
    private static final Gson gson = new Gson();

    public static void searchEvents(LambdaEventSearchRequestClass request, Context context, final BCPArrayCallback<ArrayList> callback) {
        invoke("searchEvents", request, ArrayList.class, callback);
    }

    public static void searchLists(LambdaListSearchRequestClass request, Context context, final BCPArrayCallback<ArrayList> callback) {
        invoke("searchLists", request, ArrayList.class, callback);
    }

    public static void submitTeamGameScore(LambdaTeamScoreSubmissionClass request, Context context, final BCPStringCallback<String> callback) {
        invoke("submitTeamGameScore", request, String.class, callback);
    }

    public static void calculateTeamScore(LambdaTeamScoreRequestClass request, Context context, final BCPHashMapCallback<HashMap> callback) {
        invoke("calculateTeamScore", request, HashMap.class, callback);
    }

    public static TransferUtility getTransferUtility(Context context) {
        return TransferUtility.builder()
                .s3Client(new AmazonS3Client(new AnonymousAWSCredentials(), REGION))
                .context(context.getApplicationContext())
                .build();
    }

    /**
     * POSTs the payload to the function's invocations URL. A function error (the
     * X-Amz-Function-Error header) or an HTTP error reaches the callback as an exception carrying
     * the response body. A String result may be any JSON value: a JSON string gives its text,
     * anything else its JSON.
     */
    private static <T> void invoke(final String functionName, final Object request, final Class<T> resultType, final BCPCallback<T, Exception> callback) {
        new Thread(new Runnable() {
            public void run() {
                T result = null;
                Exception error = null;
                try {
                    URL url = new URL("https://" + REGION.getServiceEndpoint("lambda") + "/2015-03-31/functions/" + functionName + "/invocations");
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setConnectTimeout(30000);
                    conn.setReadTimeout(100000);
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestProperty("X-Amz-Invocation-Type", "RequestResponse");
                    OutputStream out = conn.getOutputStream();
                    out.write(gson.toJson(request).getBytes("UTF-8"));
                    out.close();
                    int status = conn.getResponseCode();
                    InputStream in = status < 300 ? conn.getInputStream() : conn.getErrorStream();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    if (in != null) {
                        Utils.CopyStream(in, body);
                        in.close();
                    }
                    String payload = body.toString("UTF-8");
                    if (status >= 300 || conn.getHeaderField("X-Amz-Function-Error") != null) {
                        throw new Exception(payload.isEmpty() ? "Lambda " + functionName + " failed with HTTP " + status : payload);
                    }
                    if (resultType == String.class) {
                        JsonElement json = JsonParser.parseString(payload);
                        result = resultType.cast(json.isJsonPrimitive() ? json.getAsString() : json.toString());
                    } else {
                        result = gson.fromJson(payload, resultType);
                    }
                } catch (Exception e) {
                    error = e;
                }
                final T finalResult = result;
                final Exception finalError = error;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        callback.done(finalResult, finalError);
                    }
                });
            }
        }).start();
    }
}
