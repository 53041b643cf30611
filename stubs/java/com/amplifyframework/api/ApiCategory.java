// Stand-in for Amplify's API category (Amplify.API), REST part. post() sends the body as JSON to
// the event API https://eventapi.tournament-app.example/prod + path (the JVM's hosts file and trust
// store point that host at the stub server) off the main thread, and hands the answer to
// onResponse, or the I/O failure to onFailure, on that thread, as Amplify calls back off the main thread.
package com.amplifyframework.api;

import com.amplifyframework.AmplifyException;
import com.amplifyframework.api.rest.RestOptions;
import com.amplifyframework.api.rest.RestResponse;
import com.amplifyframework.core.Consumer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class ApiCategory {

    private static final String ENDPOINT = "https://eventapi.tournament-app.example/prod";

    public void post(RestOptions options, Consumer<RestResponse> onResponse, Consumer<AmplifyException> onFailure) {
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(ENDPOINT + options.getPath()).openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(options.getData() != null ? options.getData() : new byte[0]);
                }
                InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                if (in != null) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) body.write(buffer, 0, n);
                    in.close();
                }
                connection.disconnect();
                onResponse.accept(new RestResponse(body.toByteArray()));
            } catch (IOException e) {
                onFailure.accept(new AmplifyException(e.getMessage(), e));
            }
        }).start();
    }
}
