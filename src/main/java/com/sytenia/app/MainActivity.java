/*
 * Hosts the web app in a full-screen WebView under a fixed asset origin, where /app/ requests are
 * answered from an activated update directory or, when there is none, from the bundled web assets.
 * The page talks back through the LetterNative message listener. Its ready message confirms the
 * load to UpdateManager, announces notification availability and schedules the first update check,
 * while other messages drive update checks, installs, notification sessions and bar theming.
 * Update state returns to the page as letter-update-state events built by updateEvent. Each
 * loadApp bumps a generation counter so that only the newest load's 15-second timer can roll back
 * to the previous bundle.
 */
package com.sytenia.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.window.OnBackInvokedDispatcher;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.webkit.WebViewAssetLoader;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Base of every loadUrl and the only origin the message listener accepts.
     */
    static final String ORIGIN = "https://appassets.androidplatform.net";
    private final Handler handler = new Handler(Looper.getMainLooper());
    private WebView web;
    private ValueCallback<Uri[]> fileCallback;
    private UpdateManager updates;
    private UpdateManager.Offer updateOffer;
    /**
     * updateCheckRunning drops a second check while one is in flight, and updateDownloading blocks
     * both checks (reported as busy) and repeat installs. firstCheck limits the automatic check to
     * one per activity, although ready arrives after every reload. notificationSessionReady is
     * reset by each load and gates openNotification.
     */
    private boolean updateCheckRunning, updateDownloading, firstCheck, notificationSessionReady;
    /**
     * Incremented by each loadApp; a pending rollback timer acts only if no newer load has started
     * since it was posted.
     */
    private int loadGeneration;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        updates = new UpdateManager(this);
        // Called before loadApp so any state it settles is in place before updates.version() and
        // activeDirectory() are first read.
        updates.recoverUnconfirmed();
        web = new WebView(this);
        web.setBackgroundColor(Color.rgb(248,244,236));
        FrameLayout root = new FrameLayout(this);
        root.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets cutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
            Insets keyboard = insets.getInsets(WindowInsetsCompat.Type.ime());
            // The bottom padding takes the larger of cutout and keyboard, e.g. cutout 0 and
            // keyboard 800 px gives 800, keeping the page above the keyboard; system bars add no
            // padding because they are hidden.
            v.setPadding(cutout.left, cutout.top, cutout.right, Math.max(cutout.bottom, keyboard.bottom));
            return WindowInsetsCompat.CONSUMED;
        });
        hideSystemBars();
        // Makes the listener run now rather than waiting for the next inset change.
        ViewCompat.requestApplyInsets(root);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(true); settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true); settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        WebView.setWebContentsDebuggingEnabled(false);
        // The handler gets the path with the /app/ prefix removed, e.g. /app/js/main.js reaches
        // asset as js/main.js.
        WebViewAssetLoader loader = new WebViewAssetLoader.Builder().addPathHandler("/app/", this::asset).build();
        web.setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // A null result from the loader for URLs it does not match lets the WebView fetch
                // them normally, e.g. calls to API_HOST.
                return loader.shouldInterceptRequest(request.getUrl());
            }
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri u = request.getUrl();
                boolean inside = "https".equals(u.getScheme()) && "appassets.androidplatform.net".equals(u.getHost())
                    && u.getPath()!=null && u.getPath().startsWith("/app/");
                if (inside) return false;
                // Other web links open in the external browser
                if (request.isForMainFrame() && ("https".equals(u.getScheme()) || "http".equals(u.getScheme()))) {
                    try { startActivity(new Intent(Intent.ACTION_VIEW, u)); } catch (Exception ignored) {}
                }
                // Returning true cancels every other navigation in the WebView, including subframe
                // loads and non-web schemes, which are simply dropped.
                return true;
            }
            @Override public void onPageFinished(WebView view, String url) {
                // Without WEB_MESSAGE_LISTENER the page cannot send ready, so each finished load
                // stands in for it.
                if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) updates.ready();
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // A chooser still pending is answered with null before the new callback replaces
                // it; request code 41 is matched in onActivityResult, and if no chooser can start,
                // the page gets null at once instead of waiting.
                if (fileCallback != null) fileCallback.onReceiveValue(null);
                fileCallback = callback; Intent i = new Intent(Intent.ACTION_GET_CONTENT); i.setType("image/*"); i.addCategory(Intent.CATEGORY_OPENABLE);
                try { startActivityForResult(Intent.createChooser(i, "Chọn ảnh đại diện"), 41); }
                catch (Exception error) { fileCallback.onReceiveValue(null); fileCallback = null; }
                return true;
            }
        });
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            WebViewCompat.addWebMessageListener(web, "LetterNative", Collections.singleton(ORIGIN), (view, message, origin, main, reply) -> {
                // Messages from subframes or any other origin are ignored.
                if (!main || !ORIGIN.equals(origin.toString())) return;
                String data = message.getData();
                if ("ready".equals(data)) {
                    updates.ready(); updateEvent("ready", null, 0, 0);
                    // The boolean from configured is written into the script as the event's
                    // detail.
                    web.evaluateJavascript("window.dispatchEvent(new CustomEvent('letter-notification-available',{detail:"+PushNotifications.configured(this)+"}))", null);
                    // The automatic check runs as non-manual, 3000 ms after the first ready only.
                    if (!firstCheck) { firstCheck = true; handler.postDelayed(() -> checkUpdates(false), 3000); }
                } else if ("check-update".equals(data)) checkUpdates(true);
                else if (data != null && data.startsWith("install-update:")) {
                    // For example, install-update:12 calls installUpdate(12); a non-numeric suffix
                    // is ignored.
                    try { installUpdate(Integer.parseInt(data.substring("install-update:".length()))); }
                    catch (NumberFormatException ignored) {}
                }
                else if (data != null && data.startsWith("notification-session:")) {
                    // Setting the flag first lets openNotification dispatch a letterId that has
                    // waited on the intent since launch.
                    notificationSessionReady = true;
                    PushNotifications.session(this, data.substring("notification-session:".length()));
                    openNotification();
                }
                else if ("notification-settings".equals(data) && PushNotifications.configured(this)) PushNotifications.request(this);
                else if ("theme:dark".equals(data)) setBars(false);
                else if ("theme:light".equals(data)) setBars(true);
            });
        }
        // Android 13 and later route back gestures here; older versions arrive through
        // onBackPressed, and both call back.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU) getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::back);
        loadApp();
    }

    private WebResourceResponse asset(String path) {
        try {
            // Rejects absolute paths, backslashes and any occurrence of .., even inside a name
            // such as a..b, before touching the disk.
            if (path.startsWith("/") || path.contains("\\") || path.contains("..")) return missing();
            InputStream in; File active = updates.activeDirectory();
            if (active != null) {
                File file = new File(active, path).getCanonicalFile();
                // Canonical paths resolve links, so a file must still sit under the canonical
                // active directory and be a regular file, or the answer is 404.
                if (!file.toPath().startsWith(active.getCanonicalFile().toPath()) || !file.isFile()) return missing();
                in = new FileInputStream(file);
            } else in = getAssets().open("web/"+path);
            String type = URLConnection.guessContentTypeFromName(path);
            // The name-based guess is replaced for .js and .ttf, and an unknown extension falls
            // back to application/octet-stream.
            if (path.endsWith(".js")) type = "application/javascript";
            if (path.endsWith(".ttf")) type = "font/ttf";
            if (type == null) type = "application/octet-stream";
            HashMap<String,String> headers = new HashMap<>();
            headers.put("Cache-Control","no-store"); headers.put("X-Content-Type-Options","nosniff");
            headers.put("Referrer-Policy","strict-origin-when-cross-origin");
            // connect-src limits fetch and XHR to API_HOST over https.
            headers.put("Content-Security-Policy","default-src 'self'; script-src 'self' 'unsafe-inline'; style-src 'self' 'unsafe-inline'; img-src 'self' data: blob:; font-src 'self'; connect-src https://"+BuildConfig.API_HOST+"; object-src 'none'; base-uri 'none'; frame-src 'none'");
            return new WebResourceResponse(type, "UTF-8", 200, "OK", headers, in);
        } catch (Exception error) { return missing(); }
    }

    private WebResourceResponse missing() { return new WebResourceResponse("text/plain", "UTF-8", 404, "Not found", Collections.emptyMap(), new ByteArrayInputStream(new byte[0])); }

    private void loadApp() {
        // Reset so openNotification waits for the new page's session message.
        notificationSessionReady = false;
        int generation = ++loadGeneration;
        // The query carries the current bundle version; asset never sees it, since the loader
        // passes only the path.
        web.loadUrl(ORIGIN + "/app/index.html?web=" + updates.version());
        // Fall back to the previous web bundle if this load never reports ready
        handler.postDelayed(() -> { if (generation == loadGeneration && updates.rollbackIfUnready()) { web.stopLoading(); loadApp(); } }, 15000);
    }
    /**
     * The WebView background follows the page theme, and light bars get dark icons.
     */
    private void setBars(boolean light) { web.setBackgroundColor(light ? Color.rgb(248,244,236) : Color.rgb(37,35,30)); WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), web); controller.setAppearanceLightStatusBars(light); controller.setAppearanceLightNavigationBars(light); }
    /**
     * Bars stay hidden and a swipe shows them only briefly; onWindowFocusChanged hides them again
     * whenever focus returns.
     */
    private void hideSystemBars() { WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), web); controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE); controller.hide(WindowInsetsCompat.Type.systemBars()); }
    @Override public void onWindowFocusChanged(boolean focus) { super.onWindowFocusChanged(focus); if (focus && web != null) hideSystemBars(); }
    /**
     * Sends phase, nativeVersion and webVersion; message only when given, loaded and total only
     * when total > 0, and offer fields while an offer is held. For example, minNative 12 against
     * VERSION_CODE 11 sets nativeRequired true. Nothing is sent after finishing, and JSON or
     * script errors are swallowed.
     */
    private void updateEvent(String phase, String message, long loaded, long total) {
        if (isFinishing() || isDestroyed()) return;
        try { JSONObject data = new JSONObject().put("phase", phase).put("nativeVersion", BuildConfig.VERSION_CODE).put("webVersion", updates.version());
            if (message != null) data.put("message", message);
            if (total > 0) { data.put("loaded", loaded).put("total", total); }
            if (updateOffer != null) { data.put("version", updateOffer.version).put("size", updateOffer.downloadSize(updates.version())).put("nativeRequired", updateOffer.minNative > BuildConfig.VERSION_CODE).put("apkUrl", "https://"+BuildConfig.API_HOST+"/updates/letter-together-0.1.0.apk"); }
            web.evaluateJavascript("window.dispatchEvent(new CustomEvent('letter-update-state',{detail:"+data+"}))", null);
        } catch (Exception ignored) {}
    }
    private void checkUpdates(boolean manual) {
        if (updateDownloading) { updateEvent("busy", null, 0, 0); return; }
        // A second check while one is running is dropped without any event.
        if (updateCheckRunning) return;
        updateCheckRunning = true; updateEvent("checking", null, 0, 0);
        // The result is handled on the UI thread, and the running flag is cleared before the
        // finishing test so it cannot stay set.
        updates.check((offer, error) -> runOnUiThread(() -> {
            updateCheckRunning = false;
            if (isFinishing() || isDestroyed()) return;
            if (error != null) updateEvent("check-error", "Chưa kiểm tra được bản cập nhật. Thử lại nhé.", 0, 0);
            else { updateOffer = offer; updateEvent(offer == null ? "current" : "available", null, 0, 0); }
        }));
    }
    private void installUpdate(int version) {
        // The requested version must match the offer on hand, so stale or repeated install
        // messages do nothing; the offer is copied to a local because updateOffer changes during
        // the download.
        if (updateDownloading || updateOffer == null || updateOffer.version != version) return;
        final UpdateManager.Offer offer = updateOffer;
        // An offer needing a newer native build is announced again as available, with
        // nativeRequired true, instead of being downloaded.
        if (offer.minNative > BuildConfig.VERSION_CODE) { updateEvent("available", null, 0, 0); return; }
        // The expected total comes from downloadSize for the current web version.
        updateDownloading = true; updateEvent("downloading", null, 0, offer.downloadSize(updates.version()));
        updates.download(offer, new UpdateManager.DownloadCallback() {
            public void progress(String phase, long loaded, long total) { runOnUiThread(() -> updateEvent(phase, null, loaded, total)); }
            public void complete(File directory, Exception error) { runOnUiThread(() -> { if (isFinishing() || isDestroyed()) return; if (error != null) { updateDownloading = false; updateEvent("download-error", "Chưa tải được bản cập nhật. Bấm thử lại nhé.", 0, 0); return; }
                // No directory and no error means there is nothing to apply, so this counts as
                // current.
                if (directory == null) { updateDownloading = false; updateOffer = null; updateEvent("current", null, 0, 0); return; }
                // Activation and reload wait until the page's saveDraft call, if defined, has run.
                updateEvent("installing", null, offer.size, offer.size); web.evaluateJavascript("if(typeof saveDraft==='function')saveDraft()", ignored -> {
                    // On success loadApp starts the new bundle with its own rollback timer; if
                    // activate throws, the offer is kept so the user can retry.
                    try { updates.activate(directory); updateOffer = null; updateDownloading = false; loadApp(); }
                    catch (Exception install) { updateDownloading = false; updateEvent("download-error", "Chưa áp dụng được bản cập nhật. Thử lại nhé.", 0, 0); }
                }); }); }
        });
    }
    /**
     * Finishes the activity unless the page's handleNativeBack returns true; a missing handler
     * yields false, so the activity closes.
     */
    private void back() { web.evaluateJavascript("typeof handleNativeBack==='function'&&handleNativeBack()", value -> { if (!"true".equals(value)) finish(); }); }

    private void openNotification() {
        if (!notificationSessionReady) return;
        String id = getIntent().getStringExtra("letterId");
        // Only ids shaped like remote- plus 36 hex or hyphen characters are dispatched; removing
        // the extra keeps later session messages from reopening the same letter.
        if (id == null || !id.matches("remote-[a-f0-9-]{36}")) return;
        getIntent().removeExtra("letterId");
        web.evaluateJavascript("window.dispatchEvent(new CustomEvent('letter-open',{detail:"+JSONObject.quote(id)+"}))", null);
    }

    /**
     * A notification tapped while the app runs replaces the intent and opens at once if the
     * session is ready; otherwise it waits for the session message.
     */
    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); openNotification(); }
    @Override protected void onResume() { super.onResume(); if (web != null) web.onResume(); PushNotifications.resume(this); }
    @Override protected void onPause() { if (web != null) web.onPause(); super.onPause(); }
    /**
     * Only results for request code PERMISSION_REQUEST re-run PushNotifications.resume.
     */
    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) { super.onRequestPermissionsResult(code, permissions, results); if (code == PushNotifications.PERMISSION_REQUEST) PushNotifications.resume(this); }
    @Override public void onBackPressed() { back(); }
    /**
     * parseResult gives null on cancel; clearing the field ensures each callback is answered once.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) { super.onActivityResult(request,result,data); if (request==41 && fileCallback!=null) { fileCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result,data)); fileCallback=null; } }
    /**
     * Clearing the handler cancels the pending rollback timer and delayed check so neither touches
     * the destroyed WebView, and a chooser still pending is answered with null.
     */
    @Override protected void onDestroy() { handler.removeCallbacksAndMessages(null); updates.close(); if (fileCallback!=null) fileCallback.onReceiveValue(null); web.destroy(); super.onDestroy(); }
}
