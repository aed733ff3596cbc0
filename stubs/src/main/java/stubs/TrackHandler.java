/*
 * Stand-in part of StubServer: the web servers that track files come from, their upload page,
 * and the KML proxy that GpsTrack puts in front of a NetworkLink.
 *
 * Host tracks.example:
 *   GET /NAME           the file NAME of the tracks folder (stubs/data/tracks), 404 when missing.
 *   GET /redirect/NAME  302 to /NAME (a relative Location, as servers often send).
 *   POST /upload        keeps the request body (GpsTrack.upload sends a stored track record) and
 *                       answers 200; GET /upload gives back the last body kept (404 before any).
 * Host 127.0.0.1:
 *   GET the KML proxy URL that GpsTrack names (a path ending in /kmlProxy.php), with ?url=URL:
 *                       fetches URL and answers with what it got. The fetch goes through this
 *                       server itself (as a proxy), so the fixed hosts of the stand-ins are reached
 *                       here too.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;

final class TrackHandler implements StubServer.Handler {

    private static volatile byte[] lastUpload;

    public boolean handle(HttpExchange exchange, String host, String path) throws IOException {
        if ("127.0.0.1".equals(host) && path.endsWith("/kmlProxy.php")) {
            proxy(exchange);
            return true;
        }
        if (!"tracks.example".equals(host)) {
            return false;
        }
        if (path.equals("/upload")) {
            if (exchange.getRequestMethod().equals("POST")) {
                lastUpload = StubServer.body(exchange);
                System.out.println("stub: track upload of " + lastUpload.length + " bytes kept");
                StubServer.reply(exchange, 200, "text/plain", "ok".getBytes("UTF-8"));
            } else if (lastUpload == null) {
                StubServer.reply(exchange, 404, "text/plain", "nothing uploaded".getBytes("UTF-8"));
            } else {
                StubServer.reply(exchange, 200, "application/octet-stream", lastUpload);
            }
            return true;
        }
        if (path.startsWith("/redirect/")) {
            exchange.getResponseHeaders().set("Location", path.substring("/redirect".length()));
            StubServer.reply(exchange, 302, "text/plain", new byte[0]);
            return true;
        }
        File file = new File(new File(StubServer.dataDir, "tracks"), path.substring(1));
        if (path.indexOf("..") >= 0 || !file.isFile()) {
            StubServer.reply(exchange, 404, "text/plain", "no such track".getBytes("UTF-8"));
        } else {
            StubServer.reply(exchange, 200, type(path), Files.readAllBytes(file.toPath()));
        }
        return true;
    }

    private static String type(String path) {
        if (path.endsWith(".png")) {
            return "image/png";
        }
        if (path.endsWith(".kml")) {
            return "application/vnd.google-earth.kml+xml";
        }
        return path.endsWith(".gpx") ? "application/gpx+xml" : "text/xml";
    }

    private static void proxy(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String url = null;
        for (String part : (query == null ? "" : query).split("&")) {
            if (part.startsWith("url=")) {
                url = URLDecoder.decode(part.substring(4), "UTF-8");
            }
        }
        if (url == null) {
            StubServer.reply(exchange, 400, "text/plain", "url missing".getBytes("UTF-8"));
            return;
        }
        Proxy self = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", exchange.getLocalAddress().getPort()));
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(self);
        int code = c.getResponseCode();
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        byte[] body = in == null ? new byte[0] : StubServer.readAll(in);
        String type = c.getContentType();
        StubServer.reply(exchange, code, type == null ? "text/xml" : type, body);
    }
}
