/*
 * GPX, KML and RSS tracks are parsed, exported, stored and uploaded, with MapMain booted once with
 * a Track-URL so that a GPX track loads at start. GpsTrack.open fetches asynchronously, so the
 * tests poll the point count. openStream parses a stream directly. All tracks land in the static
 * GpsTrack.tracks list, so each test looks its own track up by point count or by name. Points are
 * stored as interleaved encoded ints, latitude at even indices and longitude at odd ones. Stored
 * tracks are written by hand into the "GPSTrack" record store and deleted again, which leaves the
 * store empty for the next test.
 */
package net.fenvatro.track;

import static net.fenvatro.MapMainBoot.display;
import static net.fenvatro.MapMainBoot.map;
import static net.fenvatro.MapMainBoot.poll;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.TimeZone;
import java.util.function.Predicate;

import javax.microedition.lcdui.Alert;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import net.fenvatro.MapMainBoot;

public class GpsTrackTest {

    @BeforeClass
    public static void boot() throws Exception {
        // The Track-URL property makes MapMain load this GPX file when it starts.
        MapMainBoot.boot("http://tracks.example/bergen.gpx");
    }

    private static GpsTrack open(String url, int points) throws Exception {
        GpsTrack t = GpsTrack.open(null, url, "", map);
        // If the expected count is never reached, poll fails after ten seconds.
        return poll(() -> t.getPointCount() == points ? t : null);
    }

    private static GpsTrack find(Predicate<GpsTrack> p) {
        // The list is shared by every test, so earlier tracks are still present.
        for (Object o : GpsTrack.tracks) {
            if (p.test((GpsTrack) o)) {
                return (GpsTrack) o;
            }
        }
        return null;
    }

    private static GpsTrack read(String xml) throws Exception {
        return GpsTrack.openStream(display, map, new ByteArrayInputStream(xml.getBytes("UTF-8")), "");
    }

    private static void assertPoint(RoutePoint p, float lat, float lon, String name, String desc) {
        assertEquals(lat, p.latitude, 1e-4);
        assertEquals(lon, p.longitude, 1e-4);
        assertEquals(name, p.name);
        assertEquals(desc, p.description);
    }

    @Test
    public void mapMainLoadsGpxTrackWithWaypoints() throws Exception {
        // The track loaded at boot is the one with seven points.
        GpsTrack t = poll(() -> find(g -> g.getPointCount() == 7));
        assertEquals("Bergen walk", t.name);
        assertEquals(3, t.getWaypointCount());
        assertPoint((RoutePoint) t.getWaypoints().elementAt(0), 60.3973f, 5.3238f, "Bryggen", "Old wharf");
        assertPoint((RoutePoint) t.getWaypoints().elementAt(2), 60.3966f, 5.3356f, "Floibanen", "Funicular station");
        // Index 4 is the latitude of the third point and index 5 its longitude.
        assertEquals(60.3954, AuthChecker.decodeLat(t.getPoints()[4]), 1e-4);
        assertEquals(5.3259, AuthChecker.decodeLon(t.getPoints()[5]), 1e-4);
    }

    @Test
    public void kmlPlacemarksWithIconStyleAndLineString() throws Exception {
        GpsTrack t = open("http://tracks.example/placemarks.kml", 4);
        assertEquals("Bergen sights", t.name);
        assertEquals(2, t.getWaypointCount());
        RoutePoint fish = (RoutePoint) t.waypoints.elementAt(0);
        assertPoint(fish, 60.3949f, 5.3246f, "Fish market", "Fresh fish by the harbour");
        // The fish market's icon comes from its IconStyle and is 16 pixels wide.
        assertEquals(16, fish.icon.getWidth());
        assertPoint((RoutePoint) t.waypoints.elementAt(1), 60.3996f, 5.3180f, "Bergenhus", "Fortress at the harbour mouth");
        // Index 2 is the second point's latitude and index 7 the fourth point's longitude.
        assertEquals(60.3968, AuthChecker.decodeLat(t.getPoints()[2]), 1e-4);
        assertEquals(5.3180, AuthChecker.decodeLon(t.getPoints()[7]), 1e-4);
    }

    @Test
    public void kmlTuplesSeparatedBySpacesWithOrWithoutHeight() throws Exception {
        // Three tuples: the first carries a height of 10, and the last follows a newline and a
        // space.
        GpsTrack t = read("<kml><Placemark><LineString><coordinates>5.1,60.1,10 5.2,60.2\n 5.3,60.3"
                + "</coordinates></LineString></Placemark></kml>");
        assertEquals(3, t.getPointCount());
        // Index 2 holds the second tuple's latitude, which shows the height value did not shift
        // the parsing.
        assertEquals(60.2, AuthChecker.decodeLat(t.getPoints()[2]), 1e-4);
        assertEquals(5.3, AuthChecker.decodeLon(t.getPoints()[5]), 1e-4);
    }

    @Test
    public void feedItemsWithoutCoordinatesAreSkipped() throws Exception {
        GpsTrack t = read("<rss><channel><item><title>Nowhere</title></item><item><title>Harbour</title>"
                + "<geo:lat>60.39</geo:lat><geo:long>5.32</geo:long></item><item><title>Elsewhere</title></item>"
                + "</channel></rss>");
        assertEquals(1, t.getWaypointCount());
        RoutePoint w = (RoutePoint) t.waypoints.elementAt(0);
        // The description is compared with itself, so only the position and title are checked.
        assertPoint(w, 60.39f, 5.32f, "Harbour", w.description);
    }

    @Test
    public void networkLinkIsRefetchedThroughTheProxy() throws Exception {
        GpsTrack t = GpsTrack.open(null, "http://tracks.example/networklink.kml", "", map);
        // The network link is opened with refresh mode 1 and no points until refetch is called.
        poll(() -> t.refreshMode == 1);
        assertEquals(0, t.getPointCount());
        t.refetch(map);
        poll(() -> t.getPointCount() == 4);
        assertEquals("Bergen sights", t.name);
        assertEquals(2, t.getWaypointCount());
    }

    @Test
    public void missingTrackGivesErrorAlert() throws Exception {
        GpsTrack.open(null, "http://tracks.example/nosuch.gpx", "", map);
        poll(() -> display.getCurrent() instanceof Alert && ((Alert) display.getCurrent()).getString()
                .startsWith("Error 404 while accessing the URL http://tracks.example/nosuch.gpx"));
    }

    @Test
    public void exportedGpxAndKmlReadBackEqual() throws Exception {
        GpsTrack t = open("http://tracks.example/bergen.gpx", 7);
        // Format 1 produces GPX, as the last test reads, and format 2 is the other export format.
        for (int fmt = 1; fmt <= 2; fmt++) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            t.export(out, fmt);
            GpsTrack back = GpsTrack.openStream(display, map, new ByteArrayInputStream(out.toByteArray()), "");
            assertEquals(out.toString(), 7, back.getPointCount());
            for (int i = 0; i < 14; i++) {
                // Fourteen ints are the seven points' latitude and longitude pairs, each allowed
                // 64 units of rounding.
                assertEquals(t.getPoints()[i], back.getPoints()[i], 64);
            }
            assertEquals(3, back.getWaypointCount());
            for (int i = 0; i < 3; i++) {
                RoutePoint p = (RoutePoint) t.waypoints.elementAt(i);
                RoutePoint q = (RoutePoint) back.waypoints.elementAt(i);
                assertPoint(q, p.latitude, p.longitude, p.name, p.description);
                // The waypoint colour must survive both export formats.
                assertEquals(p.color, q.color);
            }
        }
    }

    @Test
    public void exportEscapesWaypointText() throws Exception {
        GpsTrack t = GpsTrack.createNamed(display, "Escapes");
        RoutePoint w = new RoutePoint(5.32f, 60.39f);
        w.name = "Fish & chips";
        w.description = "<fresh>";
        t.waypoints.addElement(w);
        for (int fmt = 1; fmt <= 2; fmt++) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            t.export(out, fmt);
            // The export is parsed as UTF-8 text, so the escaped "&" and "<" must come back
            // unchanged.
            GpsTrack back = read(out.toString("UTF-8"));
            assertEquals(out.toString(), 1, back.getWaypointCount());
            assertPoint((RoutePoint) back.waypoints.elementAt(0), 60.39f, 5.32f, "Fish & chips", "<fresh>");
        }
    }

    private static byte[] storeTrack(String name) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        // The name is zero-padded, or cut, to exactly 64 bytes.
        d.write(Arrays.copyOf(name.getBytes("UTF-8"), 64));
        // With 2 points this int is 16777218.
        d.writeInt(1 << 24 | 2); // version byte, 3 bytes point count
        d.writeInt(1); // waypoint count
        d.writeLong(1714557600000L); // start
        d.writeLong(1714557900000L); // last
        float[][] pts = {{5.3238f, 60.3973f}, {5.3259f, 60.3954f}};
        // Each point is written as longitude then latitude, followed by three floats and a long.
        for (float[] p : pts) {
            d.writeFloat(p[0]);
            d.writeFloat(p[1]);
            d.writeFloat(12.5f);
            d.writeFloat(90f);
            d.writeFloat(1.5f);
            d.writeLong(1714557600000L);
        }
        byte[] w = "5.3201;60.3925;Festplassen;Square by the lake".getBytes("UTF-8");
        // The waypoint's length is written as one byte, so its text must stay under 256 bytes.
        d.write(w.length);
        d.write(w);
        RecordStore rs = RecordStore.openRecordStore("GPSTrack", true);
        rs.addRecord(bytes.toByteArray(), 0, bytes.size());
        rs.closeRecordStore();
        // The record bytes are returned so that the upload can be compared with them.
        return bytes.toByteArray();
    }

    @Test
    public void storedTrackListedReadUploadedDeleted() throws Exception {
        byte[] bytes = storeTrack("Stored walk");
        GpsTrack.loadStoredTracks();
        GpsTrack t = find(g -> g.name.equals("Stored walk"));
        assertEquals(2, t.getPointCount());
        assertEquals(1, t.getWaypointCount());
        assertEquals(1714557600000L, t.getStartTime());
        int[] p = t.getPoints();
        assertEquals(60.3954, AuthChecker.decodeLat(p[2]), 1e-4);
        assertEquals(5.3259, AuthChecker.decodeLon(p[3]), 1e-4);
        assertPoint((RoutePoint) t.getWaypoints().elementAt(0), 60.3925f, 5.3201f, "Festplassen", "Square by the lake");

        // Reading the same URL back must return exactly the stored record bytes.
        assertEquals("Sending ok", t.upload("http://tracks.example/upload"));
        try (InputStream in = new URL("http://tracks.example/upload").openStream()) {
            assertArrayEquals(bytes, in.readAllBytes());
        }

        // Deleting must remove the track from both the shared list and the record store.
        GpsTrack.deleteTrack(t);
        assertFalse(GpsTrack.tracks.contains(t));
        RecordStore rs = RecordStore.openRecordStore("GPSTrack", true);
        assertEquals(0, rs.getNumRecords());
        rs.closeRecordStore();
    }

    @Test
    public void storedTrackExportsWaypointsAndUtcTimes() throws Exception {
        storeTrack("Stored export");
        GpsTrack.loadStoredTracks();
        GpsTrack t = find(g -> g.name.equals("Stored export"));
        TimeZone zone = TimeZone.getDefault();
        // With a non-UTC default zone, the expected Z time below shows that the export writes UTC
        // instead of local time.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Oslo"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            t.export(out, 1); // before the points were asked for
        } finally {
            TimeZone.setDefault(zone);
            // The track is deleted in finally, so its record does not stay in the store for other
            // tests.
            GpsTrack.deleteTrack(t);
        }
        String gpx = out.toString("UTF-8");
        assertTrue(gpx, gpx.contains("<name>Festplassen</name>"));
        assertTrue(gpx, gpx.contains("<time>2024-05-01T10:00:00Z</time>"));
    }
}
