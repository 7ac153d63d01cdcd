/*
 * Robolectric shadow for WebView that adds each script passed to evaluateJavascript to a static
 * list, then hands it on to the normal shadow, so BridgeTest can read every bridge reply in order.
 */
package app.lordafen.llama;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Keeps every script the bridge evaluates; Robolectric's own shadow keeps only the last.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {

    /**
     * Loops over the list work on a snapshot, so a script added during a loop in answers does not
     * break it.
     */
    static final List<String> scripts = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }
}
