/*
 * Shows a canvas with a one-line status text, runs the device survey once on a background thread,
 * then changes the text and repaints. The Exit command ends the MIDlet.
 */
package example;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import app.report.DeviceReporter;

/**
 * Example: runs the device survey (app.report.DeviceReporter) once, with this MIDlet and its
 * Canvas, against the survey server http://devicesurvey.example.
 */
public class SurveyMIDlet extends MIDlet implements CommandListener, Runnable {

    /**
     * Stays null until the first startApp. It is the guard that keeps a resumed MIDlet from
     * building a second canvas or starting a second survey.
     */
    private Canvas canvas = null;

    /**
     * Written by the survey thread and read by paint on the UI thread.
     */
    private String state = "Device survey running...";

    protected void startApp() {
        if (canvas != null) {
            return;
        }
        canvas = new Canvas() {
            protected void paint(Graphics g) {
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, getWidth(), getHeight());
                g.setColor(0x000000);
                g.drawString(state, 2, 2, Graphics.TOP | Graphics.LEFT);
            }
        };
        canvas.addCommand(new Command("Exit", Command.EXIT, 1));
        canvas.setCommandListener(this);
        Display.getDisplay(this).setCurrent(canvas);
        // The survey runs off the event thread, so startApp returns and the canvas can be shown
        // and painted while the survey blocks.
        new Thread(this).start();
    }

    public void run() {
        new DeviceReporter("Example Company", "SurveyMIDlet", "1.0",
                "http://devicesurvey.example", this, canvas, false).run();
        state = "Device survey done";
        canvas.repaint();
    }

    public void commandAction(Command c, Displayable d) {
        // Exit is the only command added, so any command ends the MIDlet.
        notifyDestroyed();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
