/*
 * Exposes the asset pack's counters to page JavaScript as a JSON string, and returns an empty JSON
 * object if building that object throws.
 */
package ca.brilato.adventure;

import android.webkit.JavascriptInterface;

import org.json.JSONException;

final class BrilatoAssetDiagnosticsBridge {
    private final BrilatoAssetPack assetPack;

    BrilatoAssetDiagnosticsBridge(BrilatoAssetPack assetPack) {
        this.assetPack = assetPack;
    }

    @JavascriptInterface
    public String inspect() {
        try {
            return assetPack.diagnostics().toString();
        } catch (JSONException ignored) {
            return "{}";
        }
    }
}
