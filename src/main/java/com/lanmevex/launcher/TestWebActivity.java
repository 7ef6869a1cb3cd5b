/*
 * Shows a fixed web page in a WebView under a titled top bar, loading it again each time the
 * activity starts.
 */
package com.lanmevex.launcher;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class TestWebActivity extends AbstractTaskActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.testweb_ac);
        initTopBar(getString(R.string.about_lamic));
        webView = (WebView) findViewById(R.id.show_webview);
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load clicked links itself instead of handing
                // them to another app.
                return false;
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        webView.loadUrl("https://ds.alipay.com/?scheme=alipays://platformapi/startapp?appId=APP_ID_PLACEHOLDER");
    }

}
