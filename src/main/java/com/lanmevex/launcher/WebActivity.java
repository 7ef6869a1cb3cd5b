/*
 * Shows a web page inside the app. onCreate sets the layout and the title bar, installs a
 * WebViewClient that keeps navigation in the view, and then loads the given address.
 */
package com.lanmevex.launcher;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page of extra "url" under a top bar titled by extra "title" (may be absent).
 */
public class WebActivity extends AbstractTaskActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.testweb_ac);
        // initTopBar is inherited from AbstractTaskActivity, and a missing title extra is passed
        // on as null.
        initTopBar(getIntent().getStringExtra("title"));
        webView = (WebView) findViewById(R.id.show_webview);
        // Returning false keeps every link inside this WebView.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }
        });
        // Loading starts last, after the client is set, so even the first redirect stays inside
        // the view.
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
