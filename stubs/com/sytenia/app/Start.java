// The app's start under Robolectric (README: mvn -q test -Dtest=Start): launches MainActivity as
// Android would, prints the URL its WebView loaded and the page its asset handler served for it,
// has the page say "ready" as a loaded page does, and prints each script the app evaluated, up to
// the automatic update check against the stand-in host (nothing published).
package com.sytenia.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebResourceResponse;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        StandInServer.start();
        StandInServer.unpublish();
        MainActivity activity = Launcher.launch(new Intent(Intent.ACTION_MAIN)).get();
        String url = Launcher.engine(activity).getLastLoadedUrl();
        WebResourceResponse page = Launcher.fetch(activity, url);
        System.out.println("WebView loaded: " + url);
        System.out.println("Served: " + page.getStatusCode() + " " + page.getMimeType());
        System.out.println(new String(page.getData().readAllBytes(), StandardCharsets.UTF_8));
        Launcher.post(activity, "ready");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The shadow never runs the scripts, so progress is read from the last one recorded: the
        // wait ends once it no longer contains "checking".
        Launcher.until(() -> !Launcher.engine(activity).getLastEvaluatedJavascript().contains("\"checking\""));
        for (String script : Launcher.engine(activity).getEvaluatedJavascript()) System.out.println("Evaluated: " + script);
    }
}
