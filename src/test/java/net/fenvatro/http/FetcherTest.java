/*
 * A Fetcher is run against the stub server used as the HTTP proxy, with a callback that records
 * what it is given. One test follows a redirect and checks that the lines handed to handleLine,
 * joined in order, and the fetcher's own response buffer both equal the stub's file. The other
 * points the proxy at a closed port and checks that only onError is called, with code -1. Each
 * test waits on a latch counted down by onError or onFinished.
 */
package net.fenvatro.http;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import net.fenvatro.MapMainBoot;

public class FetcherTest {

    @Test
    public void followsRedirectAndReadsLines() throws Exception {
        MapMainBoot.boot(null);
        CountDownLatch done = new CountDownLatch(1);
        StringBuffer lines = new StringBuffer();
        // The redirect path must be followed to the file under tracks/networklink.kml.
        Fetcher f = new Fetcher("http://tracks.example/redirect/networklink.kml");
        f.setCallback(new FetchCallback() {
            public boolean handleStream(InputStream is) {
                return true;
            }

            public boolean handleLine(String line) {
                lines.append(line);
                return true;
            }

            public void onError(int code) {
                lines.append("error " + code);
                done.countDown();
            }

            public void onFinished(Fetcher fetcher) {
                done.countDown();
            }
        });
        // start runs the fetch asynchronously, and the latch lets the test wait for whichever
        // callback ends it.
        f.start();
        // If neither callback fires within ten seconds, the wait simply ends and the assertions
        // below fail.
        done.await(10, TimeUnit.SECONDS);
        String file = Files.readString(new File("../stubs/data/tracks/networklink.kml").toPath());
        assertEquals(file, lines.toString());
        // The response buffer must hold the same full text that reached handleLine.
        assertEquals(file, f.response.toString());
    }

    @Test
    public void failedFetchReportsErrorNotFinished() throws Exception {
        MapMainBoot.boot(null);
        CountDownLatch done = new CountDownLatch(1);
        StringBuffer events = new StringBuffer();
        // The old proxy port is kept so that finally can restore it for later tests.
        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", "1"); // nothing listens: the network is down
        try {
            Fetcher f = new Fetcher("http://tracks.example/bergen.gpx");
            f.setCallback(new FetchCallback() {
                public boolean handleStream(InputStream is) {
                    return false;
                }

                public boolean handleLine(String line) {
                    return true;
                }

                public void onError(int code) {
                    events.append("error " + code);
                    done.countDown();
                }

                public void onFinished(Fetcher fetcher) {
                    events.append("finished");
                    done.countDown();
                }
            });
            f.start();
            done.await(10, TimeUnit.SECONDS);
        } finally {
            // Restoring the port lets later fetches reach the stub server again.
            System.setProperty("http.proxyPort", port);
        }
        // The events must contain only the error, so onFinished must not have been called as well.
        assertEquals("error -1", events.toString());
    }
}
