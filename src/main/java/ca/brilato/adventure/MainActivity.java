/*
 * Runs the game in the Capacitor bridge's WebView. It swaps in a client that serves requests from
 * a bundled asset pack, and it exposes that same pack to page script as BrilatoAssetDiagnostics,
 * so the reported counters are the ones the client kept.
 */
package ca.brilato.adventure;

import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.webkit.WebView;
import android.widget.Toast;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    private static final long BACK_EXIT_WINDOW_MILLIS = 2000L;

    /** Uptime until which a second back closes the activity. */
    private long backExitDeadline;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean debugEnabled = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        BrilatoAssetPack assetPack = new BrilatoAssetPack(getAssets(), debugEnabled);
        // This replaces the default client that super.onCreate installed.
        bridge.setWebViewClient(new BrilatoWebViewClient(bridge, assetPack));
        bridge.getWebView().addJavascriptInterface(
            new BrilatoAssetDiagnosticsBridge(assetPack), "BrilatoAssetDiagnostics"
        );
    }

    @Override
    public void onBackPressed() {
        WebView webView = bridge.getWebView();
        if (webView.canGoBack()) {
            webView.goBack();
        } else if (SystemClock.uptimeMillis() < backExitDeadline) {
            finish();
        } else {
            // Example: a press at uptime 10000 sets the deadline to 12000. Another press before
            // then finishes the activity; a press after it only re-arms the deadline and prompts
            // again.
            backExitDeadline = SystemClock.uptimeMillis() + BACK_EXIT_WINDOW_MILLIS;
            Toast.makeText(this, R.string.back_exit_prompt, Toast.LENGTH_SHORT).show();
        }
    }
}
