// Stand-in for Capacitor's BridgeActivity, which can't be had here: a WebView with JavaScript on as
// the content, a Bridge around it with the default client, and the start page that
// capacitor.config.json names under server.url.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class BridgeActivity extends Activity {
    protected Bridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        bridge = new Bridge(webView);
        bridge.setWebViewClient(new BridgeWebViewClient(bridge));
        webView.loadUrl(serverUrl());
    }

    private String serverUrl() {
        try (InputStream config = getAssets().open("capacitor.config.json")) {
            String text = new String(config.readAllBytes(), StandardCharsets.UTF_8);
            return new JSONObject(text).getJSONObject("server").getString("url");
        } catch (IOException | JSONException e) {
            // A config with no server.url throws here, unlike Capacitor, which then serves its
            // bundled web assets through its local server.
            throw new IllegalStateException("capacitor.config.json has no server.url", e);
        }
    }
}
