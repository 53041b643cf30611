package com.ralvalix.playerapp;

import android.net.Uri;

/**
 * Only the listener interface that EventList implements; no screen opens an about page.
 */
public class aboutUs {

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
