package com.dalvivik.buddylocator2.location.tracker;

import static com.dalvivik.buddylocator2.MidletDriver.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;

/** Through the booted MIDlet: Mode > Private with Simulation and JSR-179, Mode > Offline. */
public class TrackingTest {

    @Test
    public void simulationShowsTheRouteUntilOffline() throws Exception {
        List menu = chooseMethod(boot(), "Simulation (no GPS)", false, false);
        mode(menu, "Private");
        // One of the two routes is chosen at random: Bergen or London.
        String line = waitForLine(menu, "\\d+°N \\d+°[EW]");
        assertTrue(line, line.equals("60°N 5°E") || line.equals("51°N 0°W"));

        mode(menu, "Offline");
        waitForLine(menu, "\\(" + line + "\\)");
        Thread.sleep(1500); // a running simulation would show a fix each second
        assertEquals("(" + line + ")", menu.getString(1));
    }

    @Test
    public void jsr179ShowsTheFixesOfTheStandInsFile() {
        System.setProperty("microedition.location.version", "1.0");
        System.setProperty("stubs.location.fixes", "../stubs/data/fixes.txt");
        List menu = chooseMethod(boot(), "Location API (JSR 179)", false, false);
        mode(menu, "Private");
        waitForLine(menu, "60°N 5°E"); // 60.3954 N, 5.3259 E

        mode(menu, "Offline");
        System.setProperty("stubs.location.fixes", "../stubs/data/fixes-south.txt");
        mode(menu, "Private");
        waitForLine(menu, "22°S 43°W"); // Rio de Janeiro
        mode(menu, "Offline");
    }

    /** Tools > Settings: picks the location method and the Bluetooth options, back to the main menu. */
    static List chooseMethod(List menu, String method, boolean guessUrl, boolean reconnect) {
        select(menu, "Tools");
        select(waitFor("Tools"), "Settings");
        Form form = waitFor("Settings");
        ChoiceGroup methods = (ChoiceGroup) form.get(0);
        for (int i = 0; i < methods.size(); i++) {
            methods.setSelectedIndex(i, method.equals(methods.getString(i)));
        }
        if (form.size() > 1) {
            ((ChoiceGroup) form.get(1)).setSelectedFlags(new boolean[] {guessUrl, reconnect});
        }
        command(form, "Ok");
        command(waitFor("Tools"), "Back");
        return waitFor("BuddyLocator 2");
    }

    static void mode(List menu, String mode) {
        select(menu, 0);
        select(waitFor("Mode"), mode);
    }

    /** Waits until the main menu's position line matches the pattern. */
    static String waitForLine(List menu, String pattern) {
        waitUntil(d -> menu.getString(1).matches(pattern));
        return menu.getString(1);
    }
}
