package com.ralvalix.playerapp;

import android.graphics.Bitmap;

/**
 * Delivers a Bitmap or the exception raised by its network request.
 */
public interface BCPImageCallback<T extends Bitmap> extends BCPCallback<T, Exception> {

/**
 * @param bitmap The Bitmap object returned. Will be nil if failure.
 * @param error The exception raised by the network request. Will be nil if request succeeded.
 */
    void done(final Bitmap bitmap, final Exception error);

}
