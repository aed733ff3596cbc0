/*
 * The map screen is driven through the booted MIDlet against an HTTP stub server that stays up for
 * the whole class. Positions are fed straight into the MIDlet, number keys zoom and switch tile
 * types and providers, and arrow keys pan the view. Tiles are confirmed by finding their URLs,
 * mapped to loaded images, in the map's private cache. The drawing is confirmed by painting the
 * canvas into an image and counting the pixels of a known tile colour.
 */
package com.dalvivik.buddylocator2.ui;

import static com.dalvivik.buddylocator2.MidletDriver.*;
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import com.dalvivik.buddylocator2.Buddy;
import com.dalvivik.buddylocator2.BuddyLocator2;
import com.dalvivik.buddylocator2.location2.LocationEvent;
import com.sun.net.httpserver.HttpServer;

import net.fenvatro.track.AuthChecker;

/** The map: through the main menu and the buddy list, with the tile stand-in answering. */
public class MapScreenTest {

    /**
     * The server is shared by both tests and stopped after the last one.
     */
    private static HttpServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = stubServer();
    }

    @AfterClass
    public static void stopServer() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void mapShowsTilesAroundOwnPositionFollowsItUntilPannedAndKeysSwitchTheTiles() throws Exception {
        List menu = boot();
        // Holding the MIDlet lets the test call onPosition directly instead of going through a
        // tracker.
        BuddyLocator2 midlet = (BuddyLocator2) MIDletBridge.getCurrentMIDlet();
        midlet.onPosition(new LocationEvent(60.3954, 5.3259, 0, 0));
        select(menu, "Map");
        MapScreen map = waitFor(MapScreen.class);

        // Bergen is tile 16868/9443 at z=15 (the default view), drawn on the screen.
        waitTile(map, "http://maps.terraview.example/tile?t=map&x=16868&y=9443&z=15");
        // More than half the painted pixels must have the map tiles' colour.
        assertTrue("map tiles drawn", tilePixels(map, 0xf2efe6) > 0.5);
        keyCode(Canvas.KEY_NUM1);
        // Key 1 zooms out one level, which halves the tile numbers: 16868 / 2 = 8434 and 9443 / 2
        // = 4721, rounded down.
        waitTile(map, "http://maps.terraview.example/tile?t=map&x=8434&y=4721&z=14");
        keyCode(Canvas.KEY_NUM5);
        // Key 5 keeps the tile numbers and switches the tile type from map to satellite.
        waitTile(map, "http://maps.terraview.example/tile?t=sat&x=8434&y=4721&z=14");
        assertTrue("satellite tiles drawn", tilePixels(map, 0x3c5a3c) > 0.5);
        keyCode(Canvas.KEY_NUM3);
        // Key 3 zooms back in to level 15, and the satellite type is kept.
        waitTile(map, "http://maps.terraview.example/tile?t=sat&x=16868&y=9443&z=15");

        // The map follows the own position, until another key (here 0, next provider) takes over.
        midlet.onPosition(new LocationEvent(60.40, 5.33, 0, 0));
        // The centre is asserted right after onPosition, so the position must move the centre
        // before the call returns.
        assertEquals(AuthChecker.encodeLat(60.40f), map.getCenterY());
        assertEquals(AuthChecker.encodeLon(5.33f), map.getCenterX());
        // The new position lies one tile east and one tile north, at 16869/9442.
        waitTile(map, "http://maps.terraview.example/tile?t=sat&x=16869&y=9442&z=15");
        keyCode(Canvas.KEY_NUM0);
        // The other provider names its tiles by path, as z/x/y, instead of by query parameters.
        waitTile(map, "http://tiles.streetmap.example/sat/15/16869/9442.png");
        key(Canvas.RIGHT);
        // 80 screen pixels at zoom 15 are 80 × 2^7 = 10240 map units, because the centre is kept
        // at zoom 22.
        until(() -> map.getCenterX() == AuthChecker.encodeLon(5.33f) + (80 << 7), "panned 80 pixels");
        midlet.onPosition(new LocationEvent(60.41, 5.34, 0, 0));
        // Once the map has been panned, a new own position no longer moves the centre.
        assertEquals(AuthChecker.encodeLat(60.40f), map.getCenterY());

        command(map, "Back");
        waitFor("BuddyLocator 2");
    }

    @Test
    public void seeMapCentresOnTheBuddy() {
        List menu = boot();
        // The MIDlet's buddies field is read reflectively, and the buddy at index 1 is the one
        // opened from the list below.
        Buddy buddy = ((java.util.Vector<Buddy>) get(BuddyLocator2.class, MIDletBridge.getCurrentMIDlet(), "buddies"))
                .elementAt(1);
        buddy.setLatitude(-22.9068);
        buddy.setLongitude(-43.1729);
        select(menu, "Buddy list");
        select(waitFor("Buddy list menu"), "Buddy list");
        // Index 1 in the buddy list is the same buddy whose position was changed above.
        select(waitFor("Buddy list"), 1);
        command(waitFor(buddy.getName()), "Options");
        select(waitFor("Options"), "See map");
        MapScreen map = waitFor(MapScreen.class);
        assertEquals(AuthChecker.encodeLat(-22.9068f), map.getCenterY());
        assertEquals(AuthChecker.encodeLon(-43.1729f), map.getCenterX());
        // The buddy's position in Rio gives tile 12454/18526 at the default zoom of 15.
        waitTile(map, "http://maps.terraview.example/tile?t=map&x=12454&y=18526&z=15");
    }

    /** Waits until the map holds the tile's image. */
    private static void waitTile(AuthChecker map, String url) {
        // The cache maps tile URLs to their images, and an entry only counts once its value is an
        // Image.
        Hashtable<?, ?> cache = (Hashtable<?, ?>) get(AuthChecker.class, map, "cache");
        // On timeout, the message lists every URL in the cache, which shows which tile was loaded
        // instead.
        until(() -> cache.get(url) instanceof Image, url + " among " + cache.keySet());
    }

    /** The share of the map's pixels that have the tile color. */
    private static double tilePixels(AuthChecker map, int color) throws Exception {
        int w = map.getWidth();
        int h = map.getHeight();
        Image img = Image.createImage(w, h);
        // paint is protected, so reflection lets the test draw the canvas into an off-screen image
        // of the same size.
        Method paint = Canvas.class.getDeclaredMethod("paint", Graphics.class);
        paint.setAccessible(true);
        paint.invoke(map, img.getGraphics());
        int[] rgb = new int[w * h];
        img.getRGB(rgb, 0, w, 0, 0, w, h);
        int n = 0;
        for (int p : rgb) {
            // The alpha byte is masked off so that only the RGB value is compared with the tile
            // colour.
            n += (p & 0xffffff) == color ? 1 : 0;
        }
        return n / (double) rgb.length;
    }
}
