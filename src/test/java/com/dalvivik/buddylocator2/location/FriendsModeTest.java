/*
 * Boots the main MIDlet once for the whole class, sends HTTP to the stub server and picks the last
 * positioning method, and every test shares the static menu and midlet. A LocationThread built
 * directly plays a second user who reports a position. Anna, set up through Your details, logs in
 * by choosing Friends from the Mode list. Other tests hand errors, a buddy update and a stop
 * straight to the code and read private members by reflection.
 */
package com.dalvivik.buddylocator2.location;

import static com.dalvivik.buddylocator2.MidletDriver.*;
import static org.junit.Assert.*;

import com.dalvivik.buddylocator2.Buddy;
import com.dalvivik.buddylocator2.BuddyLocator2;
import com.dalvivik.buddylocator2.BuddyLocatorGUI;
import com.dalvivik.buddylocator2.location2.LocationEvent;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;


/** Mode > Friends against the location server stand-in, with the MIDlet booted headless. */
public class FriendsModeTest {

    private static int port;
    private static BuddyLocator2 midlet;
    private static List menu;

    @BeforeClass
    public static void start() throws Exception {
        // Keeps the port so the proxy can be pointed back here after a test swaps servers.
        port = stubServer().getAddress().getPort();
        menu = boot();
        midlet = (BuddyLocator2) MIDletBridge.getCurrentMIDlet();
        select(menu, "Tools");
        List tools = waitFor("Tools");
        select(tools, "Settings");
        Form settings = waitFor("Settings");
        ChoiceGroup methods = (ChoiceGroup) settings.get(0);
        // The last method is the one ScreensTest reads back as Simulation (no GPS).
        methods.setSelectedIndex(methods.size() - 1, true);
        command(settings, "Ok");
    }

    @Test
    public void friendsModeShowsBuddyAndCountsTraffic() throws Exception {
        // B reports a position through its own server client.
        LocationThread b = new LocationThread(midlet, false);
        b.setPhoneNo("bob@example.com");
        b.setPassword("bobpass");
        b.setNick("Bobby");
        b.setMood("Happy");
        b.setLocationName("Bryggen");
        b.onPosition(new LocationEvent(60.3954, 5.3259, 0f, 0f));
        // netUsage is a static counter on the MIDlet. When it grows, Bob's client has talked to
        // the server, and it can be stopped.
        int before = BuddyLocator2.netUsage;
        new Thread(b).start();
        until(() -> BuddyLocator2.netUsage > before, "net usage");
        b.stop();

        details("anna@example.com", "annapass");
        select(menu, "Buddy list");
        select(waitFor("Buddy list menu"), "Add new buddy");
        select(waitFor("Add new buddy"), "Enter e-mail");
        TextBox email = waitFor("E-mail");
        email.setString("bob@example.com");
        command(email, "Ok");
        mode("Friends");
        // Waits until Bob, added by address, is both known and active after the Friends login.
        until(() -> buddy("bob@example.com") != null && buddy("bob@example.com").isActive(), "Bob active");

        select(menu, "Buddy list");
        select(waitFor("Buddy list menu"), "Buddy list");
        List buddies = waitFor("Buddy list");
        int i = entries(buddies).indexOf("Bobby");
        // An active buddy gets the GUI's static green ball, and the null target reads that static
        // field.
        assertSame(get(BuddyLocatorGUI.class, null, "ballGreenImage"), buddies.getImage(i));
        select(buddies, i);
        java.util.List<String> shown = entries(waitFor("bob@example.com"));
        assertEquals("Bobby", shown.get(0));
        assertEquals("Happy", shown.get(1));
        assertEquals("Bryggen", shown.get(2));
        // Shows whole degrees with the hemisphere, so 60.3954 and 5.3259 become 60°N and 5°E.
        assertEquals("60\u00b0N 5\u00b0E", shown.get(3));
        assertTrue(shown.get(4), shown.get(4).startsWith("Today "));

        mode("Offline");
        select(menu, "Tools");
        select(waitFor("Tools"), "Memory/net usage");
        StringItem usage = (StringItem) ((Form) waitFor("Memory/net usage")).get(3);
        assertEquals("Approx. net usage", usage.getLabel());
        // The usage text starts with a number, which must be above zero after the traffic above.
        assertTrue(usage.getText(), Integer.parseInt(usage.getText().split(" ")[0]) > 0);
    }

    @Test
    public void friendsModeFallsBackOnRefusedLoginAndServerProblems() throws Exception {
        // A refused login shows Incorrect login and puts the mode entry back to Private.
        details("anna@example.com", "wrong");
        mode("Friends");
        waitFor("Incorrect login");
        until(() -> "Mode: Private".equals(menu.getString(0)), "Mode: Private");

        details("anna@example.com", "");
        mode("Friends");
        waitFor("Missing login data");
        until(() -> "Mode: Private".equals(menu.getString(0)), "Mode: Private"); // Friends logs in next

        // A server that answers something else, then none at all.
        details("anna@example.com", "annapass");
        // Answers 200 with an 8-byte body that the client does not accept as a server reply, so
        // Friends fails with Server problems.
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", x -> {
            x.sendResponseHeaders(200, 8);
            x.getResponseBody().write("Welcome!".getBytes());
            x.close();
        });
        other.start();
        proxy(other.getAddress().getPort());
        try {
            mode("Friends");
            waitFor("Server problems");
            until(() -> "Mode: Private".equals(menu.getString(0)), "Mode: Private");
            // With nothing listening on the proxied port, the same alert follows.
            other.stop(0);
            mode("Friends");
            waitFor("Server problems");
            until(() -> "Mode: Private".equals(menu.getString(0)), "Mode: Private");
        } finally {
            // Points HTTP back at the stub server for the tests that follow.
            proxy(port);
        }
    }

    @Test
    public void buddyUpdateMatchesNameRegardlessOfCase() throws Exception {
        Method add = BuddyLocator2.class.getDeclaredMethod("addBuddy", String.class);
        add.setAccessible(true);
        // addBuddy is private. Called with a mixed-case name, it keeps that case, as the
        // exact-match lookup in buddy() below shows.
        add.invoke(midlet, "Carol@Example.COM");
        select(menu, "Buddy list");
        select(waitFor("Buddy list menu"), "Buddy list");
        List shown = waitFor("Buddy list");
        Vector update = new Vector();
        update.addElement(new Buddy("carol@example.com", "Caro", 5L, 5.3, 60.4, 10, "Home", "Busy", true));
        // The update names Carol in lower case and goes straight to onServerEvent.
        midlet.onServerEvent(new Event(1, 0, update));
        Buddy carol = buddy("Carol@Example.COM");
        assertEquals("Caro", carol.getNick());
        assertEquals(60.4, carol.getLatitude(), 0);
        assertTrue(carol.isActive());
        // The list on the screen is drawn anew with the update.
        assertTrue(entries(waitUntil(d -> d != shown && d instanceof List)).contains("Caro"));
        // A HashSet lookup uses hashCode as well as equals, so both must match the names
        // regardless of case.
        assertTrue(new java.util.HashSet<>(update).contains(new Buddy("", "Carol@Example.COM")));
    }

    @Test
    public void stopEndsTheThread() throws Exception {
        LocationThread client = new LocationThread(midlet, false);
        client.setPhoneNo("anna@example.com");
        client.setPassword("annapass");
        Thread thread = new Thread(client);
        int before = BuddyLocator2.netUsage;
        thread.start();
        // Traffic shows the run loop is under way before stop is called.
        until(() -> BuddyLocator2.netUsage > before, "net usage");
        assertTrue(client.isRunning());
        client.stop();
        thread.join(5000);
        assertFalse(thread.isAlive());
        assertFalse(client.isRunning());
    }

    /**
     * Sets mood, address and password only; the other fields keep whatever an earlier test left.
     */
    private static void details(String email, String password) {
        select(menu, "Your details");
        Form form = waitFor("Your details");
        ((TextField) form.get(1)).setString("Fine");
        ((TextField) form.get(3)).setString(email);
        ((TextField) form.get(4)).setString(password);
        command(form, "Ok");
    }

    /**
     * Entry 0 of the main menu is the Mode line, which opens the Mode list.
     */
    private static void mode(String mode) {
        select(menu, 0);
        select(waitFor("Mode"), mode);
    }

    /**
     * Matches the name exactly, case included, and returns null when no buddy has it.
     */
    private static Buddy buddy(String name) {
        try {
            Method m = BuddyLocator2.class.getDeclaredMethod("getBuddies");
            m.setAccessible(true);
            for (Buddy b : (Buddy[]) m.invoke(midlet)) {
                if (name.equals(b.getName())) {
                    return b;
                }
            }
            return null;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
