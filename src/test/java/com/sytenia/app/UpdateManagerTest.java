/*
 * Robolectric tests of UpdateManager on its own. They check that UpdateManager.Offer rejects
 * malformed update entries, that downloads of archives built by Publish and served by
 * StandInServer are verified before use, and that downloads stay on the update origin. The server
 * is started and cleared before each test, and the bundled web app is read once as the base
 * content for archives.
 */
package com.sytenia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
    /**
     * 64 lowercase hex digits, the right shape for a checksum field but matching no real content.
     */
    private static final String HASH = "0".repeat(64);
    private Map<String, byte[]> bundle;
    private UpdateManager updates;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        StandInServer.unpublish();
        bundle = Publish.files(UpdateTest.BUNDLED);
        updates = new UpdateManager(RuntimeEnvironment.getApplication());
    }

    private static JSONObject offer() throws Exception {
        JSONObject files = new JSONObject().put("index.html", HASH).put("online.js", HASH).put("runtime-config.js", HASH);
        // A valid offer for version 3 that needs native 11: a full archive of 100 bytes, plus a
        // 50-byte delta from version 2.
        return new JSONObject().put("version", 3).put("minNative", 11).put("size", 100).put("sha256", HASH)
                .put("url", "https://web-updates.example/updates/web-3.zip").put("files", files)
                .put("deltas", new JSONArray().put(new JSONObject().put("from", 2).put("size", 50).put("sha256", HASH)
                        .put("url", "https://web-updates.example/updates/web-2-3.zip")));
    }

    private interface Change { void apply(JSONObject item) throws Exception; }

    /**
     * Starts from the valid offer, applies one change and expects the Offer constructor to throw.
     */
    private static void refused(Change change) throws Exception {
        JSONObject item = offer();
        change.apply(item);
        assertThrows(Exception.class, () -> new UpdateManager.Offer(item));
    }

    /** Downloads an offer of version 2 for the archive and files manifest; returns the error message, or null. */
    private String download(JSONObject archive, JSONObject files) throws Exception {
        // Forces version 2 and native 11, so each archive is taken as an installable update over
        // the bundled version.
        JSONObject item = archive.put("version", 2).put("minNative", 11);
        if (files != null) item.put("files", files);
        CompletableFuture<Exception> result = new CompletableFuture<>();
        updates.download(new UpdateManager.Offer(item), new UpdateManager.DownloadCallback() {
            @Override public void progress(String stage, long received, long total) {}
            @Override public void complete(File directory, Exception error) { result.complete(error); }
        });
        // Waits up to 20 seconds for complete; a missing callback ends in a timeout exception
        // rather than a hang.
        Exception error = result.get(20, TimeUnit.SECONDS);
        return error == null ? null : error.getMessage();
    }

    private Map<String, byte[]> bundleWith(String name, String content) {
        Map<String, byte[]> entries = new TreeMap<>(bundle);
        entries.put(name, content.getBytes());
        return entries;
    }

    @Test
    public void manifestRulesRefuseMalformedOffers() throws Exception {
        // Installed version 2 matches the delta's "from", so 50 bytes are needed; version 1 has no
        // delta, so the full 100 apply.
        assertEquals(50, new UpdateManager.Offer(offer()).downloadSize(2));
        assertEquals(100, new UpdateManager.Offer(offer()).downloadSize(1));
        JSONObject largerDelta = offer();
        largerDelta.getJSONArray("deltas").getJSONObject(0).put("size", 150);
        // A delta larger than the full archive (150 against 100) is passed over.
        assertEquals(100, new UpdateManager.Offer(largerDelta).downloadSize(2));
        refused(item -> item.put("size", 0));
        // The limit is 30 MiB, so 31457281 bytes is one byte too many.
        refused(item -> item.put("size", 30L * 1024 * 1024 + 1));
        // Uppercase hex is refused, so the checksum must be lowercase.
        refused(item -> item.put("sha256", HASH.toUpperCase().replace('0', 'A')));
        refused(item -> item.put("version", 0));
        refused(item -> item.put("minNative", 0));
        // The files map must list exactly the required names, each with a 64-digit hash.
        refused(item -> item.optJSONObject("files").remove("runtime-config.js"));
        refused(item -> item.optJSONObject("files").put("notes.txt", HASH));
        refused(item -> item.optJSONObject("files").put("index.html", "1234"));
        // A delta must start from a version above 0 and below the offered version 3.
        refused(item -> item.optJSONArray("deltas").optJSONObject(0).put("from", 3));
        refused(item -> item.optJSONArray("deltas").optJSONObject(0).put("from", 0));
        refused(item -> item.remove("files"));
    }

    @Test
    public void extractionRefusesUnsafeUnexpectedOrIncompleteBundles() throws Exception {
        // An entry that normalizes to a path outside the app folder fails before anything is used.
        assertEquals("Invalid update path", download(Publish.archive("a.zip", bundleWith("assets/../../x", "x")), null));
        assertEquals("Unexpected update file", download(Publish.archive("b.zip", bundleWith("notes.txt", "x")), null));
        // With a files manifest, any name it does not list is refused; the same archive without a
        // manifest passes at the end of this test.
        assertEquals("Unexpected update file", download(Publish.archive("c.zip", bundleWith("assets/extra.css", "x")), Publish.sums(bundle)));
        assertEquals("File checksum mismatch", download(Publish.archive("d.zip", bundle), Publish.sums(bundleWith("online.js", "other"))));
        Map<String, byte[]> incomplete = new TreeMap<>(bundle);
        incomplete.remove("runtime-config.js");
        assertEquals("Incomplete update", download(Publish.archive("e.zip", incomplete), null));
        // The archive itself is correct, but its recorded checksum is replaced, so the
        // whole-archive check fails.
        assertEquals("Update checksum mismatch", download(Publish.archive("f.zip", bundle).put("sha256", HASH), null));
        assertNull(download(Publish.archive("g.zip", bundleWith("assets/extra.css", "x")), null));
    }

    @Test
    public void downloadsOnlyFromTheUpdateOrigin() throws Exception {
        JSONObject archive = Publish.archive("web-2.zip", bundle);
        // Plain http, a different port, user info in the URL and a different host are each
        // refused.
        for (String url : new String[] {"http://web-updates.example/updates/web-2.zip", "https://web-updates.example:8443/updates/web-2.zip",
                "https://user@web-updates.example/updates/web-2.zip", "https://backend.example/updates/web-2.zip"}) {
            // The archive JSON is copied because download writes version, native and url into the
            // object it gets.
            assertEquals(url, "Invalid update origin", download(new JSONObject(archive.toString()).put("url", url), null));
        }
        // A redirect counts too: it may not leave the update host.
        StandInServer.redirect("elsewhere.zip", "https://backend.example/updates/web-2.zip");
        assertEquals("Invalid update origin", download(new JSONObject(archive.toString()).put("url", "https://web-updates.example/updates/elsewhere.zip"), null));
        // hop1 to hop2 to hop3 to web-2.zip is three redirects and is accepted; starting at hop0
        // makes four, which is refused.
        for (int hop = 1; hop < 4; hop++) StandInServer.redirect("hop" + hop + ".zip", hop < 3 ? "hop" + (hop + 1) + ".zip" : "web-2.zip");
        assertNull(download(new JSONObject(archive.toString()).put("url", "https://web-updates.example/updates/hop1.zip"), null));
        StandInServer.redirect("hop0.zip", "hop1.zip");
        assertEquals("Too many redirects", download(new JSONObject(archive.toString()).put("url", "https://web-updates.example/updates/hop0.zip"), null));
    }
}
