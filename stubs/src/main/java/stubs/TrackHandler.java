/*
 * Stand-in part of StubServer: track files and the KML proxy.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

final class TrackHandler implements StubServer.Handler {

    public boolean handle(HttpExchange exchange, String host, String path) throws IOException {
        return false;
    }
}
