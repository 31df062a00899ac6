/*
 * The WebView is built in onCreateView, then configured and loaded in onActivityCreated, so the
 * "url" argument must be set before the fragment is attached. Back presses arrive through the
 * OnBackClickListener that DefaultWebViewActivity declares.
 */
package com.ls.tlkj.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ls.tlkj.ui.activity.DefaultWebViewActivity;

/**
 * Shows the page of the "url" argument. Links open inside it, and back goes back in the page
 * before it closes the screen.
 */
public class DefaultWebViewFragment extends BaseFragment implements DefaultWebViewActivity.OnBackClickListener {
    private WebView mWebView;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mWebView = new WebView(getActivity());
        return mWebView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient makes clicked links load in this WebView instead of handing them
        // to another app.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.loadUrl(getArguments().getString("url"));
    }

    @Override
    public void onBackClick() {
        // Each back press steps back one page, and the activity finishes only once the page
        // history is empty.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            getActivity().finish();
        }
    }
}
