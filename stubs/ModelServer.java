package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the model host: serves the files of one folder over HTTP on loopback. A plain GET
 * answers 200 with the whole file, {@code Range: bytes=N-} answers 206 with the tail, a missing file
 * 404. Each 64 KB chunk waits {@code chunkDelayMillis}, as a slow network would.
 *
 * <p>By hand: {@code java stubs/ModelServer.java <folder> <port>}, then fetch
 * {@code http://127.0.0.1:<port>/<file>}.
 */
public class ModelServer {

    public final HttpServer server;
    /** The Range header of each request, or "null" where it had none. */
    public final List<String> ranges = new CopyOnWriteArrayList<>();

    public ModelServer(File folder, int port, long chunkDelayMillis) throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            ranges.add(String.valueOf(range));
            File file = new File(folder, exchange.getRequestURI().getPath().substring(1));
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            long start = range != null && range.matches("bytes=\\d+-") ? Long.parseLong(range.replaceAll("\\D", "")) : 0L;
            if (start > 0) {
                exchange.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + (file.length() - 1) + "/" + file.length());
            }
            exchange.sendResponseHeaders(start > 0 ? 206 : 200, file.length() - start);
            try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
                in.seek(start);
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    out.flush();
                    Thread.sleep(chunkDelayMillis);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
    }

    public static void main(String[] args) throws Exception {
        new ModelServer(new File(args[0]), Integer.parseInt(args[1]), 0);
    }
}
