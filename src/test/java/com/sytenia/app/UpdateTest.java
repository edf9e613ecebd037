/*
 * Robolectric tests of the whole update flow inside MainActivity. Version 2 of the bundled web app
 * is published to StandInServer, the page's messages are posted, and the "letter-update-state"
 * events the activity evaluates are read back to follow the phases. Each test starts from a
 * cleared server and a fresh activity on web version 1, and the later tests go on to install,
 * confirm or roll back.
 */
package com.sytenia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.chromium.support_lib_glue.ShadowEngineWebView;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Shared with UpdateManagerTest as the base content for published archives.
     */
    static final File BUNDLED = new File("src/main/assets/web");
    private static final String APP = MainActivity.ORIGIN + "/app/";
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ShadowEngineWebView engine;

    @Before
    public void launch() throws Exception {
        StandInServer.start();
        StandInServer.unpublish();
        controller = Launcher.launch(new Intent(Intent.ACTION_MAIN));
        activity = controller.get();
        engine = Launcher.engine(activity);
    }

    /** The bundled web app with a new index.html, published as version 2. */
    private JSONObject publishVersion2(int minNative, File deltaBase) throws Exception {
        // Copies the bundled app into a fresh temporary folder so the test can change index.html
        // without touching the sources.
        File bundle = temp.newFolder();
        for (Map.Entry<String, byte[]> file : Publish.files(BUNDLED).entrySet()) {
            Files.write(new File(bundle, file.getKey()).toPath(), file.getValue());
        }
        Files.writeString(new File(bundle, "index.html").toPath(), "<p>version 2</p>");
        return Publish.publish(bundle, 2, minNative, deltaBase, 1);
    }

    private List<JSONObject> states() {
        List<JSONObject> states = new ArrayList<>();
        for (String script : engine.getEvaluatedJavascript()) {
            if (!script.contains("'letter-update-state'")) continue;
            try {
                // The detail JSON starts 8 characters after "{detail:" and ends 3 characters
                // before the end, which drops the closing "}))".
                states.add(new JSONObject(script.substring(script.indexOf("{detail:") + 8, script.length() - 3)));
            } catch (JSONException malformed) {
                throw new AssertionError(script, malformed);
            }
        }
        return states;
    }

    private List<String> phases() {
        List<String> phases = new ArrayList<>();
        for (JSONObject state : states()) phases.add(state.optString("phase"));
        return phases;
    }

    private JSONObject check(String finalPhase) throws Exception {
        // Clearing the recorded scripts first makes the phases and states come from this check
        // only.
        engine.getEvaluatedJavascript().clear();
        Launcher.post(activity, "check-update");
        Launcher.until(() -> phases().contains(finalPhase));
        // Returns the last state, the one that carries the final phase.
        return states().get(states().size() - 1);
    }

    /** Checks, installs version 2 and answers the page's saveDraft; returns the phases seen. */
    private List<String> install() throws Exception {
        check("available");
        Launcher.post(activity, "install-update:2");
        // The page is asked to save its draft before the reload; phases are captured before
        // answering, and the answer "null" lets the reload go ahead.
        Launcher.until(() -> engine.getLastEvaluatedJavascript().contains("saveDraft"));
        List<String> phases = phases();
        engine.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        return phases;
    }

    @Test
    public void checkReportsCurrentThenPublishedVersion() throws Exception {
        check("current");
        assertEquals(List.of("checking", "current"), phases());
        JSONObject published = publishVersion2(11, null);
        JSONObject offer = check("available");
        assertEquals(2, offer.getInt("version"));
        assertEquals(published.getLong("size"), offer.getLong("size"));
        // A required native of 11 does not ask for a newer app here, unlike 12 in
        // newerNativeRequirementDownloadsNothing.
        assertFalse(offer.getBoolean("nativeRequired"));
    }

    @Test
    public void automaticCheckRunsOnce3SecondsAfterFirstReady() throws Exception {
        Launcher.post(activity, "ready");
        // The automatic check fires at 3000 ms: nothing at 2999, and it runs after one more
        // millisecond.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2999));
        assertFalse(phases().contains("checking"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        Launcher.until(() -> engine.getLastEvaluatedJavascript().contains("\"current\""));
        Launcher.post(activity, "ready");
        // A second "ready" must not schedule a second check; only one "checking" is seen over ten
        // more seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(1, phases().stream().filter("checking"::equals).count());
    }

    @Test
    public void untrustedManifestGivesCheckError() throws Exception {
        publishVersion2(11, null);
        File manifest = new File(StandInServer.UPDATES, "manifest.json");
        JSONObject envelope = new JSONObject(Files.readString(manifest.toPath()));
        String payload = new String(Base64.getDecoder().decode(envelope.getString("payload")), StandardCharsets.UTF_8);
        // Only the encoded payload's version is changed after publishing, which the activity must
        // reject as check-error.
        envelope.put("payload", Base64.getEncoder().encodeToString(payload.replace("\"version\":2", "\"version\":3").getBytes(StandardCharsets.UTF_8)));
        Files.writeString(manifest.toPath(), envelope.toString());
        check("check-error");
    }

    @Test
    public void installTakesSmallerDeltaAndReloadsIntoNewBundle() throws Exception {
        long delta = publishVersion2(11, BUNDLED).getJSONArray("deltas").getJSONObject(0).getLong("size");
        check("available");
        Launcher.post(activity, "install-update:2");
        // A check posted during the install is answered with "busy" instead of starting again.
        Launcher.post(activity, "check-update");
        assertTrue(phases().contains("busy"));
        Launcher.until(() -> engine.getLastEvaluatedJavascript().contains("saveDraft"));
        assertTrue(phases().containsAll(List.of("downloading", "verifying", "installing")));
        // The first "downloading" total equals the published delta's size, showing the smaller
        // delta was chosen.
        assertEquals(delta, states().stream().filter(state -> "downloading".equals(state.optString("phase"))).findFirst().get().getLong("total"));
        // The reload waits until the page answers the draft request.
        assertEquals(APP + "index.html?web=1", engine.getLastLoadedUrl());
        engine.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertEquals(APP + "index.html?web=2", engine.getLastLoadedUrl());
        assertEquals("<p>version 2</p>", new String(Launcher.fetch(activity, APP + "index.html?web=2").getData().readAllBytes(), StandardCharsets.UTF_8));
        // Files not changed in version 2 are served with the same content as the bundled copy.
        assertEquals(Files.readString(new File(BUNDLED, "online.js").toPath()),
                new String(Launcher.fetch(activity, APP + "online.js").getData().readAllBytes(), StandardCharsets.UTF_8));
        assertEquals(404, Launcher.fetch(activity, APP + "missing.html").getStatusCode());
    }

    @Test
    public void corruptDeltaFallsBackToFullArchive() throws Exception {
        publishVersion2(11, BUNDLED);
        File delta = new File(StandInServer.UPDATES, "web-1-2.zip");
        byte[] bytes = Files.readAllBytes(delta.toPath());
        // Flipping one bit in the middle of the delta breaks its checksum, so the full archive
        // must be used instead.
        bytes[bytes.length / 2] ^= 1;
        Files.write(delta.toPath(), bytes);
        assertTrue(install().contains("fallback"));
        assertEquals(APP + "index.html?web=2", engine.getLastLoadedUrl());
    }

    @Test
    public void newerNativeRequirementDownloadsNothing() throws Exception {
        publishVersion2(12, null);
        assertTrue(check("available").getBoolean("nativeRequired"));
        Launcher.post(activity, "install-update:2");
        // With native 12 required, install only repeats "available" and downloads nothing.
        assertEquals(List.of("checking", "available", "available"), phases());
    }

    @Test
    public void bundleThatNeverSaysReadyIsRolledBackAndNotOfferedAgain() throws Exception {
        publishVersion2(11, null);
        install();
        // Without "ready" within 15 seconds, the activity goes back to version 1, and version 2 is
        // not offered again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(APP + "index.html?web=1", engine.getLastLoadedUrl());
        check("current");
    }

    @Test
    public void bundleThatSaysReadyStays() throws Exception {
        publishVersion2(11, null);
        install();
        Launcher.post(activity, "ready");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(APP + "index.html?web=2", engine.getLastLoadedUrl());
    }

    @Test
    public void restartRollsBackUnconfirmedBundle() throws Exception {
        publishVersion2(11, null);
        install();
        assertEquals(APP + "index.html?web=2", engine.getLastLoadedUrl());
        // Destroying and relaunching before "ready" also falls back to version 1.
        controller.pause().stop().destroy();
        MainActivity restarted = Launcher.launch(new Intent(Intent.ACTION_MAIN)).get();
        assertEquals(APP + "index.html?web=1", Launcher.engine(restarted).getLastLoadedUrl());
    }
}
