package net.fenvatro;

import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.function.Supplier;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;


import net.fenvatro.track.AuthChecker;
import com.dalvivik.buddylocator2.MidletDriver;

/** Boots MapMain headless with the stub server routed in as the HTTP proxy; polls for results. */
public final class MapMainBoot {
    public static MapMain midlet;
    public static Display display;
    public static AuthChecker map;

    /** Starts the stub server and MapMain; trackUrl (or null) becomes the Track-URL property. */
    public static void boot(String trackUrl) throws Exception {
        MidletDriver.stubServer();
        File jad = File.createTempFile("mapmain", ".jad");
        jad.deleteOnExit();
        Files.writeString(jad.toPath(), "MIDlet-Name: MapMain\nMIDlet-Vendor: test\nMIDlet-Version: 1.0\n"
                + "MIDlet-1: MapMain, , net.fenvatro.MapMain\n" + (trackUrl == null ? "" : "Track-URL: " + trackUrl + "\n"));
        Headless.main(new String[] {"--appclassloader", "system", "net.fenvatro.MapMain", "--propertiesjad", jad.getPath()});
        midlet = (MapMain) MIDletBridge.getCurrentMIDlet();
        display = Display.getDisplay(midlet);
        map = poll(() -> display.getCurrent() instanceof AuthChecker ? (AuthChecker) display.getCurrent() : null);
    }

    /** The first non-null, non-false value of the supplier within ten seconds. */
    public static <T> T poll(Supplier<T> s) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            T v = s.get();
            if (v != null && !Boolean.FALSE.equals(v)) {
                return v;
            }
            Thread.sleep(50);
        }
        fail("timed out");
        return null;
    }
}
