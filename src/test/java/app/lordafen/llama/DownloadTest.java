/*
 * Exercises downloadModel against a local ModelServer that serves 3,000,000 seeded random bytes as
 * m.gguf and waits 30 ms after each 64 KB chunk, so a download is slow enough to interrupt. The
 * tests cover a checksum-verified download with the files and events it leaves, cancelling and
 * then restarting to check that the second request resumes from a byte offset, and the rejections
 * for a wrong checksum, a 404 and a missing URL. The server starts before each test and stops
 * after it.
 */
package app.lordafen.llama;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Random;

import stubs.ModelServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DownloadTest extends BridgeTest {

    /**
     * 3,000,000 bytes make 46 chunks of 65,536 bytes, about 1.4 s at 30 ms each.
     */
    private final byte[] bytes = new byte[3_000_000];
    private ModelServer host;
    private String url;

    @Before
    public void startHost() throws Exception {
        File folder = Files.createTempDirectory("host").toFile();
        // A fixed seed gives the same content on every run.
        new Random(1).nextBytes(bytes);
        Files.write(new File(folder, "m.gguf").toPath(), bytes);
        // Port 0 lets the system pick a free port, which is read back on the next line.
        host = new ModelServer(folder, 0, 30);
        url = "http://127.0.0.1:" + host.server.getAddress().getPort() + "/m.gguf";
    }

    @After
    public void stopHost() {
        host.server.stop(0);
    }

    @Test
    public void downloadsAVerifiedModel() throws Exception {
        // %064x keeps leading zeros, so the digest always prints as 64 hex digits; signum 1 treats
        // the digest bytes as a positive number.
        String sha256 = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(bytes)));
        // Listeners are registered before the download, so its events are recorded under these
        // callback ids.
        String downloads = send("addListener", "{\"eventName\":\"llamaDownload\"}");
        String phases = send("addListener", "{\"eventName\":\"llamaProgress\"}");

        JSONObject model = data("downloadModel", "{\"id\":\"m\",\"url\":\"" + url + "\",\"sha256\":\"" + sha256 + "\"}");
        File file = new File(models, "m.gguf");
        assertEquals(file.getAbsolutePath(), model.getString("path"));
        assertEquals(bytes.length, model.getLong("bytes"));
        assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
        assertFalse(new File(models, "m.gguf.part").exists());
        assertTrue(lastEvent(downloads).getBoolean("done"));
        assertEquals("ready", lastEvent(phases).getString("phase"));
        assertEquals("m", data("listModels", "{}").getJSONArray("models").getJSONObject(0).getString("id"));
    }

    @Test
    public void pausedDownloadResumesWhereItStopped() throws Exception {
        String options = "{\"id\":\"m\",\"url\":\"" + url + "\"}";
        String downloads = send("addListener", "{\"eventName\":\"llamaDownload\"}");
        String first = send("downloadModel", options);
        // Waits for the first progress event, so some bytes are on disk before the cancel.
        while (answers(downloads).isEmpty()) {
            Thread.sleep(5);
        }
        send("cancelDownload", "{}");
        String second = send("downloadModel", options);
        assertEquals("Download cancelled.", result(first).getJSONObject("error").getString("message"));
        assertTrue(result(second).getBoolean("success"));
        // Entry 0 is "null" for the first, plain GET; entry 1 is the resumed request's header,
        // e.g. "bytes=1310720-" gives 1310720. A second request without a Range header would fail
        // to parse here.
        long kept = Long.parseLong(host.ranges.get(1).replaceAll("\\D", ""));
        assertTrue(kept > 0 && kept < bytes.length);
        assertArrayEquals(bytes, Files.readAllBytes(new File(models, "m.gguf").toPath()));
    }

    @Test
    public void rejectsBadDownloads() throws Exception {
        // A rejected checksum must also remove the partial file.
        assertEquals("Checksum mismatch — the download was corrupted.",
                error("downloadModel", "{\"id\":\"m\",\"url\":\"" + url + "\",\"sha256\":\"" + "0".repeat(64) + "\"}"));
        assertFalse(new File(models, "m.gguf.part").exists());
        // Appending "x" asks for m.ggufx, which the folder lacks, so the server answers 404.
        assertEquals("Download failed with HTTP 404", error("downloadModel", "{\"id\":\"n\",\"url\":\"" + url + "x\"}"));
        assertEquals("A model id and download URL are required.", error("downloadModel", "{\"id\":\"m\"}"));
    }
}
