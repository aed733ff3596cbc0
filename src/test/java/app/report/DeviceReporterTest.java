/*
 * Boots a headless emulator that hosts an empty MIDlet and starts an HTTP server for the survey.
 * It then runs DeviceReporter on a freshly shown canvas and checks the uploaded report that
 * SurveyHandler captured. The report is read as CRLF-separated lines of the form key|1.0|value.
 * The tests check its entries, the saved copy, the hardware id kept in a record store across two
 * surveys, and an upload with an empty job list. Both tests share the emulator and server that are
 * set up once for the class.
 */
package app.report;

import static com.dalvivik.buddylocator2.MidletDriver.stubServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.nio.file.Files;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import stubs.StubServer;
import stubs.SurveyHandler;

/** DeviceReporter against the survey stand-in, inside a MIDlet booted headless. */
public class DeviceReporterTest {

    /** The smallest MIDlet to host the survey, as an application would. */
    public static class Host extends MIDlet {
        /**
         * The lifecycle does nothing; the tests take this instance from
         * MIDletBridge.getCurrentMIDlet and drive each survey themselves.
         */
        protected void startApp() {
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean unconditional) {
        }
    }

    private static HttpServer server;

    @BeforeClass
    public static void boot() throws Exception {
        // The server is started before the emulator boots, so it already answers when a survey
        // runs; stop() shuts it down after all tests.
        server = stubServer();
        Headless.main(new String[] {"--appclassloader", "system", Host.class.getName()});
    }

    @AfterClass
    public static void stop() {
        // A delay of 0 stops the server at once without waiting for open exchanges.
        server.stop(0);
    }

    private static String survey(MIDlet midlet) throws InterruptedException {
        Canvas canvas = new Canvas() {
            protected void paint(Graphics g) {
            }
        };
        Display.getDisplay(midlet).setCurrent(canvas);
        // Polls every 20 ms for up to 5000 ms until the canvas is shown; after the deadline the
        // survey runs anyway.
        for (long end = System.currentTimeMillis() + 5000; !canvas.isShown() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        new DeviceReporter("ACME", "Survey test", "1.2", "http://devicesurvey.example", midlet, canvas, false).run();
        // A static field set by the handler, so it holds the latest upload from any survey.
        String report = SurveyHandler.lastReport;
        // The reported Screen.Canvas.Height must equal the canvas height after the run, so the
        // reporter must leave the canvas in the mode in which the height was measured.
        assertEquals("canvas back in normal mode", item(report, "Screen.Canvas.Height"), "" + canvas.getHeight());
        return report;
    }

    private static String item(String report, String key) {
        for (String line : report.split("\r\n")) {
            // For example, "App.name|1.0|Survey test" yields "Survey test": the substring skips
            // the key plus the five characters of "|1.0|". A missing key gives null.
            if (line.startsWith(key + "|1.0|")) {
                return line.substring(key.length() + 5);
            }
        }
        return null;
    }

    @Test
    public void surveyIsUploadedWithJobAnswersAndKeepsTheHardwareId() throws Exception {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        String report = survey(midlet);
        assertEquals("ACME", item(report, "App.company"));
        assertEquals("Survey test", item(report, "App.name"));
        assertEquals("1.2", item(report, "App.version"));
        assertTrue(Long.parseLong(item(report, "Runtime.totalMemory")) > 0);
        assertTrue(Long.parseLong(item(report, "Runtime.freeMemory")) > 0);
        assertTrue(Long.parseLong(item(report, "Runtime.CPUInt")) > 0);
        assertEquals("true", item(report, "Screen.isColor"));
        // The canvas must be shorter than the full screen height.
        assertTrue(Integer.parseInt(item(report, "Screen.Canvas.Height"))
                < Integer.parseInt(item(report, "Screen.Height")));
        assertEquals("TRUE", item(report, "JSR.118"));
        assertEquals("TRUE", item(report, "JSR.082"));
        assertEquals("FALSE", item(report, "JSR.184"));
        // found by its JSR-257 class (test stand-in javax.microedition.contactless.ContactlessException)
        assertEquals("TRUE", item(report, "JSR.257"));
        assertEquals("MIDP2", item(report, "MBZ.MIDP"));
        // The saved copy lies in the stubs.survey.dir directory, or "target" by default, and must
        // match the report byte for byte when read as ISO-8859-1.
        File saved = new File(System.getProperty("stubs.survey.dir", "target"), "survey-report.txt");
        assertEquals(report, new String(Files.readAllBytes(saved.toPath()), "ISO-8859-1"));
        // one answer for each job of the jobs file
        assertEquals("TRUE", item(report, "javax.microedition.lcdui.game.GameCanvas"));
        // A missing class is reported as FALSE, followed by the exception's class name.
        assertTrue(item(report, "com.nokia.mid.sound.Sound").startsWith("FALSE|java.lang.ClassNotFoundException"));
        assertEquals(System.getProperty("microedition.platform"), item(report, "MEPROP.microedition.platform"));
        assertEquals("en", item(report, "MEPROP.microedition.locale"));
        assertEquals("TRUE", item(report, "JSR.139"));
        assertTrue(item(report, "JSR.180").startsWith("FALSE|"));

        // the hardware id from jobs.php is sent back and kept in the "mobilezoo" store
        String hid = SurveyHandler.lastHid;
        assertEquals(hid, item(report, "HID"));
        assertEquals("null", item(report, "UID"));
        // Opening with false needs the store to exist already; record 1 must hold the hardware id.
        RecordStore store = RecordStore.openRecordStore("mobilezoo", false);
        assertEquals(hid, new String(store.getRecord(1)));
        store.closeRecordStore();
        // Kept so that it can be compared with the second survey's item count.
        String items = item(report, "NITEMS");
        // a later survey reads it from the store and sends it again, with none of the first survey's items
        report = survey(midlet);
        assertEquals(hid, item(report, "HID"));
        assertEquals("null", item(report, "UID"));
        assertEquals(items, item(report, "NITEMS"));
    }

    @Test
    public void surveyWithAnEmptyJobListIsUploaded() throws Exception {
        File data = Files.createTempDirectory("survey").toFile();
        // An empty jobs file is written in a fresh temporary directory, and dataDir is pointed
        // there so the server serves it.
        Files.write(new File(data, "survey-jobs.txt").toPath(), new byte[0]);
        File jobs = StubServer.dataDir;
        StubServer.dataDir = data;
        // Cleared so that a report left from the other test cannot make this one pass.
        SurveyHandler.lastReport = null;
        try {
            assertEquals("ACME", item(survey(MIDletBridge.getCurrentMIDlet()), "App.company"));
        } finally {
            // Restores the jobs directory and deletes the store, so a later survey starts without
            // a stored hardware id.
            StubServer.dataDir = jobs;
            RecordStore.deleteRecordStore("mobilezoo");
        }
    }
}
