/*
 * Two ImageUtils text helpers are checked without booting. Loading, scaling and the alerts need
 * MapMain booted, so those tests boot it first.
 */
package net.fenvatro.http;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import net.fenvatro.MapMainBoot;

public class ImageUtilsTest {

    @Test
    public void stripsHtmlAndFillsUrlTemplates() {
        // Tags are removed and the &amp;, &lt; and &gt; entities are decoded.
        assertEquals("Fish & chips <here>", ImageUtils.stripHtml("<p><b>Fish</b> &amp; chips &lt;here&gt;</p>"));
        String url = ImageUtils.replaceFirstWithInt("http://t.example/%z/%x/%y.png", "%z", 15);
        // "%z" becomes 15 first. "%y" is then renamed to "%f", which becomes "0.5". "%x" is never
        // replaced, so it stays in the URL.
        assertEquals("http://t.example/15/%x/0.5.png", ImageUtils.replaceFirstWithFloat(
                ImageUtils.replaceFirst(url, "%y", "%f"), "%f", 0.5f));
    }

    @Test
    public void loadsImageFromUrlAndScalesIt() throws Exception {
        MapMainBoot.boot(null);
        Image pin = ImageUtils.loadImageFromUrl("http://tracks.example/pin.png");
        assertEquals(16, pin.getWidth());
        // Scaling the 16-pixel pin to 8 pixels must also halve its height.
        Image half = ImageUtils.scaleImage(null, 0, 0, pin, 8);
        assertEquals(8, half.getHeight());
        int[] rgb = new int[64];
        half.getRGB(rgb, 0, 8, 0, 0, 8, 8);
        // Index 4 × 8 + 4 is row 4, column 4, the middle of the 8 × 8 image, in opaque ARGB.
        assertEquals(0xffd01010, rgb[4 * 8 + 4]); // the pin's red middle
    }

    @Test
    public void secondAlertReturnsToTheScreen() throws Exception {
        MapMainBoot.boot(null);
        ImageUtils.showAlert("ERROR", "first", AlertType.ERROR, 1500);
        MapMainBoot.poll(() -> MapMainBoot.display.getCurrent() instanceof Alert);
        // The second alert comes while the first is still showing, and once it closes the map must
        // be current again.
        ImageUtils.showAlert("ERROR", "second", AlertType.ERROR, 1500);
        MapMainBoot.poll(() -> MapMainBoot.display.getCurrent() == MapMainBoot.map);
    }
}
