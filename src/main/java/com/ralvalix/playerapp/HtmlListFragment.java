/*
 * Fragment that renders an army list given as an HTML string in a WebView. The HTML reaches it
 * only through the arguments bundle from newInstance, and the host activity must implement
 * OnFragmentInteractionListener or attaching fails.
 */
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
 * Shows an army list given as HTML.
 */
public class HtmlListFragment extends Fragment {
    private static final String ARG_HTML = "html";

    /**
     * Stays null when the fragment is created without arguments.
     */
    private String html;

    private OnFragmentInteractionListener mListener;

    public HtmlListFragment() {
        // Required empty public constructor
    }

    /**
     * Kept in the arguments bundle, so the HTML survives recreation of the fragment.
     */
    public static HtmlListFragment newInstance(String html) {
        HtmlListFragment fragment = new HtmlListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_HTML, html);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            html = getArguments().getString(ARG_HTML);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_html_list, container, false);
        WebView webview = (WebView) v.findViewById(R.id.webview);
        webview.getSettings().setDefaultTextEncodingName("utf-8");
        // Unlike loadData, this call takes the markup as is, with no URL encoding, so characters
        // such as % or # in the list text are not read as escapes; with a null base URL, relative
        // links in the HTML have no page to resolve against.
        webview.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        return v;
    }

    /**
     * Forwards a Uri to the host only while attached; after onDetach it does nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
