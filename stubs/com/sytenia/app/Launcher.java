// Stand-in for Android starting the app under Robolectric: a new process (no FirebaseApp yet), the
// manifest's content providers created first, as Android does and Robolectric does not, then
// MainActivity. Also the WebView's side of a page: its requests to the app's WebViewClient, and
// the page's messages to LetterNative through the engine stand-in.
package com.sytenia.app;

import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.google.firebase.FirebaseApp;

import java.util.Map;
import java.util.function.BooleanSupplier;

import org.chromium.support_lib_glue.ShadowEngineWebView;
import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;

public final class Launcher {
    private Launcher() {}

    public static ActivityController<MainActivity> launch(Intent intent) throws Exception {
        FirebaseApp.clearInstancesForTest();
        Context context = RuntimeEnvironment.getApplication();
        for (ProviderInfo provider : context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class), provider.authority);
        }
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    public static WebView webView(MainActivity activity) {
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return (WebView) root.getChildAt(0);
    }

    public static ShadowEngineWebView engine(MainActivity activity) {
        return Shadow.extract(webView(activity));
    }

    /**
     * Every request built here is a GET with no headers, a user gesture and no redirect, whatever
     * the url; a WebView fills these in from the actual load.
     */
    public static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** What the WebView gets when it requests url: the app's WebViewClient answers. */
    public static WebResourceResponse fetch(MainActivity activity, String url) {
        return engine(activity).getWebViewClient().shouldInterceptRequest(webView(activity), request(url, true));
    }

    /** The loaded page posts message to LetterNative from the app's origin, in its main frame. */
    public static boolean post(MainActivity activity, String message) {
        // Here the message reaches the listener within this call, on the calling thread, and no
        // page has to be loaded, unlike a page running in an engine.
        return SupportLibReflectionUtil.postMessage(webView(activity), "LetterNative", message, MainActivity.ORIGIN, true);
    }

    /** Runs the main looper until condition holds, while the app's worker threads go on (20 s at most). */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20_000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out");
            ShadowLooper.idleMainLooper();
        }
    }
}
