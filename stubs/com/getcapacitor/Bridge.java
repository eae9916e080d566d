// Stand-in for Capacitor's Bridge, which can't be had here: it only holds the WebView and installs
// its client.
package com.getcapacitor;

import android.webkit.WebView;

public class Bridge {
    private final WebView webView;

    Bridge(WebView webView) {
        this.webView = webView;
    }

    public WebView getWebView() {
        return webView;
    }

    public void setWebViewClient(BridgeWebViewClient client) {
        webView.setWebViewClient(client);
    }
}
