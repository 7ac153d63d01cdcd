/*
 * Checks that starting MainActivity through the shared bridge setup registers the Llama plug-in,
 * loads the bridge's app URL into the WebView, and ships public/index.html among the assets.
 */
package app.lordafen.internetfreeia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import app.lordafen.llama.BridgeTest;

import org.junit.Test;

public class MainActivityTest extends BridgeTest {

    @Test
    public void startOpensTheAppPageWithTheLlamaPlugin() throws Exception {
        assertEquals("app.lordafen.llama.LlamaPlugin", bridge.getPlugin("Llama").getInstance().getClass().getName());
        assertEquals(bridge.getAppUrl(), shadowOf(bridge.getWebView()).getLastLoadedUrl());
        assertNotNull(activity.getAssets().open("public/index.html"));
    }
}
