// Stand-in for the WebView engine's androidx.webkit glue (Chromium's support_lib_glue, which a
// device loads from its WebView package). Robolectric has no engine, so this answers the real
// androidx.webkit's boundary interfaces: the supported features (WEB_MESSAGE_LISTENER), one
// provider a WebView that keeps its message listeners with their names and origin rules, and
// postMessage, through which the caller plays the page.
package org.chromium.support_lib_glue;

import android.net.Uri;
import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;

import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;
import org.chromium.support_lib_boundary.util.Features;

public final class SupportLibReflectionUtil {
    private static final Map<WebView, Map<String, Listener>> LISTENERS = new WeakHashMap<>();

    private record Listener(String[] originRules, InvocationHandler handler) {}

    private SupportLibReflectionUtil() {}

    /** Called by androidx.webkit, by name, through the class loader WebView.getWebViewClassLoader gives. */
    public static InvocationHandler createWebViewProviderFactory() {
        return (proxy, method, args) -> switch (method.getName()) {
            // Only this feature is reported, so androidx.webkit treats every other feature as
            // unsupported, unlike a current engine.
            case "getSupportedFeatures" -> new String[] {Features.WEB_MESSAGE_LISTENER};
            case "createWebView" -> provider((WebView) args[0]);
            default -> throw new UnsupportedOperationException(method.getName());
        };
    }

    private static InvocationHandler provider(WebView view) {
        Map<String, Listener> listeners = LISTENERS.computeIfAbsent(view, key -> new HashMap<>());
        return (proxy, method, args) -> switch (method.getName()) {
            case "addWebMessageListener" -> listeners.put((String) args[0],
                    new Listener((String[]) args[1], (InvocationHandler) args[2]));
            case "removeWebMessageListener" -> listeners.remove((String) args[0]);
            default -> throw new UnsupportedOperationException(method.getName());
        };
    }

    /**
     * The page posts a text message to the listener named name from a frame of the given origin,
     * the main frame or a subframe. As in the engine, a frame whose origin no rule allows has no
     * such object, so nothing is delivered; returns whether the message was delivered.
     */
    public static boolean postMessage(WebView view, String name, String data, String origin, boolean mainFrame) {
        Listener listener = LISTENERS.getOrDefault(view, Map.of()).get(name);
        // An origin passes only if it equals a rule exactly; the engine also accepts "*" and
        // wildcard subdomain rules, which never match here.
        if (listener == null || !Arrays.asList(listener.originRules()).contains(origin)) return false;
        InvocationHandler message = (proxy, method, args) -> switch (method.getName()) {
            case "getData" -> data;
            case "getPorts" -> new InvocationHandler[0];
            default -> throw new UnsupportedOperationException(method.getName());
        };
        InvocationHandler reply = (proxy, method, args) -> {
            if (!"getOrCreatePeer".equals(method.getName())) throw new UnsupportedOperationException(method.getName());
            return ((Callable<?>) args[0]).call();
        };
        BoundaryInterfaceReflectionUtil.castToSuppLibClass(WebMessageListenerBoundaryInterface.class, listener.handler())
                .onPostMessage(view, message, Uri.parse(origin), mainFrame, reply);
        return true;
    }
}
