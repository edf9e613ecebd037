// Stand-in for the WebView engine, with SupportLibReflectionUtil: a Robolectric shadow of WebView
// (registered for every run in robolectric.properties) that gives androidx.webkit the class loader
// an engine would, and records every script evaluated, in order. It runs no page and no script.
// ShadowFileChooserParams answers parseResult, which the framework hands to the engine.
package org.chromium.support_lib_glue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowEngineWebView extends ShadowWebView {
    private final List<String> scripts = new ArrayList<>();

    @Implementation
    protected static ClassLoader getWebViewClassLoader() {
        // This gives the test's own class loader, where androidx.webkit finds
        // SupportLibReflectionUtil; on a device it is the installed WebView package's loader.
        return ShadowEngineWebView.class.getClassLoader();
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }

    public List<String> getEvaluatedJavascript() {
        return scripts;
    }

    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ShadowFileChooserParams {
        /** The picked file's Uri when the picker answered OK with one, else null. */
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            return resultCode == Activity.RESULT_OK && data != null && data.getData() != null
                    ? new Uri[] {data.getData()} : null;
        }
    }
}
