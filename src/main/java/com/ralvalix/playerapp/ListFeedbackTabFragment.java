package com.ralvalix.playerapp;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link ListFeedbackTabFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ListFeedbackTabFragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_TEXT = "text";
    /**
     * getInstance stores this as an int, which is what onCreate reads back with getInt.
     */
    private static final String ARG_POSITION = "pos";

    private String listText;
    private int position;

    private OnFragmentInteractionListener mListener;
    private WebView webview;

    public ListFeedbackTabFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param text The list text.
     * @param position The tab position.
     * @return A new instance of fragment ListFeedbackTabFragment.
     */
    public static ListFeedbackTabFragment newInstance(String text, String position) {
        ListFeedbackTabFragment fragment = new ListFeedbackTabFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TEXT, text);
        args.putString(ARG_POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Position 0 shows the original list and 1 the parsed feedback, matching the adapter's tab
     * titles. The text argument is left empty because onViewCreated reads its HTML from
     * ListFeedbackContent.
     */
    public static Fragment getInstance(int position) {
        Bundle args = new Bundle();
        args.putString(ARG_TEXT, "");
        args.putInt(ARG_POSITION, position);
        Fragment fragment = new ListFeedbackTabFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            listText = getArguments().getString(ARG_TEXT);
            // With no "pos" entry, getInt returns 0, so the fragment falls back to the original
            // list tab.
            position = getArguments().getInt(ARG_POSITION);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_list_feedback_tab, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        // Set text based on argument passed
        super.onViewCreated(v, savedInstanceState);
        webview = (WebView) v.findViewById(R.id.webview);
        webview.getSettings().setDefaultTextEncodingName("utf-8");

        // Any position other than 0 or 1 leaves the WebView empty. The listText argument is not
        // used here.
        if (position == 0) {
            // The HTML is loaded with no base URL and declared as utf-8, matching the default
            // encoding set above.
            webview.loadDataWithBaseURL(null, ListFeedbackContent.listText, "text/html", "utf-8", null);
        } else if (position == 1) {
            webview.loadDataWithBaseURL(null, ListFeedbackContent.feedbackText, "text/html", "utf-8", null);
        }
    }

    /**
     * This does nothing while the fragment is detached, because mListener is null then.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener. Attaching to any other context throws
        // immediately rather than failing later on a button press.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener drops the reference to the old activity and turns onButtonPressed
        // into a no-op.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
