package com.dalvivik.buddylocator2;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/**
 * Test helper: boots a MIDlet headless in MicroEmulator (HOST.md) and drives its screens through
 * their commands and keys. Waits poll for at most 15 seconds.
 */
public final class MidletDriver {

    private static MIDlet midlet;

    private MidletDriver() {
    }

    /** Boots the MIDlet class headless; extra arguments go before it (e.g. "--rms", "file"). */
    public static MIDlet start(String midletClass, String... args) {
        ArrayList<String> all = new ArrayList<>(Arrays.asList("--appclassloader", "system"));
        all.addAll(Arrays.asList(args));
        all.add(midletClass);
        Headless.main(all.toArray(new String[0]));
        midlet = MIDletBridge.getCurrentMIDlet();
        return midlet;
    }

    /** Boots the main MIDlet, waits for its splash and then its main menu (a key skips the wait). */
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

    /** Waits until the current screen is of the class. */
    public static <T extends Displayable> T waitFor(Class<T> type) {
        return type.cast(poll(d -> type.isInstance(d), type.getSimpleName()));
    }

    /** Waits until the current screen has the title. */
    @SuppressWarnings("unchecked")
    public static <T extends Displayable> T waitFor(String title) {
        return (T) poll(d -> d != null && title.equals(d.getTitle()), "title " + title);
    }

    /** Waits until the current screen passes the test (e.g. a new screen: d -> d != old). */
    @SuppressWarnings("unchecked")
    public static <T extends Displayable> T waitUntil(java.util.function.Predicate<Displayable> wanted) {
        return (T) poll(wanted, "a screen");
    }

    private static Displayable poll(java.util.function.Predicate<Displayable> wanted, String what) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            Displayable d = current();
            if (wanted.test(d)) {
                return d;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        Displayable d = current();
        throw new AssertionError("waited for " + what + ", screen is " + d
                + (d == null ? "" : " titled " + d.getTitle()));
    }

    /** Runs the screen's command of that label (List select commands included). */
    public static void command(Displayable d, String label) {
        for (Command c : commands(d)) {
            if (c != null && label.equals(c.getLabel())) {
                access().commandAction(c, d);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + d.getTitle());
    }

    /** Selects the list's entry and runs the list's select command. */
    public static void select(List list, int index) {
        list.setSelectedIndex(index, true);
        Command select = (Command) get(List.class, list, "selCommand");
        access().commandAction(select != null ? select : List.SELECT_COMMAND, list);
    }

    /** Selects the entry with that text. */
    public static void select(List list, String text) {
        int i = entries(list).indexOf(text);
        if (i < 0) {
            throw new AssertionError(text + " not in " + entries(list));
        }
        select(list, i);
    }

    /** The texts of the list's entries. */
    public static java.util.List<String> entries(List list) {
        ArrayList<String> result = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            result.add(list.getString(i));
        }
        return result;
    }

    /** Presses and releases a key given as a game action (Canvas.FIRE, UP, ...). */
    public static void key(int gameAction) {
        keyCode(DeviceFactory.getDevice().getInputMethod().getKeyCode(gameAction));
    }

    /** Presses and releases a key code (e.g. Canvas.KEY_NUM1). */
    public static void keyCode(int code) {
        access().keyPressed(code);
        access().keyReleased(code);
    }

    /** A field of an object, private ones too (e.g. a screen the GUI keeps). */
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
