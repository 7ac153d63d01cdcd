package app.lordafen.llama;

/**
 * Static binding to the native {@code yiri-llama} library.
 *
 * <p>{@link #isAvailable()} is false when the library could not be loaded; the native
 * methods must only be called when it is true.
 */
public final class LlamaBridge {

    /**
     * Receives each generated piece while nativeChat runs.
     */
    public interface TokenCallback {
        void onToken(String piece);
    }

    private static final boolean available;

    static {
        boolean ok = false;
        // Catches Throwable because a missing or incompatible library surfaces as
        // UnsatisfiedLinkError, which is an Error, not an Exception.
        try {
            System.loadLibrary("yiri-llama");
            ok = true;
        } catch (Throwable missing) {
            // Native library missing or failed to load — engine unavailable.
        }
        // Assigned once, so the flag is true only if loadLibrary returned normally.
        available = ok;
    }

    private LlamaBridge() {
    }

    public static boolean isAvailable() {
        return available;
    }

    public static native boolean nativeLoad(String modelPath, int contextSize, int threads);

    public static native void nativeUnload();

    public static native boolean nativeIsLoaded();

    /** Generates a reply, invoking {@code callback} per token; returns the full text. */
    public static native String nativeChat(String promptJoined, int maxTokens, float temperature, TokenCallback callback);

    /** Stops an in-flight {@link #nativeChat}. */
    public static native void nativeStop();
}
