/*
 * Stand-in part of StubServer: the device survey server.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

final class SurveyHandler implements StubServer.Handler {

    public boolean handle(HttpExchange exchange, String host, String path) throws IOException {
        return false;
    }
}
