/*
 * Three location trackers are exercised here, and each reports to one shared listener that records
 * fixes, status codes and the wall-clock arrival time of each fix. The simulation test runs the
 * simulated route on its own thread and checks where the route starts and how far one step moves.
 * The JSR-179 test replays fixes from a temporary file, checking when speed and course are derived
 * from successive positions and when they are passed through. The Bluetooth test plays the GPS
 * from a local server socket, splitting NMEA lines across writes and then closing the stream.
 */
package com.dalvivik.buddylocator2.location.tracker;

import static com.dalvivik.buddylocator2.MidletDriver.until;
import static org.junit.Assert.*;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.location.*;

import org.junit.Test;

import com.dalvivik.buddylocator2.location.nmea.ChartStateTest;
import com.dalvivik.buddylocator2.location2.LocationEvent;
import com.dalvivik.buddylocator2.location2.LocationService;

/** The trackers' rules: simulation steps, JSR-179 derived values, Bluetooth line splitting. */
public class TrackerRulesTest {

    /**
     * The trackers call back on their own threads while the test thread reads, so copy-on-write
     * lists keep every read consistent without locking.
     */
    private final List<LocationEvent> fixes = new CopyOnWriteArrayList<>();
    private final List<Integer> states = new CopyOnWriteArrayList<>();
    /**
     * The arrival times pair up with fixes by index, so a reported speed multiplied by the gap
     * between two arrivals gives the distance covered.
     */
    private final List<Long> times = new CopyOnWriteArrayList<>();
    /**
     * This is a one-element array because the trackers' setListeners takes an array of listeners.
     */
    private final LocationService[] listeners = {new LocationService() {
        public void onPosition(LocationEvent location) {
            times.add(System.currentTimeMillis());
            fixes.add(location);
        }

        public void onStatus(int code) {
            states.add(code);
        }
    }};

    @Test
    public void simulationStartsOnTheFirstWaypointAndStepsASixtiethOfTheLeg() throws Exception {
        LocationApiTracker simulation = new LocationApiTracker();
        simulation.setListeners(listeners);
        new Thread(simulation).start();
        until(() -> fixes.size() >= 2, "two fixes");
        // The tracker is stopped before the assertions, and only the first two fixes are read, so
        // any later fixes do not matter.
        simulation.stopLocating();

        // Bergen lies near 60°N and London near 51°N, so a first latitude above 55 identifies the
        // route.
        boolean bergen = fixes.get(0).getLatitude() > 55; // the route is chosen at random
        double[] leg = bergen ? new double[] {60.395434, 5.325880, 60.394332, 5.325021}
                : new double[] {51.513283, -0.158787, 51.511894, -0.175524};
        assertEquals(leg[0], fixes.get(0).getLatitude(), 1e-9);
        assertEquals(leg[1], fixes.get(0).getLongitude(), 1e-9);
        // The second fix is the first waypoint plus one sixtieth of the leg. For Bergen that is
        // 60.395434 + (60.394332 − 60.395434) / 60 ≈ 60.3954156.
        assertEquals(leg[0] + (leg[2] - leg[0]) / 60, fixes.get(1).getLatitude(), 1e-9);
        assertEquals(leg[1] + (leg[3] - leg[1]) / 60, fixes.get(1).getLongitude(), 1e-9);
        // The course must match exactly, with zero tolerance: 130 on the Bergen leg and 315 on the
        // London leg.
        assertEquals(bergen ? 130 : 315, fixes.get(1).getCourse(), 0);
        // The status list must hold exactly these two codes in this order, so stopping must not
        // have added one by the time of the check.
        assertEquals(Arrays.asList(10, 11), states);
    }

    @Test
    public void jsr179DerivesSpeedAndCourseOnlyWhenTheProviderGivesNaN() throws Exception {
        File file = File.createTempFile("fixes", ".txt");
        // The first two lines give only latitude and longitude. The third also supplies a speed of
        // 3.5 and a course of 90, which must pass through unchanged.
        Files.write(file.toPath(), "60.0,5.0\n60.001,5.0\n60.001,5.002,3.5,90\n".getBytes());
        System.setProperty("stubs.location.fixes", file.getPath());
        Jsr179LocationThread tracker = new Jsr179LocationThread();
        tracker.setListeners(listeners);
        LocationProvider provider = LocationProvider.getInstance(null);
        // Registering the listener directly with a 1-second interval gets the three fixes faster
        // than the interval the tracker itself asks for.
        provider.setLocationListener(tracker, 1, -1, -1); // run() asks for 5 s
        until(() -> fixes.size() >= 3, "three fixes");
        // Setting a null listener detaches the tracker, so no further provider fixes disturb the
        // hand-fed fixes below.
        provider.setLocationListener(null, -1, -1, -1);

        // The first fix has no earlier position to derive from, so speed and course stay NaN.
        assertTrue(Float.isNaN(fixes.get(0).getSpeed()) && Float.isNaN(fixes.get(0).getCourse()));
        // A step of 0.001° of latitude is about 111.2 m. That distance must be reproduced within
        // half a metre.
        assertEquals(111.2, fixes.get(1).getSpeed() * (times.get(1) - times.get(0)) / 1000, 0.5); // 111.2 m north
        // Only the latitude grows, so the derived course is due north, 0°.
        assertEquals(0, fixes.get(1).getCourse(), 0.01);
        assertEquals(3.5f, fixes.get(2).getSpeed(), 0);
        assertEquals(90f, fixes.get(2).getCourse(), 0);

        tracker.locationUpdated(provider, fix(60.0, 5.0)); // fixes less than a second apart
        Thread.sleep(400);
        tracker.locationUpdated(provider, fix(60.001, 5.0));
        int last = fixes.size() - 1;
        // The two hand-fed fixes arrive 400 ms apart, and the derivation must still give about
        // 111.2 m. The tolerance is wider here because the sleep sets the gap.
        assertEquals(111.2, fixes.get(last).getSpeed() * (times.get(last) - times.get(last - 1)) / 1000, 1);
    }

    /**
     * The returned Location reports itself valid and carries only coordinates, with altitude and
     * both accuracies set to 0.
     */
    private static Location fix(double latitude, double longitude) {
        return new Location() {
            public boolean isValid() {
                return true;
            }

            public QualifiedCoordinates getQualifiedCoordinates() {
                return new QualifiedCoordinates(latitude, longitude, 0, 0, 0);
            }
        };
    }

    @Test
    public void bluetoothSplitsLinesAcrossReadsAndFailsAtEndOfStreamWithoutReconnect() throws Exception {
        BluetoothLocationThread tracker = new BluetoothLocationThread();
        // Port 0 lets the system pick a free port, which the tracker's socket URL then names.
        try (ServerSocket server = new ServerSocket(0)) {
            tracker.setListeners(listeners);
            tracker.command("socket://127.0.0.1:" + server.getLocalPort());
            // The Boolean command is what lets the reader end at end of stream instead of
            // reconnecting, as the join below checks.
            tracker.command(Boolean.FALSE);
            Thread reader = new Thread(tracker);
            reader.start();
            try (Socket gps = server.accept()) {
                OutputStream out = gps.getOutputStream();
                // Sleeping before the first write means every sentence is written after the reader
                // has connected, so none of them is skipped.
                Thread.sleep(300); // bytes already waiting at connect time are skipped
                String s = ChartStateTest.NORTH_EAST; // CR LF, LF and CR LF, split across writes
                // The first write ends with a lone CR and the second begins with its LF, so one CR
                // LF pair is split across reads. The second write then carries a sentence ended by
                // LF alone, plus the first 20 characters of a third sentence, which the last write
                // completes with CR LF.
                for (String part : new String[] {s + "\r", "\n" + s + "\n" + s.substring(0, 20), s.substring(20) + "\r\n"}) {
                    out.write(part.getBytes("US-ASCII"));
                    out.flush();
                    Thread.sleep(100);
                }
            }
            // Leaving the socket's try block closes the stream, and the tracker reports that end
            // with status 12.
            until(() -> states.contains(12), "state 12");
            // The join waits at most two seconds, and the reader must have ended by then.
            reader.join(2000); // no new connection to the server still listening
            assertFalse(reader.isAlive());
        } finally {
            // Stopping in finally keeps the reader thread from outliving a failed assertion.
            tracker.stopLocating();
        }
        assertEquals(3, fixes.size());
        // The third fix comes from the sentence assembled across two writes, so its longitude
        // shows the join worked.
        assertEquals(5.3259, fixes.get(2).getLongitude(), 1e-9);
        assertEquals(Arrays.asList(10, 12), states);
    }
}
