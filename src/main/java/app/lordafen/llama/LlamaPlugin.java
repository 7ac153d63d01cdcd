/*
 * Exposes a JavaScript-callable plugin that manages GGUF model files in a private models directory
 * and drives the native engine through LlamaBridge. Downloads, loads, deletes and chats are queued
 * on one single-thread executor, so they run one after another in the order they were submitted.
 * The loadedId field records which id the native side holds, and the cancelDownload flag lets a
 * call from another thread stop the running download loop. Progress reaches the web layer through
 * llamaProgress, llamaDownload and llamaToken listener events.
 */
package app.lordafen.llama;

import android.os.Build;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Capacitor bridge for on-device GGUF inference through llama.cpp.
 *
 * <p>Models live in the app's private files dir under {@code models/<id>.gguf} and are
 * downloaded on request (resumable, optionally sha256-verified).
 */
@CapacitorPlugin(name = "Llama")
public class LlamaPlugin extends Plugin {

    /**
     * With only one worker thread, a long download or generation delays any load, delete or chat
     * queued behind it.
     */
    private final ExecutorService exec = Executors.newSingleThreadExecutor();
    /**
     * Set by cancelDownload on the calling thread and polled by the download loop on the worker
     * thread.
     */
    private final AtomicBoolean cancelDownload = new AtomicBoolean(false);
    /**
     * Volatile because the worker thread writes it and getModelStatus reads it on the plugin-call
     * thread; null means this plugin holds no loaded model.
     */
    private volatile String loadedId = null;

    /**
     * Creates the directory on demand, so every path built from it points into an existing folder
     * even on first run.
     */
    private File modelsDir() {
        File dir = new File(getContext().getFilesDir(), "models");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    private File modelFile(String id) {
        return new File(modelsDir(), id + ".gguf");
    }

    private File partFile(String id) {
        return new File(modelsDir(), id + ".gguf.part");
    }

    /**
     * Rejects ids that resolve outside the models directory: for example, "../x" canonicalizes to
     * files/x.gguf, which lacks the base prefix. The trailing separator also stops a sibling such
     * as "models2" from passing the prefix test.
     */
    private boolean isWithinModelsDir(String id) {
        try {
            String base = modelsDir().getCanonicalPath() + File.separator;
            return modelFile(id).getCanonicalPath().startsWith(base)
                    && partFile(id).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside, so every caller rejects the call.
            return false;
        }
    }

    /**
     * Every phase event has the same fields; message is added only when one is given.
     */
    private void emitPhase(String id, String phase, long received, long total, String message) {
        JSObject data = new JSObject();
        data.put("id", id);
        data.put("phase", phase);
        data.put("received", received);
        data.put("total", total);
        if (message != null) {
            data.put("message", message);
        }
        notifyListeners("llamaProgress", data);
    }

    @PluginMethod
    public void isAvailable(PluginCall call) {
        JSObject result = new JSObject();
        result.put("available", LlamaBridge.isAvailable());
        // The first supported ABI is the device's preferred one; an empty array yields an empty
        // string.
        result.put("abi", Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "");
        call.resolve(result);
    }

    @PluginMethod
    public void listModels(PluginCall call) {
        List<JSObject> models = new ArrayList<>();
        // Part files end in ".part", so this suffix filter lists only finished models.
        File[] files = modelsDir().listFiles((dir, name) -> name.endsWith(".gguf"));
        if (files != null) {
            for (File f : files) {
                JSObject entry = new JSObject();
                entry.put("id", f.getName().replace(".gguf", ""));
                entry.put("path", f.getAbsolutePath());
                entry.put("bytes", f.length());
                models.add(entry);
            }
        }
        JSObject result = new JSObject();
        result.put("models", JSArray.from(models.toArray()));
        call.resolve(result);
    }

    @PluginMethod
    public void getModelStatus(PluginCall call) {
        String id = call.getString("id", "");
        if (!isWithinModelsDir(id)) {
            call.reject("Invalid model id.");
            return;
        }
        File model = modelFile(id);
        File part = partFile(id);
        JSObject status = new JSObject();
        status.put("id", id);
        // A zero-length file counts as incomplete, matching downloadModel, which skips the
        // download only for a non-empty file.
        status.put("complete", model.exists() && model.length() > 0);
        status.put("bytes", model.exists() ? model.length() : 0L);
        status.put("partialBytes", part.exists() ? part.length() : 0L);
        // Short-circuiting checks isAvailable before nativeIsLoaded, so the native method is never
        // called when the library failed to load.
        status.put("loaded", id.equals(loadedId) && LlamaBridge.isAvailable() && LlamaBridge.nativeIsLoaded());
        call.resolve(status);
    }

    @PluginMethod
    public void clearPartial(PluginCall call) {
        String id = call.getString("id", "");
        if (!isWithinModelsDir(id)) {
            call.reject("Invalid model id.");
            return;
        }
        File part = partFile(id);
        if (part.exists()) {
            part.delete();
        }
        call.resolve();
    }

    @PluginMethod
    public void deleteModel(PluginCall call) {
        String id = call.getString("id", "");
        if (!isWithinModelsDir(id)) {
            call.reject("Invalid model id.");
            return;
        }
        // Queued like a load, so it sees the model that a load queued earlier leaves loaded.
        exec.execute(() -> {
            // Unloads only when the deleted id is the loaded one, so a different loaded model
            // stays in memory.
            if (id.equals(loadedId)) {
                LlamaBridge.nativeUnload();
                loadedId = null;
            }
            File model = modelFile(id);
            if (model.exists()) {
                model.delete();
            }
            File part = partFile(id);
            if (part.exists()) {
                part.delete();
            }
            call.resolve();
        });
    }

    @PluginMethod
    public void cancelDownload(PluginCall call) {
        // Only raises the flag; the running download sees it after its next read.
        cancelDownload.set(true);
        call.resolve();
    }

    /**
     * Resumable, optionally sha256-verified download with byte-progress events.
     * Streams to {@code <id>.gguf.part} and renames on success.
     */
    @PluginMethod
    public void downloadModel(PluginCall call) {
        String id = call.getString("id", "");
        String urlStr = call.getString("url", "");
        String sha256 = call.getString("sha256");
        // The checksum is optional; null or empty skips verification.
        if (id.isEmpty() || urlStr.isEmpty()) {
            call.reject("A model id and download URL are required.");
            return;
        }
        if (!isWithinModelsDir(id)) {
            call.reject("Invalid model id.");
            return;
        }
        exec.execute(() -> {
            // Reset when this download starts, so a cancel aimed at an earlier download does not
            // stop this one, and a call queued after a cancel does not undo it.
            cancelDownload.set(false);
            File dest = modelFile(id);
            // A non-empty finished file returns at once without opening a connection.
            if (dest.exists() && dest.length() > 0) {
                emitPhase(id, "ready", dest.length(), dest.length(), null);
                call.resolve(describe(id, dest));
                return;
            }
            File part = partFile(id);
            // The resume offset is the number of bytes already in the part file.
            long received = part.exists() ? part.length() : 0L;
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(urlStr).openConnection();
                // A stalled connect or read throws into the catch block, which keeps the part file
                // so a later call can resume.
                conn.setConnectTimeout(30_000);
                conn.setReadTimeout(60_000);
                if (received > 0) {
                    // Asks for the rest of the file, e.g. a 5,000,000-byte part sends
                    // "bytes=5000000-".
                    conn.setRequestProperty("Range", "bytes=" + received + "-");
                }
                conn.connect();
                int code = conn.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                    // A 416 means the part already reaches the file's end; it is dropped so the next
                    // attempt starts over.
                    if (code == 416) {
                        part.delete();
                    }
                    throw new IllegalStateException("Download failed with HTTP " + code);
                }
                if (code != HttpURLConnection.HTTP_PARTIAL) {
                    received = 0L; // server ignored Range — restart from scratch
                }
                long contentLength = conn.getContentLengthLong();
                // For a 206 reply, Content-Length covers only the remaining bytes, so resuming at
                // 5,000,000 with 95,000,000 left gives a total of 100,000,000; an unknown length
                // gives 0.
                long total = contentLength > 0 ? received + contentLength : 0L;
                try (RandomAccessFile raf = new RandomAccessFile(part, "rw");
                     InputStream in = conn.getInputStream()) {
                    // When the server restarted the transfer, received is 0 and the file is
                    // written again from the start.
                    raf.seek(received);
                    byte[] buf = new byte[65536];
                    int n;
                    long lastEmit = 0L;
                    while ((n = in.read(buf)) > 0) {
                        // Checked before each write; the bytes already written stay in the part
                        // file, so the next download of this id resumes from them.
                        if (cancelDownload.get()) {
                            emitPhase(id, "cancelled", received, total, "Download paused.");
                            call.reject("Download cancelled.");
                            return;
                        }
                        raf.write(buf, 0, n);
                        received += n;
                        // Throttles events: with full 65,536-byte reads, the 16th read (1,048,576
                        // bytes) first passes 1,000,000. Because lastEmit starts at 0, a resumed
                        // download emits on its first chunk.
                        if (received - lastEmit > 1_000_000L) {
                            JSObject progress = new JSObject();
                            progress.put("id", id);
                            progress.put("received", received);
                            progress.put("total", total);
                            progress.put("done", false);
                            // Each throttled step sends both a llamaDownload event with done false
                            // and a downloading phase event.
                            notifyListeners("llamaDownload", progress);
                            emitPhase(id, "downloading", received, total, null);
                            lastEmit = received;
                        }
                    }
                }
                if (sha256 != null && !sha256.isEmpty()) {
                    emitPhase(id, "verifying", received, total, "Checking the file integrity…");
                    // Hashes the whole part file, including bytes kept from earlier attempts; the
                    // comparison ignores case because sha256Of returns lower-case hex.
                    String actual = sha256Of(part);
                    if (!actual.equalsIgnoreCase(sha256)) {
                        part.delete();
                        throw new IllegalStateException("Checksum mismatch — the download was corrupted.");
                    }
                }
                // The destination can only exist here as an empty file, since a non-empty one
                // returned early; it is removed so the renamed part file takes its place.
                if (dest.exists()) {
                    dest.delete();
                }
                // On failure the part file keeps its name and contents.
                if (!part.renameTo(dest)) {
                    throw new IllegalStateException("Could not finalize the downloaded model file.");
                }
                JSObject done = new JSObject();
                done.put("id", id);
                done.put("received", dest.length());
                done.put("total", dest.length());
                done.put("done", true);
                notifyListeners("llamaDownload", done);
                emitPhase(id, "ready", dest.length(), dest.length(), null);
                call.resolve(describe(id, dest));
            } catch (Exception e) {
                // Error events carry zero counts. The partial file is kept except after a checksum
                // mismatch or an HTTP 416.
                emitPhase(id, "error", 0L, 0L, e.getMessage());
                // Falls back to a fixed message when the exception carries none.
                call.reject(e.getMessage() != null ? e.getMessage() : "Download failed.");
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        });
    }

    private JSObject describe(String id, File dest) {
        JSObject result = new JSObject();
        result.put("id", id);
        result.put("path", dest.getAbsolutePath());
        result.put("bytes", dest.length());
        return result;
    }

    /**
     * Streams the file in 64 KiB chunks, so a multi-gigabyte model is never held in memory; the
     * result is 64 lower-case hex characters.
     */
    private String sha256Of(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) {
                digest.update(buf, 0, n);
            }
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            // Zero-padding keeps two characters per byte, e.g. 0x0a becomes "0a".
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    @PluginMethod
    public void loadModel(PluginCall call) {
        String id = call.getString("id", "");
        int contextSize = call.getInt("contextSize", 2048);
        // Defaults to half the cores but at least 2, e.g. 8 cores give 4 threads and 2 cores give
        // 2.
        int threads = call.getInt("threads", Math.max(2, Runtime.getRuntime().availableProcessors() / 2));
        if (!isWithinModelsDir(id)) {
            call.reject("Invalid model id.");
            return;
        }
        exec.execute(() -> {
            // Checked on the worker, so this rejection takes its place in order with other queued
            // tasks.
            if (!LlamaBridge.isAvailable()) {
                call.reject("This build has no embedded llama.cpp engine.");
                return;
            }
            File model = modelFile(id);
            // Only the finished file is checked; a part file alone counts as not downloaded.
            if (!model.exists()) {
                call.reject("Model not downloaded yet.");
                return;
            }
            emitPhase(id, "initializing", model.length(), model.length(), "Loading the model into memory…");
            // On failure loadedId keeps its previous value.
            if (!LlamaBridge.nativeLoad(model.getAbsolutePath(), contextSize, threads)) {
                emitPhase(id, "error", 0L, 0L, "llama.cpp could not load this model");
                call.reject("llama.cpp could not load this model.");
                return;
            }
            // Set only after the native load succeeds, so getModelStatus never reports a model
            // that failed to load.
            loadedId = id;
            emitPhase(id, "ready", model.length(), model.length(), null);
            JSObject result = new JSObject();
            result.put("loaded", true);
            call.resolve(result);
        });
    }

    @PluginMethod
    public void unloadModel(PluginCall call) {
        // Runs immediately on the calling thread rather than through the executor.
        LlamaBridge.nativeUnload();
        loadedId = null;
        call.resolve();
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // Runs on the calling thread, not the executor, so it can reach a nativeChat that is
        // occupying the single worker.
        LlamaBridge.nativeStop();
        call.resolve();
    }

    @PluginMethod
    public void chat(PluginCall call) {
        // The requestId tags each token event so the web layer can match tokens to the chat call
        // that asked for them.
        final String requestId = call.getString("requestId", "r0");
        final JSArray messages = call.getArray("messages");
        final int maxTokens = call.getInt("maxTokens", 320);
        final float temperature = call.getFloat("temperature", 0.7f);
        exec.execute(() -> {
            // isAvailable is tested first so the native method is never called without the
            // library.
            if (!LlamaBridge.isAvailable() || !LlamaBridge.nativeIsLoaded()) {
                call.reject("No model is loaded on this device.");
                return;
            }
            try {
                String prompt = buildPrompt(messages);
                // The native code calls this once per generated piece, and each piece is forwarded
                // at once as a llamaToken event.
                String text = LlamaBridge.nativeChat(prompt, maxTokens, temperature, piece -> {
                    JSObject event = new JSObject();
                    event.put("requestId", requestId);
                    event.put("token", piece);
                    notifyListeners("llamaToken", event);
                });
                JSObject result = new JSObject();
                // A null reply from native code resolves as an empty string.
                result.put("text", text == null ? "" : text);
                call.resolve(result);
            } catch (Exception e) {
                call.reject(e.getMessage() != null ? e.getMessage() : "Generation failed.");
            }
        });
    }

    // Formats the messages as a ChatML prompt ending with an open assistant turn.
    private String buildPrompt(JSArray messages) throws Exception {
        StringBuilder sb = new StringBuilder();
        if (messages != null) {
            for (Object item : messages.toList()) {
                // Each item is re-parsed from its string form; a missing role becomes "user" and
                // missing content becomes empty. For example, [{"role":"user","content":"Hi"}]
                // yields "<|im_start|>user\nHi<|im_end|>\n<|im_start|>assistant\n", and null
                // messages yield only the assistant header.
                JSONObject m = new JSONObject(item.toString());
                String role = m.optString("role", "user");
                String content = m.optString("content", "");
                sb.append("<|im_start|>").append(role).append("\n").append(content).append("<|im_end|>\n");
            }
        }
        sb.append("<|im_start|>assistant\n");
        return sb.toString();
    }
}
