// Stand-in for Amplify's RestResponse: the body the REST API answered.
package com.amplifyframework.api.rest;

import java.nio.charset.StandardCharsets;

/**
 * Body only; Amplify's RestResponse also carries the status code.
 */
public final class RestResponse {

    private final Data data;

    public RestResponse(byte[] body) {
        this.data = new Data(body);
    }

    public Data getData() {
        return data;
    }

    public static final class Data {
        private final byte[] body;

        Data(byte[] body) {
            this.body = body;
        }

        public String asString() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }
}
