/*
 * Runs the Llama plug-in's engine methods against target/tiny.gguf, which is copied into the
 * models folder before each test and unloaded after it. The tests cover the engine report, loading
 * and unloading with a final ready progress event, streamed chat tokens that join into the
 * returned text, stopping a long chat partway, and the errors for chatting with no model, loading
 * a missing or invalid file, and chatting after the loaded model was deleted.
 */
package app.lordafen.llama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class EngineTest extends BridgeTest {

    private static final String LOAD = "{\"id\":\"tiny\",\"threads\":1,\"contextSize\":32768}";
    private static final String MESSAGES = "[{\"role\":\"system\",\"content\":\"Be brief.\"},{\"role\":\"user\",\"content\":\"hi\"}]";

    @Before
    public void installTinyModel() throws Exception {
        models.mkdirs();
        // The copy is named after the id, so the id "tiny" finds it in the models folder.
        Files.copy(new File("target/tiny.gguf").toPath(), new File(models, "tiny.gguf").toPath());
    }

    @After
    public void unload() throws Exception {
        // Runs after every test, whether or not that test loaded a model.
        call("unloadModel", "{}");
    }

    private boolean loaded() throws Exception {
        return data("getModelStatus", "{\"id\":\"tiny\"}").getBoolean("loaded");
    }

    @Test
    public void reportsTheEngineAndAbi() throws Exception {
        JSONObject engine = data("isAvailable", "{}");
        assertTrue(engine.getBoolean("available"));
        assertFalse(engine.getString("abi").isEmpty());
    }

    @Test
    public void loadsAndUnloadsAModel() throws Exception {
        String phases = send("addListener", "{\"eventName\":\"llamaProgress\"}");
        assertTrue(data("loadModel", LOAD).getBoolean("loaded"));
        assertEquals("ready", lastEvent(phases).getString("phase"));
        assertTrue(loaded());
        call("unloadModel", "{}");
        assertFalse(loaded());
    }

    @Test
    public void chatStreamsTokensAndStops() throws Exception {
        data("loadModel", LOAD);
        String tokens = send("addListener", "{\"eventName\":\"llamaToken\"}");
        // A 40-token cap keeps the first reply short.
        String text = data("chat", "{\"requestId\":\"q1\",\"maxTokens\":40,\"messages\":" + MESSAGES + "}").getString("text");
        StringBuilder joined = new StringBuilder();
        for (JSONObject event : answers(tokens)) {
            assertEquals("q1", event.getJSONObject("data").getString("requestId"));
            joined.append(event.getJSONObject("data").getString("token"));
        }
        assertFalse(text.isEmpty());
        // The returned text must equal the streamed tokens joined in order, so every token was
        // sent as an event.
        assertEquals(text, joined.toString());

        // Counts events so far, so only the q2 tokens count from here on.
        int before = answers(tokens).size();
        String chat = send("chat", "{\"requestId\":\"q2\",\"maxTokens\":30000,\"messages\":" + MESSAGES + "}");
        // Waits until q2 has streamed a token, so stop interrupts generation that is already
        // running.
        while (answers(tokens).size() == before) {
            Thread.sleep(5);
        }
        call("stop", "{}");
        // A stopped chat still resolves with success instead of rejecting.
        assertTrue(result(chat).getBoolean("success"));
        // Fewer than 10,000 new events shows the 30,000-token run ended early.
        assertTrue(answers(tokens).size() - before < 10_000);
    }

    @Test
    public void rejectsWhatItCannotLoadOrChat() throws Exception {
        String chat = "{\"messages\":" + MESSAGES + "}";
        assertEquals("No model is loaded on this device.", error("chat", chat));
        assertEquals("Model not downloaded yet.", error("loadModel", "{\"id\":\"none\"}"));
        Files.write(new File(models, "bad.gguf").toPath(), "not a model".getBytes());
        // A file with the .gguf name but text content passes the existence check and fails in the
        // loader.
        assertEquals("llama.cpp could not load this model.", error("loadModel", "{\"id\":\"bad\"}"));

        data("loadModel", LOAD);
        // Deleting the loaded model also unloads it, so chat reports no model again.
        call("deleteModel", "{\"id\":\"tiny\"}");
        assertEquals("No model is loaded on this device.", error("chat", chat));
    }
}
