/*
 * Feeds NMEA sentences one at a time to ChartState's private parseSentence. It records the
 * positions and status codes passed to the LocationService in one list, in the order they arrive.
 * GPGSV satellite data is read back from the static getSatellites. One test runs the parser as a
 * thread to check that stopParsing ends it.
 */
package com.dalvivik.buddylocator2.location.nmea;

import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.*;

import org.junit.Test;

import com.dalvivik.buddylocator2.location2.LocationEvent;
import com.dalvivik.buddylocator2.location2.LocationService;

/** The NMEA rules of ChartState: GPRMC positions and status, GPGSV satellites, dropped sentences. */
public class ChartStateTest {

    /**
     * The latitude 6023.7240,N is 60 degrees plus 23.7240 minutes, and 23.7240 / 60 = 0.3954 gives
     * 60.3954. The longitude gives 5 + 19.5540 / 60 = 5.3259.
     */
    public static final String NORTH_EAST = "$GPRMC,120000.00,A,6023.7240,N,00519.5540,E,16.4,337.1,180324,,*06";

    private final List<Object> events = new ArrayList<>();
    private final ChartState parser = new ChartState(new LocationService() {
        public void onPosition(LocationEvent location) {
            events.add(location);
        }

        public void onStatus(int code) {
            events.add(code);
        }
    });

    /**
     * In the first test, true comes back only for the two sentences that yield a position.
     */
    private boolean parse(String sentence) throws Exception {
        Method m = ChartState.class.getDeclaredMethod("parseSentence", String.class);
        m.setAccessible(true);
        return (Boolean) m.invoke(parser, sentence);
    }

    @Test
    public void gprmcGivesPositionsInEveryHemisphereVoidGivesStatus2BadSentencesAreDropped() throws Exception {
        // Three variants follow: no $, no * tail, and padded from 66 to 83 characters. Each
        // returns false and reports nothing.
        assertFalse(parse(NORTH_EAST.substring(1)));
        assertFalse(parse(NORTH_EAST.substring(0, NORTH_EAST.indexOf('*'))));
        assertFalse(parse(NORTH_EAST.replace(",,*", ",,0000000000000000,*"))); // 83 characters
        assertTrue(events.isEmpty());
        assertTrue(parse(NORTH_EAST));
        // Empty speed and course fields come out as NaN, and S and W make both coordinates
        // negative.
        assertTrue(parse("$GPRMC,120001.00,A,2258.2660,S,04310.9320,W,,,180324,,*0B"));
        // Status V gives no position but passes status code 2 to onStatus.
        assertFalse(parse("$GPRMC,120002.00,V,,,,,,,180324,,*2F"));

        LocationEvent ne = (LocationEvent) events.get(0);
        assertEquals(60.3954, ne.getLatitude(), 1e-9);
        assertEquals(5.3259, ne.getLongitude(), 1e-9);
        assertEquals(16.4f, ne.getSpeed(), 0); // knots, as sent
        assertEquals(337.1f, ne.getCourse(), 0);
        LocationEvent sw = (LocationEvent) events.get(1);
        assertEquals(-22.9711, sw.getLatitude(), 1e-9);
        assertEquals(-43.1822, sw.getLongitude(), 1e-9);
        assertTrue(Float.isNaN(sw.getSpeed()) && Float.isNaN(sw.getCourse()));
        assertEquals(2, events.get(2));
        assertEquals(3, events.size());
    }

    @Test
    public void gpgsvSeriesIsGatheredInOrderAndFlushedOnItsLastSentence() throws Exception {
        String s1 = "$GPGSV,3,1,11,01,63,146,39,02,23,072,38,04,12,301,33,09,41,213,46*70";
        String s2 = "$GPGSV,3,2,11,12,07,344,27,14,22,228,47,17,55,095,42,19,31,170,38*7F";
        String s3 = "$GPGSV,3,3,11,22,42,067,42,24,14,311,37,28,05,244,23*40";
        parse(s1);
        assertNull(ChartState.getSatellites()[1]); // nothing before a series ends
        // Out of turn, the third sentence is not taken but still ends the series, so only the
        // first sentence's four satellites are published.
        parse(s3); // out of order: not taken, but it ends the series
        assertSatellites("01 02 04 09", 39, 38, 33, 46);

        parse(s1);
        parse(s2);
        parse(s2); // a repeat is ignored
        parse(s3);
        assertSatellites("01 02 04 09 12 14 17 19 22 24 28", 39, 38, 33, 46, 27, 47, 42, 38, 42, 37, 23);

        // Satellite 05 has a position but an empty SNR, so only 06 remains.
        parse("$GPGSV,1,1,02,05,10,100,,06,20,200,30*7A"); // a satellite without SNR is left out
        assertSatellites("06", 30);
        parse("$GPGSV,1,1,04,05,,,,06,20,200,30,07,30,100,40,08,40,050,45*44"); // 05 untracked
        assertSatellites("06 07 08", 30, 40, 45);
    }

    @Test
    public void stopParsingEndsAWorkerWaitingForSentences() throws Exception {
        Thread worker = new Thread(parser);
        worker.start();
        // WAITING means the worker is blocked for input, the state that stopParsing must break.
        while (worker.getState() != Thread.State.WAITING) {
            Thread.sleep(10);
        }
        parser.stopParsing();
        worker.join(2000);
        assertFalse(worker.isAlive());
    }

    private static void assertSatellites(String prns, int... snrs) {
        // Index 1 holds the satellite numbers as strings and index 4 holds the SNRs.
        Object[] data = ChartState.getSatellites();
        assertEquals(Arrays.asList(prns.split(" ")), Arrays.asList((String[]) data[1]));
        assertArrayEquals(snrs, (int[]) data[4]);
    }
}
