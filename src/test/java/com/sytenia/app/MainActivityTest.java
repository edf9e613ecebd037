/*
 * Robolectric tests of MainActivity that launch it fresh before each test and then drive its
 * WebView through the shadow engine. That engine records the URL loads, scripts, background color
 * and the client objects the activity installed.
 */
package com.sytenia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.ArrayList;
import java.util.List;

import org.chromium.support_lib_glue.ShadowEngineWebView;
import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String APP = MainActivity.ORIGIN + "/app/";
    private MainActivity activity;
    private WebView web;
    private ShadowEngineWebView engine;

    @Before
    public void launch() throws Exception {
        activity = Launcher.launch(new Intent(Intent.ACTION_MAIN)).get();
        web = Launcher.webView(activity);
        engine = Launcher.engine(activity);
    }

    @Test
    public void launchLoadsBundledAppWithInsetsAsPadding() {
        // The first load points at the bundled app, marked as web version 1.
        assertEquals(APP + "index.html?web=1", engine.getLastLoadedUrl());
        View root = (View) web.getParent();
        // The display cutout gives top 30 and bottom 10, and the keyboard gives bottom 200. Bottom
        // padding comes out as 200 rather than 10+200=210, so the two insets are not added
        // together.
        ViewCompat.dispatchApplyWindowInsets(root, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.of(0, 30, 0, 10))
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 200)).build());
        assertEquals(30, root.getPaddingTop());
        assertEquals(200, root.getPaddingBottom());
    }

    @Test
    public void assetHandlerServesBundledFilesAndRefusesOthers() {
        // Launcher.fetch goes through the activity's request handler, so status, type and headers
        // here are what the WebView would receive.
        WebResourceResponse page = Launcher.fetch(activity, APP + "index.html?web=1");
        assertEquals(200, page.getStatusCode());
        assertEquals("text/html", page.getMimeType());
        assertEquals("no-store", page.getResponseHeaders().get("Cache-Control"));
        // The policy must let the page connect to the configured API host over https.
        assertTrue(page.getResponseHeaders().get("Content-Security-Policy").contains("connect-src https://" + BuildConfig.API_HOST + ";"));
        assertEquals("application/javascript", Launcher.fetch(activity, APP + "online.js").getMimeType());
        // A path that climbs out of the app folder gets the same 404 as a file that does not
        // exist.
        assertEquals(404, Launcher.fetch(activity, APP + "../AndroidManifest.xml").getStatusCode());
        assertEquals(404, Launcher.fetch(activity, APP + "missing.html").getStatusCode());
    }

    @Test
    public void linksStayInsideOnlyForAppPages() {
        WebViewClient client = engine.getWebViewClient();
        ShadowActivity shadow = shadowOf(activity);
        // false means the WebView loads the app page itself.
        assertFalse(client.shouldOverrideUrlLoading(web, Launcher.request(APP + "letters.html", true)));
        // An outside link returns true and must be handed to a browser through ACTION_VIEW with
        // the same URL.
        assertTrue(client.shouldOverrideUrlLoading(web, Launcher.request("https://example.org/letter", true)));
        Intent browser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/letter", browser.getDataString());
        assertTrue(client.shouldOverrideUrlLoading(web, Launcher.request("https://example.org/frame", false)));
        assertTrue(client.shouldOverrideUrlLoading(web, Launcher.request("intent://letter#Intent;end", true)));
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void avatarChooserReturnsPickedImageAndReleasesEarlierChooser() {
        WebChromeClient chrome = engine.getWebChromeClient();
        List<Uri[]> first = new ArrayList<>();
        List<Uri[]> second = new ArrayList<>();
        assertTrue(chrome.onShowFileChooser(web, first::add, null));
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(41, request.requestCode);
        assertEquals("image/*", request.intent.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType());
        // Opening a second chooser must answer the first callback with null, so the page is not
        // left waiting on it.
        chrome.onShowFileChooser(web, second::add, null);
        assertEquals(1, first.size());
        assertNull(first.get(0));
        Uri picked = Uri.parse("content://media/external/images/7");
        // The result is routed back by the intent the activity started, and only the second,
        // still-open callback receives the picked URI.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, second.get(0)[0]);
    }

    @Test
    public void readyAnnouncesNotificationsAndUpdateState() {
        // The "ready" message is handled synchronously, so both events are already in the recorded
        // scripts.
        assertTrue(Launcher.post(activity, "ready"));
        assertTrue(engine.getEvaluatedJavascript().contains(
                "window.dispatchEvent(new CustomEvent('letter-notification-available',{detail:true}))"));
        assertTrue(engine.getEvaluatedJavascript().stream().anyMatch(script ->
                script.startsWith("window.dispatchEvent(new CustomEvent('letter-update-state'") && script.contains("\"phase\":\"ready\"")));
    }

    @Test
    public void themeComesOnlyFromTheAppsMainFrame() {
        Launcher.post(activity, "theme:dark");
        assertEquals(Color.rgb(37, 35, 30), engine.getBackgroundColor());
        // A message from the app origin with the last flag false, and one from another origin that
        // postMessage rejects outright, must both leave the dark color in place.
        SupportLibReflectionUtil.postMessage(web, "LetterNative", "theme:light", MainActivity.ORIGIN, false);
        assertFalse(SupportLibReflectionUtil.postMessage(web, "LetterNative", "theme:light", "https://example.org", true));
        assertEquals(Color.rgb(37, 35, 30), engine.getBackgroundColor());
        Launcher.post(activity, "theme:light");
        assertEquals(Color.rgb(248, 244, 236), engine.getBackgroundColor());
    }

    @Test
    public void backAsksThePageBeforeClosing() {
        // Back does not finish at once: the activity evaluates a script and decides from its
        // answer. "true" keeps the activity open and "false" lets it finish.
        activity.onBackPressed();
        ValueCallback<String> answer = engine.getLastEvaluatedJavascriptCallback();
        answer.onReceiveValue("true");
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        engine.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(activity.isFinishing());
    }
}
