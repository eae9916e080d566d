/*
 * Launches the real MainActivity under Robolectric on the stub BridgeActivity and checks what
 * onCreate installed, using the app's own bundled assets and capacitor config. The WebView is the
 * content view's first child. Requests go straight to its client's shouldInterceptRequest, and
 * counters come from the JSON that the registered BrilatoAssetDiagnostics object returns from
 * inspect().
 */
package ca.brilato.adventure;

import static ca.brilato.adventure.BrilatoAssetPackTest.GAME;
import static ca.brilato.adventure.BrilatoAssetPackTest.request;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/** One test a job of JOBS.md, each launching MainActivity and going through what it installed. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
    private MainActivity activity;
    private WebView webView;

    private void launch(Intent intent) {
        // setup() drives the activity through creation, so the client and the script interface are
        // installed by the time this returns.
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The stub sets the WebView itself as the content view, so it is child 0.
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private WebResourceResponse get(String url) {
        // Calls the client directly; nothing is loaded into the WebView.
        return shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, request("GET", url));
    }

    private long count(String name) throws Exception {
        Object page = shadowOf(webView).getJavascriptInterface("BrilatoAssetDiagnostics");
        return new JSONObject(((BrilatoAssetDiagnosticsBridge) page).inspect()).getLong(name);
    }

    @Test
    public void startOpensUnderLaunchThemeAndLoadsServerUrl() throws Exception {
        Intent start = packages.getLaunchIntentForPackage("ca.brilato.adventure");
        launch(start);
        assertEquals(MainActivity.class, activity.getClass());
        assertEquals(R.style.AppTheme_NoActionBarLaunch, packages.getActivityInfo(start.getComponent(), 0).getThemeResource());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // The stub loads capacitor.config.json's server.url as the start page.
        assertEquals("https://game-host.example/", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void bundledFileIsServedWithItsMimeType() throws Exception {
        launch(null);
        WebResourceResponse image = get(GAME + "assets/logo.png?v=1");
        assertEquals("image/png", image.getMimeType());
        // The PNG gets no encoding, while the JSON below is given UTF-8.
        assertNull(image.getEncoding());
        byte[] bundled = activity.getAssets().open("brilato-core/files/assets/logo.png").readAllBytes();
        // The body is the bundled file byte for byte.
        assertArrayEquals(bundled, image.getData().readAllBytes());
        assertEquals("UTF-8", get(GAME + "assets/levels.json?v=1").getEncoding());
    }

    @Test
    public void otherRequestsFallBackToTheNetworkAndAreCounted() throws Exception {
        launch(null);
        // The bundled logo is version 1, so v=2 is a mismatch. The other host is a plain fallback,
        // which gives two fallbacks and one mismatch.
        assertNull(get(GAME + "assets/logo.png?v=2"));
        assertNull(get("https://other.example/"));
        assertEquals(2, count("networkFallbacks"));
        assertEquals(1, count("versionMismatches"));
    }

    @Test
    public void bundledManifestIsReadAtStart() throws Exception {
        launch(null);
        assertEquals(2, count("bundledAssetCount"));
        // This figure is the manifest's totalBytes, not a measured size.
        assertEquals(185, count("bundledBytes"));
    }

    @Test
    public void diagnosticsReportTheRequestsSoFar() throws Exception {
        // Each launch builds a new pack, so the counts start at zero.
        launch(null);
        get(GAME + "assets/logo.png?v=1");
        get(GAME + "assets/levels.json?v=1");
        get(GAME + "assets/logo.png");
        assertEquals(2, count("localHits"));
        // The logo request without v is the only fallback.
        assertEquals(1, count("networkFallbacks"));
        assertEquals(0, count("versionMismatches"));
    }

    @Test
    public void onlyDebuggableAppsLogHitsAndFallbacks() {
        launch(null);
        get(GAME + "assets/logo.png?v=1");
        assertTrue(ShadowLog.getLogsForTag("BrilatoAssetPack").isEmpty());

        // Raising the flag on the app's shared ApplicationInfo makes the next launch's pack
        // debuggable. The earlier request went through a non-debug pack and logged nothing, which
        // is why exactly two entries follow.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        launch(null);
        get(GAME + "assets/logo.png?v=1");
        get(GAME + "assets/logo.png?v=2");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("BrilatoAssetPack");
        assertEquals("LOCAL HIT: assets/logo.png", logs.get(0).msg);
        assertEquals("NETWORK FALLBACK version-mismatch: assets/logo.png", logs.get(1).msg);
        assertEquals(2, logs.size());
    }

    @Test
    public void backGoesBackThenAsksThenClosesWithinTwoSeconds() {
        launch(null);
        // Two history entries let the WebView go back once.
        shadowOf(webView).pushEntryToHistory("https://game-host.example/");
        shadowOf(webView).pushEntryToHistory("https://game-host.example/level");
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        // With the history used up, this press arms the two-second window and shows the prompt.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.back_exit_prompt), ShadowToast.getTextOfLatestToast());
        // Three seconds passes the deadline, so the next press only re-arms it, and the one after
        // that finishes.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void customSchemeLinkOpensMainActivity() {
        // The link's scheme is the custom_url_scheme resource, and a BROWSABLE VIEW of it must
        // resolve to MainActivity.
        Uri link = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.custom_url_scheme) + "://level/1");
        Intent view = new Intent(Intent.ACTION_VIEW, link).addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(MainActivity.class.getName(), packages.resolveActivity(view, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
    }
}
