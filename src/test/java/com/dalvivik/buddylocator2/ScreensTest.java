/*
 * Drives the main MIDlet through MidletDriver as a user would. Each test boots it, picks list
 * entries and commands by label, and waits for each next screen by its title before it checks
 * entries or fields. One test boots twice on the file record store to show that data outlives an
 * exit. The others use the default store, which starts with three demo buddies.
 */
package com.dalvivik.buddylocator2;

import static com.dalvivik.buddylocator2.MidletDriver.*;
import static org.junit.Assert.*;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** The buddy list, Add new buddy, Your details, Settings, the log, Tools and restart, through the main MIDlet's screens. */
public class ScreensTest {

    /**
     * Runs before any boot in this class. user.home becomes a fresh temporary directory, so the
     * store that --rms file keeps on disk starts empty instead of holding an earlier run's data.
     */
    @BeforeClass
    public static void fileRecordStoreHome() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("bl2-home").toString());
    }

    @Test
    public void buddyListDetailsRemoveAndAdd() {
        select(boot(), "Buddy list");
        // The main menu's Buddy list opens a submenu, and that submenu's own Buddy list entry
        // shows the list.
        select(waitFor("Buddy list menu"), "Buddy list");
        List buddies = waitFor("Buddy list");
        assertEquals(Arrays.asList("demo", "demo 2", "demo 3"), entries(buddies));

        select(buddies, 0);
        List details = waitFor("demo@demo.example");
        assertEquals(Arrays.asList("demo", "N/A"), entries(details).subList(0, 2));
        command(details, "Options");
        // Remove, chosen from Options, leads back to the Buddy list with the first buddy gone.
        select(waitFor("Options"), "Remove");
        buddies = waitFor("Buddy list");
        assertEquals(Arrays.asList("demo 2", "demo 3"), entries(buddies));

        command(buddies, "Back");
        select(waitFor("Buddy list menu"), "Add new buddy");
        for (int i = 0; i < 10; i++) { // each time over the screen that the command shows next
            addBuddy("");
            // callSerially runs actions in order, so each empty action returns only after
            // everything queued before it. The second one also covers screens that the first batch
            // queued in turn.
            onEventThread(() -> { }); // the screens queued so far are shown
            onEventThread(() -> { });
            // An empty address is refused. The OK must lead back to Add new buddy, which the next
            // round's addBuddy waits for.
            assertEquals("Invalid username", current().getTitle());
            command(current(), "OK");
        }
        // The mixed-case address is stored in lower case and comes third, after demo 2 and demo 3.
        addBuddy("Anna@Example.com");
        command(waitFor("Add new buddy"), "Back");
        select(waitFor("Buddy list menu"), "Buddy list");
        assertEquals("anna@example.com", entries(waitFor("Buddy list")).get(2));
    }

    private static void addBuddy(String email) {
        select(waitFor("Add new buddy"), "Enter e-mail");
        TextBox box = waitFor(TextBox.class);
        box.setString(email);
        command(box, "Ok");
    }

    @Test
    public void detailsSettingsAndBuddiesKeptAcrossPauseAndExit() {
        // Boots on the file record store, so the second boot below reads back what these edits
        // save.
        List menu = boot("--rms", "file");
        MIDletAccess midlet = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
        onEventThread(midlet::pauseApp); // pause and resume first: the edits after it are kept too
        onEventThread(() -> {
            try {
                midlet.startApp();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        select(menu, "Your details");
        Form details = waitFor("Your details");
        // The five TextFields of Your details in form order. Item 3 holds the address and item 4
        // the password, as FriendsModeTest also uses them.
        String[] values = {"Nick", "Happy", "Bergen", "a@example.com", "secret"};
        for (int i = 0; i < values.length; i++) {
            ((TextField) details.get(i)).setString(values[i]);
        }
        command(details, "Ok");
        select(waitFor("BuddyLocator 2"), "Tools");
        select(waitFor("Tools"), "Settings");
        Form settings = waitFor("Settings");
        ChoiceGroup method = (ChoiceGroup) settings.get(0);
        method.setSelectedIndex(method.size() - 1, true); // Simulation
        ((ChoiceGroup) settings.get(1)).setSelectedFlags(new boolean[] {false, true});
        command(settings, "Ok");
        command(waitFor("Tools"), "Back");
        select(waitFor("BuddyLocator 2"), "Buddy list");
        select(waitFor("Buddy list menu"), "Buddy list");
        select(waitFor("Buddy list"), 0);
        command(waitFor("demo@demo.example"), "Options");
        select(waitFor("Options"), "Remove");
        command(waitFor("Buddy list"), "Back");
        command(waitFor("Buddy list menu"), "Back");
        // Exit ends this instance, so the next boot starts with only the record store to go by.
        select(waitFor("BuddyLocator 2"), "Exit");

        select(boot("--rms", "file"), "Your details");
        details = waitFor("Your details");
        for (int i = 0; i < values.length; i++) {
            assertEquals(values[i], ((TextField) details.get(i)).getString());
        }
        command(details, "Cancel");
        select(waitFor("BuddyLocator 2"), "Tools");
        select(waitFor("Tools"), "Settings");
        settings = waitFor("Settings");
        method = (ChoiceGroup) settings.get(0);
        assertEquals("Simulation (no GPS)", method.getString(method.getSelectedIndex()));
        ChoiceGroup bt = (ChoiceGroup) settings.get(1);
        assertFalse(bt.isSelected(0));
        assertTrue(bt.isSelected(1));
        command(settings, "Cancel");
        command(waitFor("Tools"), "Back");
        select(waitFor("BuddyLocator 2"), "Buddy list");
        select(waitFor("Buddy list menu"), "Buddy list");
        // The record store enumerates in an order of its own.
        assertEquals(new HashSet<>(Arrays.asList("demo 2", "demo 3")), new HashSet<>(entries(waitFor("Buddy list"))));
    }

    @Test
    public void logMemoryHelpAndAboutFromTools() {
        select(boot(), "Tools");
        List tools = waitFor("Tools");
        select(tools, "Application log");
        Form log = waitFor("Log");
        command(log, "Refresh");
        // Refresh shows a new Form instead of updating the old one, so the wait asks for a Form
        // other than log.
        Form refreshed = waitUntil(d -> d instanceof Form && d != log);
        String text = "";
        for (int i = 0; i < refreshed.size(); i++) {
            text += ((StringItem) refreshed.get(i)).getText();
        }
        // The refresh logs its own INFO line, which the new form already contains.
        assertTrue(text, text.contains("[INFO]  Log refreshed."));
        command(refreshed, "Back");
        // Each entry opens a screen titled with its own label, and Back returns to Tools.
        for (String entry : new String[] {"Memory/net usage", "Help", "About BuddyLocator"}) {
            select(waitFor("Tools"), entry);
            command(waitFor(entry), "Back");
        }
        // Tools is shown again as the same object, not rebuilt.
        assertSame(tools, waitFor("Tools"));
    }
}
