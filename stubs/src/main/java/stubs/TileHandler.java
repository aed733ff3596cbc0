/*
 * Stand-in part of StubServer: the map tile servers.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

final class TileHandler implements StubServer.Handler {

    public boolean handle(HttpExchange exchange, String host, String path) throws IOException {
        return false;
    }
}
