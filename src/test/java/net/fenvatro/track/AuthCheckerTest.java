package net.fenvatro.track;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The map's Mercator ints: the pixels of the world at tile zoom 22, 0 at latitude 0, longitude 0. */
public class AuthCheckerTest {

    @Test
    public void knownPointsProjectToWorldPixelsAndBack() {
        // Bergen: pixel 16868.775 * 256 of the 2^15 tiles at z=15, i.e. * 2^7 at z=22.
        assertEquals(16868.775 * 256 * 128 - (1 << 29), AuthChecker.encodeLon(5.3259f), 64);
        assertEquals((1 << 29) - 9443.4008 * 256 * 128, AuthChecker.encodeLat(60.3954f), 64);
        assertEquals(1 << 29, AuthChecker.encodeLat(85.05113f), 1024);
        assertEquals(-(1 << 29), AuthChecker.encodeLon(-180f));
        float[][] points = {{60.3954f, 5.3259f}, {-33.8688f, 151.2093f}, {-22.9068f, -43.1729f}, {0, 0}};
        for (float[] p : points) {
            assertEquals(p[0], AuthChecker.decodeLat(AuthChecker.encodeLat(p[0])), 1e-5);
            assertEquals(p[1], AuthChecker.decodeLon(AuthChecker.encodeLon(p[1])), 1e-5);
        }
    }
}
