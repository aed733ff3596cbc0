/*
 * Submits the application log over HTTP three times. The first goes to the stub server, which
 * saves it to a file the test reads. The second goes to the stopped server and must end on a
 * failure screen. The third goes to a server held open, where a second submit meets a Busy screen.
 */
package com.dalvivik.buddylocator2;

import static com.dalvivik.buddylocator2.MidletDriver.*;
import static org.junit.Assert.assertTrue;

import com.dalvivik.log.Logger;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;


/** Tools > Application log > Submit online, to the log upload of the location server stand-in. */
public class SubmitLogTaskTest {

    @Test
    public void submitOnlineKeepsTheLogOrTellsOfFailure() throws Exception {
        File dir = Files.createTempDirectory("logs").toFile();
        // The stub server writes the logs it receives into this directory as submitted-logs.txt.
        System.setProperty("stubs.location.logdir", dir.getPath());
        HttpServer server = stubServer();
        List menu = boot();
        select(menu, "Tools");
        select(waitFor("Tools"), "Application log");
        Form log = waitFor("Log");
        String[] history = new Logger("test", 0).getHistory();
        command(log, "Submit online");
        waitFor("Log submit sucessful");
        String kept = new String(Files.readAllBytes(new File(dir, "submitted-logs.txt").toPath()),
                StandardCharsets.UTF_8);
        // The newest history line must appear in the saved file, ended by a newline.
        assertTrue(kept, kept.contains(history[history.length - 1] + "\n"));

        // The proxy still names the stopped server's port, so the connection fails.
        server.stop(0);
        command(log, "Submit online");
        waitFor("Log submit failed");
        command(current(), "OK");

        // One more while a submit hangs: "Busy", then the result; OK ends on the log.
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch answer = new CountDownLatch(1);
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/", x -> {
            asked.countDown();
            try {
                answer.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            // A length of -1 sends the 200 with no body.
            x.sendResponseHeaders(200, -1);
            x.close();
        });
        slow.start();
        proxy(slow.getAddress().getPort());
        command(waitFor("Log"), "Submit online");
        // Waits until the first request reaches the server, so the next submit overlaps it.
        asked.await();
        command(log, "Submit online");
        waitFor("Busy");
        answer.countDown();
        command(waitFor("Log submit sucessful"), "OK");
        waitFor("Log");
        slow.stop(0);
    }
}
