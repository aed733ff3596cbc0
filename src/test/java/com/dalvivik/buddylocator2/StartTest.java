package com.dalvivik.buddylocator2;

import static com.dalvivik.buddylocator2.MidletDriver.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.dalvivik.splash.SplashCanvas;

/** The splash, then the main menu; Exit; the "GPS not supported" alert. */
public class StartTest {

    @Test
    public void splashThenMainMenuThenExit() {
        MIDlet midlet = start(BuddyLocator2.class.getName());
        SplashCanvas splash = waitFor(SplashCanvas.class);
        assertEquals("BuddyLocator 2", get(SplashCanvas.class, splash, "title"));
        assertEquals("John Doe", get(SplashCanvas.class, splash, "subtitle"));

        List menu = waitFor("BuddyLocator 2"); // the splash's timer
        assertEquals(Arrays.asList("Mode: Offline", "(N/A)", "Buddy list", "Your details", "Map", "Tools", "Exit"),
                entries(menu));
        for (int i = 0; i < menu.size(); i++) {
            assertNotNull("icon " + i, menu.getImage(i));
        }
        select(menu, "Exit");
        assertNull(MIDletBridge.getMIDletContext(midlet));
    }

    @Test
    public void gpsNotSupportedWithoutJsr179AndJsr82() throws Exception {
        start(BuddyLocator2.class.getName()); // the class, with its images, loads inside the emulator
        // The JSR-82 check answers from its cache: make it find no Bluetooth (no location version is set).
        setStatic("bluetoothChecked", true);
        setStatic("bluetoothSupported", false);
        try {
            start(BuddyLocator2.class.getName());
            assertEquals("GPS not supported", waitFor(Alert.class).getTitle());
        } finally {
            setStatic("bluetoothChecked", false);
        }
    }

    private static void setStatic(String name, boolean value) throws Exception {
        java.lang.reflect.Field f = BuddyLocator2.class.getDeclaredField(name);
        f.setAccessible(true);
        f.setBoolean(null, value);
    }
}
