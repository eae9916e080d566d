/*
 * Offers each WebView resource request to the bundled asset pack first, before the Capacitor
 * bridge's usual handling.
 */
package ca.brilato.adventure;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

final class BrilatoWebViewClient extends BridgeWebViewClient {
    private final BrilatoAssetPack assetPack;

    BrilatoWebViewClient(Bridge bridge, BrilatoAssetPack assetPack) {
        super(bridge);
        this.assetPack = assetPack;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        WebResourceResponse local = assetPack.intercept(request);
        // A null from intercept means "not served locally", so the request goes on to the
        // superclass unchanged.
        return local != null ? local : super.shouldInterceptRequest(view, request);
    }
}
