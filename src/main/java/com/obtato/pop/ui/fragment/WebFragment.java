/*
 * Keeps a URL in the fragment's arguments and loads it into a new WebView each time the view is
 * created.
 */
package com.obtato.pop.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page at the URL given to newInstance.
 */
public class WebFragment extends Fragment {
    private static final String DATA_URL = "data_url";

    /**
     * The URL is kept in the arguments, so it is still there when the framework recreates the
     * fragment.
     */
    public static WebFragment newInstance(String url) {
        WebFragment fragment = new WebFragment();
        Bundle data = new Bundle();
        data.putString(DATA_URL, url);
        fragment.setArguments(data);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        // With a plain WebViewClient, followed links load in this WebView instead of being handed
        // to another app.
        webView.setWebViewClient(new WebViewClient());
        // A new WebView is created each time, so a recreated view loads the page again from the
        // URL.
        webView.loadUrl(getArguments().getString(DATA_URL));
        return webView;
    }
}
