package app.lordafen.llama;

public final class R {
    private R() {
    }
}
