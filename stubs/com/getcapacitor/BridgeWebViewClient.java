// Stand-in for Capacitor's BridgeWebViewClient, which can't be had here: its default handling is
// WebViewClient's own, so the WebView loads every request from the network.
package com.getcapacitor;

import android.webkit.WebViewClient;

public class BridgeWebViewClient extends WebViewClient {
    /**
     * The bridge is ignored here, while Capacitor's client passes each request to the bridge's
     * local server.
     */
    public BridgeWebViewClient(Bridge bridge) {
    }
}
