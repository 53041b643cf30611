package com.ralvalix.playerapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

/**
 * The team-pairing web page, loaded from a URL that carries its token. A null URL (no token)
 * leaves the page empty. It needs no listener from its host.
 */
public class JWTWebFragment extends Fragment {
    private static final String ARG_URL = "url";

    private String url;

    public JWTWebFragment() {
        // Required empty public constructor
    }

    public static JWTWebFragment newInstance(String url) {
        JWTWebFragment fragment = new JWTWebFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            url = getArguments().getString(ARG_URL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_jwt_web, container, false);
        WebView webview = (WebView) v.findViewById(R.id.webview);
        webview.getSettings().setJavaScriptEnabled(true);
        // Links of the page stay inside this WebView.
        webview.setWebViewClient(new WebViewClient());
        if (url != null) {
            webview.loadUrl(url);
        }
        return v;
    }
}
