package com.ralvalix.playerapp;

import android.net.Uri;

/**
 * Only the listener interface that EventList implements; no screen opens list feedback.
 */
public class ListFeedbackFragment {

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
