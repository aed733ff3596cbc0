/*
 * MapMain is booted before each test. Commands are then fired through the emulator's
 * DisplayAccess, as a key press on a soft button would, and the test polls until the expected
 * screen or shutdown appears.
 */
package net.fenvatro;

import static net.fenvatro.MapMainBoot.display;
import static net.fenvatro.MapMainBoot.map;
import static net.fenvatro.MapMainBoot.poll;

import javax.microedition.lcdui.Command;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

public class DirectionsFormTest {

    @Before
    public void boot() throws Exception {
        // Passing null boots without a Track-URL property, so no track is loaded.
        MapMainBoot.boot(null);
    }

    @Test
    public void anyCommandReturnsToMap() throws Exception {
        DirectionsForm form = new DirectionsForm(display, map);
        display.setCurrent(form);
        poll(() -> display.getCurrent() == form);
        DisplayAccess da = MIDletBridge.getMIDletAccess(MapMainBoot.midlet).getDisplayAccess();
        // A command the form never declared still brings the map back.
        da.commandAction(new Command("Next", Command.SCREEN, 1), form);
        poll(() -> display.getCurrent() == map);
    }

    @Test
    public void exitCommandEndsMapMain() throws Exception {
        poll(() -> display.getCurrent() == map);
        DisplayAccess da = MIDletBridge.getMIDletAccess(MapMainBoot.midlet).getDisplayAccess();
        // The MIDlet's exit command destroys it, which shows as its context being gone.
        da.commandAction(MapMainBoot.midlet.exit, map);
        poll(() -> MIDletBridge.getMIDletContext(MapMainBoot.midlet) == null);
    }
}
