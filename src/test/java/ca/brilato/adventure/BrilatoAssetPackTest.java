/*
 * Tests BrilatoAssetPack on its own. Each test writes a zip holding a manifest and empty files,
 * opens it through an AssetManager, and feeds intercept hand-built requests. The result is read
 * from whether the response is null and from the counters in diagnostics(); a null response is how
 * the pack declines and leaves the request to the network.
 */
package ca.brilato.adventure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.res.AssetManager;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules under the jobs, on bundles of the tests' own; manifests use org.json's single quotes. */
@RunWith(RobolectricTestRunner.class)
public class BrilatoAssetPackTest {
    /**
     * Served URLs must sit under this root. MainActivityTest reuses it, and the tests below
     * decline variants of its scheme, host or path.
     */
    static final String GAME = "https://game-host.example/wp-content/plugins/brilato-adventure-bridge/game/";
    private static final String ONE_ENTRY = "{'entries': [{'path': 'assets/a.png', 'version': '1'}]}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Only the URL and method vary. The request is never for the main frame and carries no
     * headers.
     */
    static WebResourceRequest request(String method, String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** A pack on a zip holding the manifest (none if null) and each named file under files/. */
    private BrilatoAssetPack pack(String manifest, String... files) throws Exception {
        File zip = folder.newFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            if (manifest != null) {
                out.putNextEntry(new ZipEntry("assets/brilato-core/manifest.json"));
                out.write(manifest.getBytes(StandardCharsets.UTF_8));
            }
            for (String file : files) {
                out.putNextEntry(new ZipEntry("assets/brilato-core/files/" + file));
            }
        }
        AssetManager assets = new AssetManager();
        assets.addAssetPath(zip.getPath());
        return new BrilatoAssetPack(assets, false);
    }

    private static WebResourceResponse get(BrilatoAssetPack pack, String path) {
        return pack.intercept(request("GET", GAME + path));
    }

    private static long count(BrilatoAssetPack pack, String name) throws Exception {
        return pack.diagnostics().getLong(name);
    }

    @Test
    public void pathsAreDecodedThenRejectedUnlessPlainUnderAssets() throws Exception {
        BrilatoAssetPack pack = pack(ONE_ENTRY, "assets/a.png");
        // The %2F is decoded before the path checks, so this path is read as assets/a.png.
        assertNotNull(get(pack, "assets%2Fa.png?v=1"));
        // Each of these is refused, even when the shape shows only after decoding: dot segments,
        // an empty segment, a trailing slash, a backslash, a NUL, a leading slash, and a path
        // outside assets/.
        String[] unsafe = {
            "assets/x/..%2Fa.png", "assets/x/%2E%2E/a.png", "assets/./a.png", "assets//a.png", "assets/a.png/",
            "assets%5Ca.png", "assets/a.png%00", "%2Fassets/a.png", "a.png",
        };
        for (String path : unsafe) {
            assertNull(path, get(pack, path + "?v=1"));
        }
        // Each refusal counts once as a network fallback, nine in all.
        assertEquals(unsafe.length, count(pack, "networkFallbacks"));
    }

    @Test
    public void requestFiltersDeclineAndCountAllButListedVersionedGets() throws Exception {
        // gone.png is listed in the manifest but absent from the zip, so a request for it is
        // declined.
        BrilatoAssetPack pack = pack(ONE_ENTRY.replace("]", ", {'path': 'assets/gone.png', 'version': '1'}]"), "assets/a.png");
        assertNull(pack.intercept(request("POST", GAME + "assets/a.png?v=1")));
        assertNull(pack.intercept(request("GET", GAME.replace("https", "http") + "assets/a.png?v=1")));
        assertNull(pack.intercept(request("GET", GAME.replace("game-host", "other-host") + "assets/a.png?v=1")));
        assertNull(pack.intercept(request("GET", "https://game-host.example/game/assets/a.png?v=1")));
        assertNull(get(pack, "assets/a.png"));
        assertNull(get(pack, "assets/a.png?v=%20"));
        assertNull(get(pack, "assets/gone.png?v=1"));
        // Method and host match in any case. This is the one request served, against seven
        // declines: POST, http, another host, a path outside the plugin, no v, a blank v, and a
        // missing file.
        assertNotNull(pack.intercept(request("get", GAME.replace("game-host", "WWW.Game-Host") + "assets/a.png?v=1")));
        assertEquals(7, count(pack, "networkFallbacks"));
        assertEquals(1, count(pack, "localHits"));
    }

    @Test
    public void mimeTypeFollowsTheLastDotInAnyCase() throws Exception {
        // a.tar.PNG takes image/png from its last dot, and d.Json maps to JSON despite its case.
        BrilatoAssetPack pack = pack(ONE_ENTRY.replace("a.png", "a.tar.PNG").replace("]", ", {'path': 'assets/d.Json', 'version': '1'}]"),
            "assets/a.tar.PNG", "assets/d.Json");
        assertEquals("image/png", get(pack, "assets/a.tar.PNG?v=1").getMimeType());
        assertEquals("application/json", get(pack, "assets/d.Json?v=1").getMimeType());
    }

    @Test
    public void manifestDropsBadEntriesTrimsVersionsAndKeepsTheLastRepeat() throws Exception {
        // Only the last a.png entry survives. The bad paths, the non-object 7, the blank or
        // missing versions, e.txt and v1.2/file are all dropped, and the repeat replaces version 1
        // with the trimmed 2.
        BrilatoAssetPack pack = pack("{'totalBytes': 999, 'entries': ["
            + "{'path': '../a.png', 'version': '1'}, {'path': '/assets/b.png', 'version': '1'}, 7,"
            + "{'path': 'assets/c.png', 'version': ' '}, {'path': 'assets/d.png'}, {'path': 'assets/e.txt', 'version': '1'},"
            + "{'path': 'assets/v1.2/file', 'version': '1'}, {'path': 'assets/a.png', 'version': '1'},"
            + "{'path': 'assets/a.png', 'version': ' 2 '}]}", "assets/a.png");
        assertEquals(1, count(pack, "bundledAssetCount"));
        // bundledBytes is the manifest's totalBytes as given, not a sum of the files, which are
        // empty here.
        assertEquals(999, count(pack, "bundledBytes"));
        assertNull(get(pack, "assets/a.png?v=1"));
        // After the repeat, v=1 no longer matches and counts as a mismatch.
        assertEquals(1, count(pack, "versionMismatches"));
        // v=2%20 decodes to "2 " and still matches, so the request's version is trimmed too.
        assertNotNull(get(pack, "assets/a.png?v=2%20"));
    }

    @Test
    public void missingOrMalformedManifestServesNothing() throws Exception {
        // null writes no manifest; dropping the first brace leaves JSON that cannot parse.
        for (String manifest : new String[] {null, ONE_ENTRY.substring(1)}) {
            BrilatoAssetPack pack = pack(manifest, "assets/a.png");
            assertEquals(0, count(pack, "bundledAssetCount"));
            assertNull(get(pack, "assets/a.png?v=1"));
        }
    }
}
