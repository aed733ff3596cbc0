/*
 * Stand-in: one small HTTP server for the servers outside the project (the location server and
 * its log upload, map tiles, track files and the KML proxy, the device survey server). The code's
 * fixed hosts reach it through the JVM proxy settings (http.proxyHost/http.proxyPort), so each
 * request arrives in absolute form; the handlers answer by host and path.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

public final class StubServer {

    /** One part of the server: answers the requests that are its own, returns false for others. */
    public interface Handler {
        boolean handle(HttpExchange exchange, String host, String path) throws IOException;
    }

    /** Folder of the stand-ins' data files (stubs/data). */
    public static File dataDir = new File("stubs/data");

    private static final Handler[] HANDLERS = {
        new LocationHandler(), new TileHandler(), new TrackHandler(), new SurveyHandler()
    };

    /** Starts the server on the port (0 for any free one) with the data files of the folder. */
    public static HttpServer start(int port, File data) throws IOException {
        dataDir = data;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", StubServer::dispatch);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return server;
    }

    private static void dispatch(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestURI().getHost();
            if (host == null) {
                host = exchange.getRequestHeaders().getFirst("Host");
                if (host != null && host.indexOf(':') > 0) {
                    host = host.substring(0, host.indexOf(':'));
                }
            }
            String path = exchange.getRequestURI().getPath();
            System.out.println("stub: " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
            for (Handler handler : HANDLERS) {
                if (handler.handle(exchange, host, path)) {
                    return;
                }
            }
            reply(exchange, 404, "text/plain", "not found".getBytes("UTF-8"));
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            reply(exchange, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
        } finally {
            exchange.close();
        }
    }

    /** Sends a whole answer. */
    public static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    /** Reads a request body whole. */
    public static byte[] body(HttpExchange exchange) throws IOException {
        return readAll(exchange.getRequestBody());
    }

    /** Reads a stream whole. */
    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** java stubs.StubServer PORT [DATA_DIR]: runs until killed. */
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        start(port, new File(args.length > 1 ? args[1] : "stubs/data"));
        System.out.println("stub server on 127.0.0.1:" + port);
        Thread.currentThread().join();
    }
}
