/*
 * Builds a text report of the handset's capabilities and posts it to a survey server over HTTP.
 * run drives one whole pass. First fetchJobs GETs a job list and a hardware id from baseUrl. Then
 * run records memory, a one-second loop count, screen and canvas sizes, the fixed probes from
 * collectJsrSupport and the result of each server job. Finally uploadReport sends everything. All
 * rows pile up in the static reportItems vector, and each constructor call clears it, so a new
 * instance discards rows built by earlier ones. The upload body is XOR-coded with a per-class-load
 * key, and the job reply with a key taken from its own first byte.
 */
package app.report;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class DeviceReporter implements Runnable {

    /**
     * Low eight bits of the clock at class load, so 0 to 255 and fixed for the life of the class;
     * a reading ending in hex 1A3 gives 0xA3.
     */
    private static int xorKey = (int) System.currentTimeMillis() & 255;

    /**
     * The constant's low byte is zero, so the OR leaves its upper bits intact and the low byte
     * equals xorKey; with key 0xA3 the result is 0x10403A3. It is sent both as the MBZ row and as
     * the mbz-mbz-version header.
     */
    private static int mbzVersion = 0x1040300 | xorKey;

    /**
     * Result text of the last upload: null until uploadReport reports a problem or run finishes,
     * then either "OK" or a message naming the stage that failed. Static, and never cleared by the
     * constructor.
     */
    private static String status = null;

    /**
     * Set to true by either request once its connection is opened; volatile so other threads see
     * the write without locking.
     */
    private static volatile boolean connected = false;

    /**
     * Ordered key/value rows shared by every instance because it is static; the upload sends them
     * in insertion order after five header rows.
     */
    private static Vector reportItems = new Vector();

    /**
     * Measured in both normal and full-screen mode by run; must be non-null by then, because the
     * getWidth and getHeight calls are not guarded.
     */
    private static Canvas canvas = null;

    /**
     * Used only to obtain the Display for the colour and alpha queries.
     */
    private static MIDlet midlet = null;

    /**
     * Mode the canvas is left in after run: when false, run switches it back out of full-screen
     * after measuring.
     */
    private static boolean fullScreenMode = false;

    /**
     * company, appName and appVersion are copied into the App rows and into request headers; a
     * null becomes the text "null" through StringBuffer.append.
     */
    private static String company = null;

    private static String appName = null;

    private static String appVersion = null;

    /**
     * Default server root, replaced by the constructor; both request URLs are formed by appending
     * a path to it.
     */
    private String baseUrl = "http://devicesurvey.example";

    /**
     * Computed from the default baseUrl while fields are initialised, before the constructor body
     * replaces baseUrl; uploadReport later overwrites it with the upload path.
     */
    private String uploadUrl = new StringBuffer().append(baseUrl)
            .append("/jobs.php").toString();

    /**
     * Reset to null by the constructor and sent as the UID row and the mbz-app-uid header, where
     * null shows up as "null".
     */
    private String uid = null;

    /**
     * Eight-character id that fetchJobs loads from the record store or takes from the server
     * reply; once set, it is kept for this instance and sent by uploadReport.
     */
    private String hid = null;

    /**
     * Clears the shared report first, so the three App rows start a fresh list. Appending to ""
     * through StringBuffer stores "null" instead of a null value when an argument is null.
     */
    public DeviceReporter(String company0, String appName0,
            String appVersion0, String baseUrl0, MIDlet midlet0,
            Canvas canvas0, boolean fullScreenMode0) {
        reportItems.removeAllElements();
        company = company0;
        appName = appName0;
        appVersion = appVersion0;
        reportItems.addElement(new ReportItem("App.company",
                new StringBuffer().append("").append(company0).toString()));
        reportItems.addElement(new ReportItem("App.name", new StringBuffer()
                .append("").append(appName0).toString()));
        reportItems.addElement(new ReportItem("App.version", new StringBuffer()
                .append("").append(appVersion0).toString()));
        baseUrl = baseUrl0;
        canvas = canvas0;
        midlet = midlet0;
        fullScreenMode = fullScreenMode0;
        uid = null;
    }

    /**
     * Blocks on two HTTP requests and spins for about a second, so it suits a background thread.
     * Jobs are fetched first so the job loop has input, and the upload comes last so it carries
     * every row added here.
     */
    public final void run() {
        Vector vector = new Vector();
        fetchJobs(vector);
        // Requesting a collection right before the memory reads makes freeMemory reflect a
        // just-collected heap where the runtime honours the call.
        System.gc();
        reportItems.addElement(new ReportItem("Runtime.totalMemory",
                new StringBuffer().append("")
                        .append(Runtime.getRuntime().totalMemory()).toString()));
        reportItems.addElement(new ReportItem("Runtime.freeMemory",
                new StringBuffer().append("")
                        .append(Runtime.getRuntime().freeMemory()).toString()));
        // counts loop iterations done within one second as a CPU speed hint
        int i = 0;
        long time = System.currentTimeMillis();
        // The billion-iteration cap only bounds the loop; it normally exits once more than 1000 ms
        // have passed, so i counts clock checks per second, e.g. 250000 on a device that manages
        // 250000 checks.
        for (int iteration = 0; iteration < 1000000000; iteration++) {
            if (System.currentTimeMillis() - time > 1000L) {
                break;
            }
            i++;
        }
        reportItems.addElement(new ReportItem("Runtime.CPUInt",
                new StringBuffer().append("").append(i).toString()));
        Display display = Display.getDisplay(midlet);
        reportItems.addElement(new ReportItem("Screen.isColor",
                new StringBuffer().append("").append(display.isColor())
                        .toString()));
        reportItems.addElement(new ReportItem("Screen.numColors",
                new StringBuffer().append("").append(display.numColors())
                        .toString()));
        // Wrapped so that a runtime failing this call just leaves the row out.
        try {
            reportItems.addElement(new ReportItem("Screen.numAlphaLevels",
                    new StringBuffer().append("")
                            .append(display.numAlphaLevels()).toString()));
        } catch (Exception exception) {
            /* empty */
        }
        // Measure in normal mode first and then in full-screen mode, giving a Canvas size pair and
        // a Screen size pair. A failed mode switch is ignored, and the size is read in whatever
        // mode results.
        try {
            canvas.setFullScreenMode(false);
        } catch (Exception exception) {
            /* empty */
        }
        reportItems.addElement(new ReportItem("Screen.Canvas.Width",
                new StringBuffer().append("")
                        .append(canvas.getWidth()).toString()));
        reportItems
                .addElement(new ReportItem("Screen.Canvas.Height",
                        new StringBuffer().append("")
                                .append(canvas.getHeight())
                                .toString()));
        try {
            canvas.setFullScreenMode(true);
        } catch (Exception exception) {
            /* empty */
        }
        reportItems.addElement(new ReportItem("Screen.Width", new StringBuffer()
                .append("").append(canvas.getWidth())
                .toString()));
        reportItems
                .addElement(new ReportItem("Screen.Height", new StringBuffer()
                        .append("").append(canvas.getHeight())
                        .toString()));
        // Leaves the canvas in the mode the caller asked for, since measuring ended in
        // full-screen.
        if (!fullScreenMode) {
            try {
                canvas.setFullScreenMode(false);
            } catch (Exception exception) {
                /* empty */
            }
        }
        // Fixed probes go in before the server-requested jobs, so their rows precede the job rows
        // in the upload.
        collectJsrSupport();
        // jobs: 'c' = class to look up, 'p' = system property, 'j' = JSR number and class
        int jobCount = vector.size();
        ReportItem ri = null;
        // Empty jobs are skipped because charAt(0) would throw. A job whose first character is not
        // c, p or j matches no case and adds nothing.
        for (int index = 0; index < jobCount; index++) {
            String job = (String) vector.elementAt(index);
            if (job.length() == 0) {
                continue;
            }
            switch (job.charAt(0)) {
            case 'c': {
                String className = job.substring(1);
                String result;
                try {
                    // Success of Class.forName counts as present. A failure stores FALSE plus the
                    // exception text, e.g. "FALSE|java.lang.ClassNotFoundException: x.Y".
                    Class.forName(className);
                    result = "TRUE";
                } catch (Exception exception) {
                    result = new StringBuffer().append("FALSE|")
                            .append(exception).toString();
                }
                ri = new ReportItem(className, result);
                reportItems.addElement(ri);
                break;
            }
            case 'p': {
                String propertyName = job.substring(1);
                // An undefined property yields a row whose value is null.
                String propertyValue = System.getProperty(propertyName);
                ri = new ReportItem(new StringBuffer().append("MEPROP.")
                        .append(propertyName).toString(), propertyValue);
                reportItems.addElement(ri);
                break;
            }
            case 'j':
                try {
                    // For a job like "j75-a.B", the first dash splits it into number "75" and
                    // class "a.B", giving the row key JSR.75. With no dash, indexOf returns -1,
                    // substring throws, and the outer catch logs the job and skips it.
                    int dash = job.indexOf("-");
                    String jsrNumber = job.substring(1, dash);
                    String className = job.substring(dash + 1);
                    String result;
                    try {
                        Class.forName(className);
                        result = "TRUE";
                    } catch (Exception exception) {
                        result = new StringBuffer().append("FALSE|")
                                .append(exception).toString();
                    }
                    ri = new ReportItem(new StringBuffer().append("JSR.")
                            .append(jsrNumber).toString(), result);
                    reportItems.addElement(ri);
                } catch (Exception exception) {
                    System.out.println(new StringBuffer().append("Exception ")
                            .append("JSR").append(":").append(exception)
                            .toString());
                }
                break;
            }
        }
        // uploadReport reports its own failures through status and its return value rather than
        // throwing, so this catch only sees unexpected errors. A status still null afterwards
        // means no stage reported a problem.
        try {
            uploadReport(reportItems);
            if (status == null) {
                status = "OK";
            }
        } catch (Exception exception) {
            status = new StringBuffer().append("KO:").append(exception)
                    .toString();
        }
    }

    /**
     * Appends a fixed sequence of capability rows to reportItems, each TRUE or FALSE. A row is
     * decided by a substring of microedition.profiles, by whether Class.forName finds a class, or
     * by whether a system property is defined. The HTTPS row also keeps the exception text after
     * FALSE. JSR.184 additionally gets one row per Graphics3D property.
     */
    private static void collectJsrSupport() {
        ReportItem ri = null;
        String profiles = System.getProperty("microedition.profiles");
        String supported;
        // indexOf is a plain substring test, so a profile list such as "MIDP-2.0 MIDP-1.0" sets
        // both JSR.037 and JSR.118 to TRUE.
        if (profiles.indexOf("MIDP-1.0") >= 0) {
            supported = "TRUE";
        } else {
            supported = "FALSE";
        }
        ri = new ReportItem("JSR.037", supported);
        reportItems.addElement(ri);
        if (profiles.indexOf("MIDP-2.0") >= 0) {
            supported = "TRUE";
        } else {
            supported = "FALSE";
        }
        ri = new ReportItem("JSR.118", supported);
        reportItems.addElement(ri);
        if (profiles.indexOf("MIDP-3.0") >= 0) {
            supported = "TRUE";
        } else {
            supported = "FALSE";
        }
        ri = new ReportItem("JSR.271", supported);
        reportItems.addElement(ri);
        try {
            Class.forName("javax.microedition.io.SocketConnection");
            supported = "TRUE";
        } catch (Exception exception) {
            supported = "FALSE";
        }
        ri = new ReportItem("TCP", supported);
        reportItems.addElement(ri);
        try {
            Class.forName("javax.microedition.io.UDPDatagramConnection");
            supported = "TRUE";
        } catch (Exception exception) {
            supported = "FALSE";
        }
        ri = new ReportItem("UDP", supported);
        reportItems.addElement(ri);
        try {
            Class.forName("javax.microedition.io.HttpsConnection");
            supported = "TRUE";
        } catch (Exception exception) {
            supported = new StringBuffer().append("FALSE|").append(exception)
                    .toString();
        }
        ri = new ReportItem("HTTPS", supported);
        reportItems.addElement(ri);
        try {
            Class.forName("javax.microedition.pim.PIM");
            supported = "TRUE";
        } catch (Exception exception) {
            supported = "FALSE";
        }
        ri = new ReportItem("JSR.075", supported);
        reportItems.addElement(ri);
        try {
            Class.forName("javax.wireless.messaging.MessageConnection");
            supported = "TRUE";
        } catch (Exception exception) {
            supported = "FALSE";
        }
        ri = new ReportItem("JSR.120", supported);
        reportItems.addElement(ri);
        // These capabilities are detected by a defined system property rather than by loading a
        // class; any non-null value counts as TRUE.
        if (System.getProperty("wireless.messaging.mms.mmsc") != null) {
            supported = "TRUE";
        } else {
            supported = "FALSE";
        }
        ri = new ReportItem("JSR.205", supported);
        reportItems.addElement(ri);
        try {
            Class.forName("javax.microedition.media.Manager");
            supported = "TRUE";
        } catch (Exception exception) {
            supported = "FALSE";
        }
        ri = new ReportItem("JSR.135", supported);
        reportItems.addElement(ri);
        try {
            Class.forName("javax.bluetooth.LocalDevice");
            supported = "TRUE";
        } catch (Exception exception) {
            supported = "FALSE";
        }
        ri = new ReportItem("JSR.082", supported);
        reportItems.addElement(ri);
        try {
            Class.forName("java.security.KeyFactory");
            supported = "TRUE";
        } catch (Exception exception) {
            supported = "FALSE";
        }
        ri = new ReportItem("JSR.177", supported);
        reportItems.addElement(ri);
        try {
            // JSR.184 TRUE is added before the properties are read. If getProperties or a value's
            // toString then throws, the catch adds a second JSR.184 row with FALSE, so both rows
            // can appear.
            Class.forName("javax.microedition.m3g.Graphics3D");
            ri = new ReportItem("JSR.184", "TRUE");
            reportItems.addElement(ri);
            Hashtable hashtable = Graphics3D.getProperties();
            Enumeration enumeration = hashtable.keys();
            while (enumeration.hasMoreElements()) {
                String propertyKey = (String) enumeration.nextElement();
                // Each property becomes its own row keyed JSR.184.<name>, valued by the property
                // object's toString.
                ri = new ReportItem(new StringBuffer().append("JSR.184.")
                        .append(propertyKey).toString(), hashtable.get(
                        propertyKey).toString());
                reportItems.addElement(ri);
            }
        } catch (Exception exception) {
            ri = new ReportItem("JSR.184", "FALSE");
            reportItems.addElement(ri);
        }
        try {
            Class.forName("com.mascotcapsule.micro3d.v3.Graphics3D");
            supported = "TRUE";
        } catch (Exception exception) {
            supported = "FALSE";
        }
        ri = new ReportItem("HiCorp_MascotCapsule_3_0", supported);
        reportItems.addElement(ri);
        try {
            Class.forName("java.awt.Graphics2D");
            supported = "TRUE";
        } catch (Exception exception) {
            supported = "FALSE";
        }
        ri = new ReportItem("JSR.129", supported);
        reportItems.addElement(ri);
        try {
            Class.forName("java.awt.image.BufferedImage");
            supported = "TRUE";
        } catch (Exception exception) {
            supported = "FALSE";
        }
        ri = new ReportItem("JSR.209", supported);
        reportItems.addElement(ri);
        if (System.getProperty("microedition.location.version") != null) {
            supported = "TRUE";
        } else {
            supported = "FALSE";
        }
        ri = new ReportItem("JSR.179", supported);
        reportItems.addElement(ri);
        if (System.getProperty("microedition.jtwi.version") != null) {
            supported = "TRUE";
        } else {
            supported = "FALSE";
        }
        ri = new ReportItem("JSR.185", supported);
        reportItems.addElement(ri);
        if (System.getProperty("CHAPI-version") != null) {
            supported = "TRUE";
        } else {
            supported = "FALSE";
        }
        ri = new ReportItem("JSR.211", supported);
        reportItems.addElement(ri);
        try {
            Class.forName("com.nokia.mid.ui.DeviceControl");
            supported = "TRUE";
        } catch (Exception exception) {
            supported = "FALSE";
        }
        ri = new ReportItem("Nokia.UI", supported);
        reportItems.addElement(ri);
        try {
            Class.forName("javax.microedition.m2g.SVGImage");
            supported = "TRUE";
        } catch (Exception exception) {
            supported = "FALSE";
        }
        ri = new ReportItem("JSR.226", supported);
        reportItems.addElement(ri);
        try {
            Class.forName("javax.microedition.contactless.ContactlessException");
            supported = "TRUE";
        } catch (Exception exception) {
            supported = "FALSE";
        }
        ri = new ReportItem("JSR.257", supported);
        reportItems.addElement(ri);
    }

    /**
     * Inserts five header rows at indices 0 to 4, then writes every row as key|1.0|value plus CR
     * LF. itemCount is read before the inserts, so NITEMS counts only the collected rows: 40 rows
     * become 45 lines with NITEMS 40. The inserts change the caller's vector in place.
     */
    private byte[] encodePayload(Vector vector) {
        int itemCount = vector.size();
        vector.insertElementAt(new ReportItem("MBZ", new StringBuffer().append(
                "").append(mbzVersion).toString()), 0);
        vector.insertElementAt(new ReportItem("UID", uid), 1);
        vector.insertElementAt(new ReportItem("HID", hid), 2);
        vector.insertElementAt(new ReportItem("MBZ.MIDP", "MIDP2"), 3);
        vector.insertElementAt(new ReportItem("NITEMS", new StringBuffer()
                .append("").append(itemCount).toString()), 4);
        int total = vector.size();
        // Each row rebuilds the whole accumulated string, so the work grows with the square of the
        // report length.
        String string = "";
        for (int index = 0; index < total; index++) {
            ReportItem ri = (ReportItem) vector.elementAt(index);
            string = new StringBuffer().append(string)
                    .append(new StringBuffer().append(ri.key).append("|")
                            .append("1.0").append("|").append(ri.value)
                            .append("\r\n").toString()).toString();
        }
        // getBytes uses the platform default encoding, so characters outside single-byte ranges
        // may come out as several bytes.
        byte[] data = string.getBytes();
        // XOR with the key sent in the low byte of mbzVersion, kept to 7 bits
        for (int index = 0; index < data.length; index++) {
            // The mask clears the top bit after the XOR: 'A' (0x41) with key 0xA3 gives 0xE2,
            // masked to 0x62. XORing 0x62 with the key's low seven bits (0x23) restores 0x41, but
            // any byte above 127 loses its top bit.
            data[index] = (byte) ((data[index] ^ xorKey) & 127);
        }
        return data;
    }

    /**
     * POSTs the encoded report to baseUrl plus the upload path and returns the response body as
     * text, or a status message on failure. Opening, header setup, writing, response code and
     * reading each have their own catch. Each catch stores a message in status and returns it, so
     * no exception escapes. A non-200 code is recorded in status, but the body is still read and
     * returned.
     */
    private String uploadReport(Vector vector) {
        StringBuffer sb = new StringBuffer();
        // Encoding comes first so the Content-Length header can carry the exact byte count.
        byte[] data = encodePayload(vector);
        HttpConnection conn = null;
        uploadUrl = new StringBuffer().append(baseUrl).append(
                "/hunterupload1.4.php").toString();
        InputStream inStream = null;
        try {
            conn = (HttpConnection) Connector.open(uploadUrl);
            connected = true;
        } catch (Exception e) {
            status = new StringBuffer().append("Upload, opening socket (r=")
                    .append(this).append(") ").append(uploadUrl).append(": ")
                    .append(e).toString();
            System.err.println(status);
            e.printStackTrace();
            return status;
        }
        // Connector.open may return null without throwing; that case gets its own status message.
        if (conn == null) {
            status = new StringBuffer().append(
                    "Upload, no socket available on ").append(uploadUrl)
                    .toString();
            System.err.println(status);
            return status;
        }
        DataOutputStream dos = null;
        try {
            conn.setRequestMethod("POST");
            conn.setRequestProperty("mbz-app-company", new StringBuffer()
                    .append("").append(company).toString());
            conn.setRequestProperty("mbz-app-name", new StringBuffer()
                    .append("").append(appName).toString());
            conn.setRequestProperty("mbz-app-version", new StringBuffer()
                    .append("").append(appVersion).toString());
            conn.setRequestProperty("mbz-app-uid", new StringBuffer()
                    .append("").append(uid).toString());
            conn.setRequestProperty("mbz-app-hid", new StringBuffer()
                    .append("").append(hid).toString());
            conn.setRequestProperty("mbz-mbz-version", new StringBuffer()
                    .append("").append(mbzVersion).toString());
            conn.setRequestProperty("mbz-mbz-midp", "MIPD2");
            conn.setRequestProperty("Content-Length", Integer.toString(data.length));
            conn.setRequestProperty("Connection", "close");
            conn.setRequestProperty("Accept", "application/octet-stream");
            dos = conn.openDataOutputStream();
        } catch (Exception e) {
            status = new StringBuffer().append(
                    "Upload, open output stream : ").append(e).toString();
            System.err.println(status);
            e.printStackTrace();
            return status;
        }
        try {
            // write in chunks of 1024 bytes
            int offset = 0;
            int remaining = data.length;
            while (remaining > 0) {
                if (remaining <= 1024) {
                    dos.write(data, offset, remaining);
                    break;
                }
                dos.write(data, offset, 1024);
                offset += 1024;
                remaining -= 1024;
            }
        } catch (Exception e) {
            status = "Cannot access to the Internet: Please Check your Phone Java or Internet settings, and choose or configure the access point related to your operator prior to retry.";
            System.err.println(status);
            e.printStackTrace();
            return status;
        }
        int responseCode;
        try {
            // Asking for the response code completes the request and waits for the server's reply.
            responseCode = conn.getResponseCode();
            if (responseCode != HttpConnection.HTTP_OK) {
                status = new StringBuffer().append(
                        "===HTTP response code: ").append(responseCode).append(" ")
                        .append(conn.getResponseMessage()).toString();
                System.err.println(status);
            }
        } catch (Exception e) {
            status = new StringBuffer().append("Upload, getresponse : ")
                    .append(e).toString();
            System.err.println(status);
            e.printStackTrace();
            return status;
        }
        // With a positive Content-Length, readBody reads exactly that many bytes or until the
        // stream ends; otherwise bytes are read one at a time until -1. Each byte becomes a char
        // by sign extension without decoding, so bytes above 127 turn into chars from U+FF80 to
        // U+FFFF.
        int length = 0;
        try {
            inStream = conn.openInputStream();
            length = (int) conn.getLength();
            if (length > 0) {
                byte[] bytes = readBody(inStream, length);
                for (int i = 0; i < bytes.length; i++) {
                    sb.append((char) bytes[i]);
                }
            } else {
                int i;
                while ((i = inStream.read()) != -1) {
                    sb.append((char) (byte) i);
                }
            }
            String string = sb.toString();
            return string;
        } catch (Exception e) {
            status = new StringBuffer().append("Upload, reading response body (")
                    .append(length).append("b): ").append(e).toString();
            System.err.println(status);
            e.printStackTrace();
            return status;
        } finally {
            // Runs after both the normal return and the read-failure return. Each close has its
            // own catch so one failing close does not skip the others.
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (Exception exception) {
                }
            }
            if (dos != null) {
                try {
                    dos.close();
                } catch (Exception exception) {
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception exception) {
                }
            }
        }
    }

    /**
     * Reads into a growing buffer in blocks of at most 1024 bytes. A negative length means read to
     * end of stream; otherwise it stops after length bytes, or earlier if the stream ends, so the
     * result can be shorter. Length 1500 reads up to 1024, then caps the next read at 476. Length
     * 0 returns an empty array without reading.
     */
    private static byte[] readBody(InputStream in, int length)
            throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        while (length < 0 || out.size() < length) {
            int max = buffer.length;
            if (length >= 0 && length - out.size() < max) {
                max = length - out.size();
            }
            int read = in.read(buffer, 0, max);
            if (read == -1) {
                break;
            }
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    /**
     * GETs the job list, decodes it, sets hid if needed and appends each job to the given vector,
     * which it also returns. Every failure is only logged to System.err. A failure leaves the
     * vector with whatever was added, possibly nothing, and run then has fewer or no jobs.
     */
    private Vector fetchJobs(Vector vector) {
        HttpConnection conn = null;
        byte[] data = null;
        InputStream inStream = null;
        String string = null;
        try {
            conn = (HttpConnection) Connector.open(new StringBuffer().append(
                    baseUrl).append("/jobs.php").toString());
            conn.setRequestMethod("GET");
            conn.setRequestProperty("mbz-app-company", new StringBuffer()
                    .append("").append(company).toString());
            conn.setRequestProperty("mbz-app-name", new StringBuffer()
                    .append("").append(appName).toString());
            conn.setRequestProperty("mbz-app-version", new StringBuffer()
                    .append("").append(appVersion).toString());
            conn.setRequestProperty("mbz-app-uid", new StringBuffer()
                    .append("").append(uid).toString());
            conn.setRequestProperty("mbz-mbz-version", new StringBuffer()
                    .append("").append(mbzVersion).toString());
            conn.setRequestProperty("mbz-mbz-midp", "MIPD2");
            conn.setRequestProperty("Content-Length", "0");
            conn.setRequestProperty("Connection", "close");
            conn.setRequestProperty("Accept", "application/octet-stream");
            connected = true;
            // Wakes one thread waiting on this reporter's monitor once the request is prepared;
            // notify must hold that monitor, hence the synchronized block.
            synchronized (this) {
                try {
                    notify();
                } catch (Exception exception) {
                    /* empty */
                }
            }
        } catch (Exception e) {
            System.err.println(new StringBuffer()
                    .append("Exception in stage 0, open outputstream : ")
                    .append(e).toString());
        }
        int responseCode;
        try {
            // If Connector.open failed above, conn is still null, so this call throws and the
            // catch returns the vector unchanged.
            responseCode = conn.getResponseCode();
            if (responseCode != HttpConnection.HTTP_OK) {
                System.err.println(new StringBuffer()
                        .append("===HTTP response code: ").append(responseCode).append(" ")
                        .append(conn.getResponseMessage()).toString());
            }
        } catch (Exception e) {
            System.err.println(new StringBuffer()
                    .append("Exception in getresponse : ").append(e).toString());
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception exception) {
                    /* empty */
                }
            }
            return vector;
        }
        try {
            inStream = conn.openInputStream();
            conn.getType();
            int length = (int) conn.getLength();
            // getLength returns -1 when the server sends no length, and readBody then reads to end
            // of stream.
            data = readBody(inStream, length);
            // the first byte XORed with 'M' gives the key for the whole body
            byte decoder = (byte) (data[0] ^ 77 & 255);
            for (int index = 0; index < data.length; index++) {
                data[index] = (byte) (data[index] ^ decoder);
            }
            // Tries record 1 of the existing store. A missing store, a missing record or a record
            // shorter than 8 bytes throws and leaves hid null.
            if (hid == null) {
                RecordStore recordstore = null;
                try {
                    recordstore = RecordStore.openRecordStore("mobilezoo",
                            false);
                    byte[] tmpuid = recordstore.getRecord(1);
                    hid = new String(tmpuid, 0, 8);
                    recordstore.closeRecordStore();
                } catch (Exception exception) {
                    /* empty */
                }
            }
            // bytes 1..8 of the decoded body carry the hardware id
            if (hid == null || "MMMMMMMM".equals(hid)) {
                // A stored value of eight 'M' characters is treated like no id and replaced. The
                // new id is saved as record 1 so later runs reuse it, overwriting record 1 when
                // the store already has records.
                hid = new String(data, 1, 8);
                RecordStore recordstore = null;
                try {
                    recordstore = RecordStore.openRecordStore("mobilezoo",
                            true);
                    byte[] tmphid = hid.getBytes();
                    if (recordstore.getNumRecords() > 0) {
                        recordstore.setRecord(1, tmphid, 0,
                                tmphid.length);
                    } else {
                        recordstore.addRecord(tmphid, 0, tmphid.length);
                    }
                    recordstore.closeRecordStore();
                } catch (Exception exception) {
                    /* empty */
                }
            }
            // The job text follows the 9-byte header. A body shorter than 9 bytes throws earlier
            // or here, leaving string null and producing no jobs.
            string = new String(data, 9, data.length - 9);
        } catch (Exception e) {
            System.err
                    .println(new StringBuffer()
                            .append("Exception in reading response body: ")
                            .append(e).toString());
        } finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (Exception exception) {
                    /* empty */
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception exception) {
                    /* empty */
                }
            }
        }
        // jobs are separated by '|'
        if (string != null) {
            int start = 0;
            int separator;
            // For "cA|pB|cC" this adds "cA" and "pB", then the tail "cC". The part after the last
            // separator is always added, so an empty body text or a trailing '|' adds an empty
            // job, which run skips.
            while ((separator = string.indexOf("|", start)) > 0) {
                String job = string.substring(start, separator);
                vector.addElement(job);
                start = separator + 1;
            }
            String lastJob = string.substring(start);
            vector.addElement(lastJob);
        }
        return vector;
    }
}
