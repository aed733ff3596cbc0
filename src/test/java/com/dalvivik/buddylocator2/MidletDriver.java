package com.dalvivik.buddylocator2;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

import stubs.StubServer;

/** Tests' helper: boots a MIDlet headless (HOST.md) and drives its screens; waits end after 15 s. */
public final class MidletDriver {

    private static MIDlet midlet;

    /** Starts the stub server on the data of stubs/ and points the code's fixed hosts at it. */
    public static HttpServer stubServer() throws IOException {
        HttpServer server = StubServer.start(0, new File("../stubs/data"));
        proxy(server.getAddress().getPort());
        return server;
    }

    /** Routes HTTP to a server on this machine through the JVM proxy settings (HOST.md). */
    public static void proxy(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        System.setProperty("http.nonProxyHosts", "");
    }

    /** Boots the MIDlet class; args go before it (e.g. "--rms", "file"). */
    public static MIDlet start(String midletClass, String... args) {
        ArrayList<String> all = new ArrayList<>(Arrays.asList("--appclassloader", "system"));
        all.addAll(Arrays.asList(args));
        all.add(midletClass);
        Headless.main(all.toArray(new String[0]));
        return midlet = MIDletBridge.getCurrentMIDlet();
    }

    /** Boots the main MIDlet: its splash, skipped by a key, then its main menu. */
    public static List boot(String... args) {
        start(BuddyLocator2.class.getName(), args);
        waitFor(com.dalvivik.splash.SplashCanvas.class);
        key(Canvas.FIRE);
        return waitFor("BuddyLocator 2");
    }

    public static DisplayAccess access() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    public static Displayable current() {
        return access().getCurrent();
    }

    public static <T extends Displayable> T waitFor(Class<T> type) {
        return type.cast(poll(type::isInstance, type.getSimpleName()));
    }

    public static <T extends Displayable> T waitFor(String title) {
        return poll(d -> d != null && title.equals(d.getTitle()), title);
    }

    /** Waits for a screen that passes the test (a new one: d -> d != old). */
    public static <T extends Displayable> T waitUntil(Predicate<Displayable> wanted) {
        return poll(wanted, "a screen");
    }

    /** Waits until the condition holds. */
    public static void until(BooleanSupplier condition, String what) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("waited for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Displayable> T poll(Predicate<Displayable> wanted, String what) {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; ) {
            if (wanted.test(current())) {
                return (T) current();
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        Displayable d = current();
        throw new AssertionError("no " + what + ", screen: " + d + (d == null ? "" : " " + d.getTitle()));
    }

    /** Runs the screen's command of that label on this thread, as the skin runs it on AWT's. */
    public static void command(Displayable d, String label) {
        for (Command c : commands(d)) {
            if (c != null && label.equals(c.getLabel())) {
                access().commandAction(c, d);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + d.getTitle());
    }

    /** Selects the entry and runs the list's select command. */
    public static void select(List list, int index) {
        list.setSelectedIndex(index, true);
        Command select = (Command) get(List.class, list, "selCommand");
        onEventThread(() -> access().commandAction(select != null ? select : List.SELECT_COMMAND, list));
    }

    public static void select(List list, String entry) {
        int i = entries(list).indexOf(entry);
        if (i < 0) {
            throw new AssertionError(entry + " not in " + entries(list));
        }
        select(list, i);
    }

    public static java.util.List<String> entries(List list) {
        ArrayList<String> result = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            result.add(list.getString(i));
        }
        return result;
    }

    /** Presses and releases the key of a game action (Canvas.FIRE, UP, ...). */
    public static void key(int gameAction) {
        keyCode(DeviceFactory.getDevice().getInputMethod().getKeyCode(gameAction));
    }

    /** Presses and releases a key code (Canvas.KEY_NUM1, ...). */
    public static void keyCode(int code) {
        onEventThread(() -> {
            access().keyPressed(code);
            access().keyReleased(code);
        });
    }

    /** Runs the action on the event thread, as the phone runs key and command events; waits for it. */
    public static void onEventThread(Runnable action) {
        Throwable[] failure = new Throwable[1];
        CountDownLatch done = new CountDownLatch(1);
        access().getDisplay().callSerially(() -> {
            try {
                action.run();
            } catch (Throwable t) {
                failure[0] = t;
            }
            done.countDown();
        });
        try {
            if (!done.await(15, TimeUnit.SECONDS)) {
                throw new AssertionError("event thread busy");
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
    }

    /** A field, private ones too (e.g. a screen that the GUI keeps). */
    public static Object get(Class<?> owner, Object target, String name) {
        try {
            Field f = owner.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static java.util.List<Command> commands(Displayable d) {
        try {
            Method m = Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            ArrayList<Command> result = new ArrayList<>((Vector<Command>) m.invoke(d));
            if (d instanceof List) {
                result.add((Command) get(List.class, d, "selCommand"));
            }
            return result;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
