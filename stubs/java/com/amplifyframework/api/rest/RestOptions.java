// Stand-in for Amplify's RestOptions: the path and body of a REST request.
package com.amplifyframework.api.rest;

/**
 * Holds only path and body; Amplify's RestOptions also holds headers and query parameters.
 */
public final class RestOptions {

    private final String path;
    private final byte[] data;

    private RestOptions(String path, byte[] data) {
        this.path = path;
        this.data = data;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getPath() {
        return path;
    }

    public byte[] getData() {
        return data;
    }

    public static final class Builder {
        private String path;
        private byte[] data;

        public Builder addPath(String path) {
            this.path = path;
            return this;
        }

        public Builder addBody(byte[] data) {
            this.data = data;
            return this;
        }

        public RestOptions build() {
            return new RestOptions(path, data);
        }
    }
}
