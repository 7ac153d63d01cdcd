/*
 * Checks how the plug-in tracks files in the models folder, using small zero-filled files. The
 * tests cover listing only finished .gguf files, the status for complete and partial downloads,
 * deleting part files and models, and rejecting an id that climbs out of the folder.
 */
package app.lordafen.llama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ModelFilesTest extends BridgeTest {

    /**
     * Creates the folder if needed and returns the file, so tests can check later whether it
     * exists.
     */
    private File file(String name, int bytes) throws Exception {
        models.mkdirs();
        return Files.write(new File(models, name).toPath(), new byte[bytes]).toFile();
    }

    @Test
    public void listsFinishedModelsAndReportsEachStatus() throws Exception {
        File done = file("a.gguf", 5);
        // Only a .part file exists for b, so b must be left out of the list.
        file("b.gguf.part", 3);

        JSONArray list = data("listModels", "{}").getJSONArray("models");
        assertEquals(1, list.length());
        assertEquals("a", list.getJSONObject(0).getString("id"));
        assertEquals(done.getAbsolutePath(), list.getJSONObject(0).getString("path"));
        assertEquals(5, list.getJSONObject(0).getLong("bytes"));

        JSONObject a = data("getModelStatus", "{\"id\":\"a\"}");
        assertTrue(a.getBoolean("complete"));
        assertEquals(5, a.getLong("bytes"));
        assertFalse(a.getBoolean("loaded"));
        JSONObject b = data("getModelStatus", "{\"id\":\"b\"}");
        assertFalse(b.getBoolean("complete"));
        // For an unfinished id, the size is reported from the .part file.
        assertEquals(3, b.getLong("partialBytes"));
    }

    @Test
    public void deletesModelsAndPartFiles() throws Exception {
        File model = file("a.gguf", 5);
        File modelPart = file("a.gguf.part", 2);
        File part = file("b.gguf.part", 3);

        // Removes only b's .part file and leaves a.gguf untouched.
        assertTrue(call("clearPartial", "{\"id\":\"b\"}").getBoolean("success"));
        assertFalse(part.exists());
        assertTrue(model.exists());
        // Deleting a removes both a.gguf and its a.gguf.part.
        assertTrue(call("deleteModel", "{\"id\":\"a\"}").getBoolean("success"));
        assertFalse(model.exists() || modelPart.exists());
    }

    @Test
    public void rejectsAnIdOutsideModels() throws Exception {
        // Placed in the files folder one level above models, where the id "../x" would resolve.
        File outside = Files.write(new File(activity.getFilesDir(), "x.gguf").toPath(), new byte[1]).toFile();
        for (String method : new String[] {"getModelStatus", "clearPartial", "deleteModel", "loadModel", "downloadModel"}) {
            // The url is included so downloadModel cannot fail for a missing URL first; the method
            // name is the assertion message, which names the one that failed.
            assertEquals(method, "Invalid model id.", error(method, "{\"id\":\"../x\",\"url\":\"http://127.0.0.1:1/x\"}"));
        }
        assertTrue(outside.exists());
    }
}
