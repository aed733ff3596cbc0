/*
 * Stand-in part of StubServer: the location server (login, positions, buddies) and the log upload.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

final class LocationHandler implements StubServer.Handler {

    public boolean handle(HttpExchange exchange, String host, String path) throws IOException {
        return false;
    }
}
