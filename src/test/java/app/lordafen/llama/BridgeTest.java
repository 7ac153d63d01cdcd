/*
 * Boots MainActivity under Robolectric and drives the Llama plug-in through its JavaScript bridge.
 * startApp runs before each test. After that, send posts a JSON call, answers gathers every
 * fromNative reply recorded in RecordingWebView.scripts for one callback id, and result polls
 * until one of those replies has save false. call, data, error and lastEvent build on result and
 * answers to pull out a reply's data, its error message or a listener's latest event. The recorded
 * scripts are static and shared, while the callback counter belongs to each test instance.
 */
package app.lordafen.llama;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import app.lordafen.internetfreeia.MainActivity;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts MainActivity as Android does and calls the "Llama" plug-in as native-bridge.js does: a
 * JSON message posted to "androidBridge", answers read from window.Capacitor.fromNative(...).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTest {

    protected MainActivity activity;
    protected Bridge bridge;
    protected File models;
    private int callbacks;

    @Before
    public void startApp() {
        // WebView.getCurrentWebViewPackage reports this named package and version under
        // Robolectric, so startup code that reads the WebView package finds one.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // The list is static, while callback ids restart at c1 in each new test instance, so
        // replies left over from an earlier test would otherwise match the new ids.
        RecordingWebView.scripts.clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = activity.getBridge();
        models = new File(activity.getFilesDir(), "models");
    }

    /** Posts a call and returns its callback id. */
    protected String send(String method, String options) {
        // Pre-increment makes the first id "c1", then "c2", and so on.
        String id = "c" + ++callbacks;
        MessageHandler handler = (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
        // The options text is spliced in raw and must be a JSON object; for example, a first
        // send("listModels", "{}") posts
        // {"callbackId":"c1","pluginId":"Llama","methodName":"listModels","options":{},"type":"message"}.
        handler.postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"Llama\",\"methodName\":\"" + method
                + "\",\"options\":" + options + ",\"type\":\"message\"}");
        return id;
    }

    /** What the bridge has sent back for a callback id so far; a listener's are its events. */
    protected List<JSONObject> answers(String id) throws Exception {
        // Runs work queued on the main thread first, so replies posted there are recorded before
        // the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<JSONObject> found = new ArrayList<>();
        for (String script : RecordingWebView.scripts) {
            String prefix = "window.Capacitor.fromNative(";
            if (script.startsWith(prefix)) {
                // Strips the prefix and the final ")", so "window.Capacitor.fromNative({...})"
                // leaves just the JSON object.
                JSONObject answer = new JSONObject(script.substring(prefix.length(), script.length() - 1));
                if (answer.getString("callbackId").equals(id)) {
                    found.add(answer);
                }
            }
        }
        return found;
    }

    /** Waits for the call's resolve or reject. */
    protected JSONObject result(String id) throws Exception {
        // Polls every 10 ms for up to 60 s; each pass calls answers, which idles the main looper
        // so replies from background work get dispatched.
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            for (JSONObject answer : answers(id)) {
                // Replies with save true keep the callback open, as listener events do, so the
                // first reply with save false is taken as the resolve or reject.
                if (!answer.getBoolean("save")) {
                    return answer;
                }
            }
        }
        throw new AssertionError("No answer to " + id);
    }

    protected JSONObject call(String method, String options) throws Exception {
        return result(send(method, options));
    }

    protected JSONObject data(String method, String options) throws Exception {
        return call(method, options).getJSONObject("data");
    }

    protected String error(String method, String options) throws Exception {
        return call(method, options).getJSONObject("error").getString("message");
    }

    /** The data of the last event a listener got. */
    protected JSONObject lastEvent(String listener) throws Exception {
        List<JSONObject> events = answers(listener);
        // Throws if the listener has had no event yet.
        return events.get(events.size() - 1).getJSONObject("data");
    }
}
