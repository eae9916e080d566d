/*
 * Serves bundled game files to a WebView in place of fetching them from the production site. The
 * constructor reads the bundled manifest once into an immutable map from relative path to version.
 * intercept runs each request through checks on method, scheme, host, path prefix, normalized
 * path, manifest listing, exact version and known type, then streams the matching asset file.
 * Every failed check goes through fallback, which counts it and returns null so the caller lets
 * the network handle the request. diagnostics reports those atomic counters together with the
 * manifest's size and declared byte total.
 */
package ca.brilato.adventure;

import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class BrilatoAssetPack {
    private static final String TAG = "BrilatoAssetPack";
    private static final String MANIFEST_ASSET_PATH = "brilato-core/manifest.json";
    private static final String FILES_ASSET_PREFIX = "brilato-core/files/";
    private static final String PRODUCTION_PATH_PREFIX = "/wp-content/plugins/brilato-adventure-bridge/game/";
    /**
     * Acts as an allowlist as well as a type lookup: a path whose extension is absent here is
     * dropped when the manifest loads and refused when requested.
     */
    private static final Map<String, String> MIME_TYPES = createMimeTypes();

    private final AssetManager assets;
    private final Map<String, Entry> entries;
    /**
     * Taken from the manifest's declared totalBytes rather than summed from files, so it is 0 when
     * that field is absent or the manifest failed to load.
     */
    private final long bundledBytes;
    private final boolean debugEnabled;

    /**
     * AtomicLong lets requests on different threads bump these counters while diagnostics reads
     * them, without locking.
     */
    private final AtomicLong localHits = new AtomicLong();
    private final AtomicLong networkFallbacks = new AtomicLong();
    private final AtomicLong versionMismatches = new AtomicLong();

    /**
     * A missing or malformed manifest leaves entries empty, so every later request falls back to
     * the network.
     */
    BrilatoAssetPack(AssetManager assets, boolean debugEnabled) {
        this.assets = assets;
        this.debugEnabled = debugEnabled;
        ManifestData manifest = readManifest(assets);
        entries = manifest.entries;
        bundledBytes = manifest.totalBytes;
    }

    /**
     * Returns a streamed local response, or null to let the network serve the request; each null
     * outcome increments networkFallbacks once.
     */
    WebResourceResponse intercept(WebResourceRequest request) {
        if (request == null || !"GET".equalsIgnoreCase(request.getMethod())) {
            return fallback("method", null);
        }

        Uri url = request.getUrl();
        if (url == null || !"https".equalsIgnoreCase(url.getScheme()) || !isProductionHost(url.getHost())) {
            return fallback("origin", null);
        }

        String encodedPath = url.getEncodedPath();
        if (encodedPath == null || !encodedPath.startsWith(PRODUCTION_PATH_PREFIX)) {
            return fallback("path", null);
        }

        // Decoding happens before normalization, so a percent-encoded slash or dot is checked as
        // the character it decodes to; e.g. ".../game/assets/a%20b.png" becomes "assets/a%20b.png"
        // decoded to "assets/a b.png".
        String relativePath = normalizeAssetPath(Uri.decode(
            encodedPath.substring(PRODUCTION_PATH_PREFIX.length())
        ));
        String requestVersion = url.getQueryParameter("v");
        Entry entry = entries.get(relativePath);

        // Reason is "unversioned" only when v is absent; a blank v, a rejected path or an unlisted
        // asset are all reported as "unknown".
        if (relativePath == null || requestVersion == null || requestVersion.trim().isEmpty() || entry == null) {
            // Only versioned assets listed in the bundled manifest are served locally.
            return fallback(
                requestVersion == null ? "unversioned" : "unknown",
                relativePath
            );
        }

        // Both sides are trimmed, since manifest versions are trimmed at load, so "v=%203%20"
        // matches a listed "3"; a mismatch counts in both versionMismatches and networkFallbacks.
        if (!entry.version.equals(requestVersion.trim())) {
            versionMismatches.incrementAndGet();
            return fallback("version-mismatch", relativePath);
        }

        String mimeType = mimeType(relativePath);
        if (mimeType == null) {
            return fallback("mime", relativePath);
        }

        try {
            // The open stream is handed to the response for the WebView to read, so it is not
            // closed here.
            InputStream body = assets.open(FILES_ASSET_PREFIX + relativePath, AssetManager.ACCESS_STREAMING);
            // Counted only after the file opened; a listed asset missing from the files folder
            // throws and falls back instead.
            localHits.incrementAndGet();
            debug("LOCAL HIT", relativePath);
            // Only JSON gets a text charset; binary media types are passed with a null encoding.
            String encoding = mimeType.equals("application/json") ? "UTF-8" : null;
            return new WebResourceResponse(mimeType, encoding, body);
        } catch (IOException ignored) {
            return fallback("read", relativePath);
        }
    }

    JSONObject diagnostics() throws JSONException {
        JSONObject result = new JSONObject();
        result.put("bundledAssetCount", entries.size());
        result.put("bundledBytes", bundledBytes);
        result.put("localHits", localHits.get());
        result.put("networkFallbacks", networkFallbacks.get());
        result.put("versionMismatches", versionMismatches.get());
        return result;
    }

    private WebResourceResponse fallback(String reason, String asset) {
        networkFallbacks.incrementAndGet();
        debug("NETWORK FALLBACK " + reason, asset);
        return null;
    }

    /**
     * Only these two names match, ignoring case; any other subdomain falls back as "origin".
     */
    private static boolean isProductionHost(String host) {
        return host != null && (
            host.equalsIgnoreCase("game-host.example") ||
            host.equalsIgnoreCase("www.game-host.example")
        );
    }

    /**
     * Returns the path unchanged or null: "assets/img/a.png" passes, while "assets/../x",
     * "assets//a.png", "/assets/a.png" and "img/a.png" return null.
     */
    private static String normalizeAssetPath(String path) {
        if (path == null || path.isEmpty() || path.startsWith("/") || path.contains("\\") || path.indexOf('\0') >= 0) {
            return null;
        }
        // The -1 limit keeps trailing empty segments, so "assets/" yields an empty last part and
        // is rejected below.
        String[] parts = path.split("/", -1);

        if (!path.startsWith("assets/")) {
            return null;
        }
        for (String part : parts) {
            if (part.isEmpty() || part.equals(".") || part.equals("..")) {
                return null;
            }
        }
        return path;
    }

    private static String mimeType(String path) {
        // Uses the last dot anywhere in the path: "assets/A.PNG" gives ".png", but
        // "assets/v1.0/file" gives ".0/file", which is not in the map, so null.
        int extension = path.lastIndexOf('.');
        return extension < 0 ? null : MIME_TYPES.get(path.substring(extension).toLowerCase(Locale.ROOT));
    }

    private static Map<String, String> createMimeTypes() {
        Map<String, String> result = new HashMap<>();
        result.put(".png", "image/png");
        result.put(".jpg", "image/jpeg");
        result.put(".jpeg", "image/jpeg");
        result.put(".webp", "image/webp");
        result.put(".gif", "image/gif");
        result.put(".mp3", "audio/mpeg");
        result.put(".m4a", "audio/mp4");
        result.put(".ogg", "audio/ogg");
        result.put(".wav", "audio/wav");
        result.put(".json", "application/json");
        return Collections.unmodifiableMap(result);
    }

    /**
     * Entries are kept only when the path normalizes, the version is non-blank and the extension
     * is known; others are dropped silently, and a repeated path keeps its last entry.
     */
    private static ManifestData readManifest(AssetManager assets) {
        try (
            InputStream stream = assets.open(MANIFEST_ASSET_PATH);
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))
        ) {
            StringBuilder text = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine strips line terminators, so lines are joined with nothing between them
                // before parsing.
                text.append(line);
            }

            JSONObject json = new JSONObject(text.toString());
            Map<String, Entry> result = new HashMap<>();
            long totalBytes = json.optLong("totalBytes", 0L);
            JSONArray manifestEntries = json.optJSONArray("entries");
            if (manifestEntries == null) {
                // totalBytes is still reported even when the manifest has no entries array.
                return new ManifestData(Collections.emptyMap(), totalBytes);
            }

            for (int index = 0; index < manifestEntries.length(); index++) {
                JSONObject entry = manifestEntries.optJSONObject(index);
                if (entry == null) {
                    continue;
                }
                String path = normalizeAssetPath(entry.optString("path", ""));
                String version = entry.optString("version", "").trim();
                if (path != null && !version.isEmpty() && mimeType(path) != null) {
                    result.put(path, new Entry(version));
                }
            }
            return new ManifestData(Collections.unmodifiableMap(result), totalBytes);
        } catch (IOException | JSONException ignored) {
            return new ManifestData(Collections.emptyMap(), 0L);
        }
    }

    /**
     * Logs only when debug is enabled; a null asset omits the suffix, e.g. "NETWORK FALLBACK
     * method".
     */
    private void debug(String message, String asset) {
        if (debugEnabled) {
            Log.d(TAG, message + (asset == null ? "" : ": " + asset));
        }
    }

    private static final class ManifestData {
        final Map<String, Entry> entries;
        final long totalBytes;

        ManifestData(Map<String, Entry> entries, long totalBytes) {
            this.entries = entries;
            this.totalBytes = totalBytes;
        }
    }

    private static final class Entry {
        final String version;

        Entry(String version) {
            this.version = version;
        }
    }
}
