/*
 * Stand-in part of StubServer: the device survey server that app.report.DeviceReporter talks to
 * (host devicesurvey.example). It replaces the survey operator's server.
 *
 * GET /jobs.php answers, in the survey's wire form, the byte 'M', 8 bytes of hardware id and the
 * jobs of survey-jobs.txt (one a line, blank lines and '#' lines skipped) joined by '|', the whole
 * body XORed with a fresh key (the client gets the key back from the first byte against 'M').
 * Each answer hands out a new hardware id; the client keeps the first one it got and reports it as HID.
 *
 * POST /hunterupload1.4.php decodes the report with the key in the low byte of the mbz-mbz-version
 * header (7-bit XOR) and writes it to survey-report.txt in the folder of the system property
 * stubs.survey.dir (default target); the last one also stays in lastReport.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

public final class SurveyHandler implements StubServer.Handler {

    /** The hardware id that jobs.php sent last. */
    public static volatile String lastHid;

    /** The last decoded report. */
    public static volatile String lastReport;

    private static final Random RANDOM = new Random();

    public boolean handle(HttpExchange exchange, String host, String path) throws IOException {
        if (!"devicesurvey.example".equals(host)) {
            return false;
        }
        if ("/jobs.php".equals(path)) {
            jobs(exchange);
            return true;
        }
        if ("/hunterupload1.4.php".equals(path) && "POST".equals(exchange.getRequestMethod())) {
            upload(exchange);
            return true;
        }
        return false;
    }

    private static void jobs(HttpExchange exchange) throws IOException {
        StringBuilder jobs = new StringBuilder();
        for (String line : Files.readAllLines(new File(StubServer.dataDir, "survey-jobs.txt").toPath(),
                StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.length() > 0 && !line.startsWith("#")) {
                jobs.append(jobs.length() > 0 ? "|" : "").append(line);
            }
        }
        String hid = String.format("%08X", RANDOM.nextInt());
        lastHid = hid;
        byte[] body = ("M" + hid + jobs).getBytes(StandardCharsets.ISO_8859_1);
        int key = 1 + RANDOM.nextInt(255);
        for (int i = 0; i < body.length; i++) {
            body[i] = (byte) (body[i] ^ key);
        }
        System.out.println("stub: survey jobs for hardware id " + hid + ": " + jobs);
        StubServer.reply(exchange, 200, "application/octet-stream", body);
    }

    private static void upload(HttpExchange exchange) throws IOException {
        int key = Integer.parseInt(exchange.getRequestHeaders().getFirst("mbz-mbz-version").trim()) & 255;
        byte[] data = StubServer.body(exchange);
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) ((data[i] ^ key) & 127);
        }
        File dir = new File(System.getProperty("stubs.survey.dir", "target"));
        dir.mkdirs();
        File file = new File(dir, "survey-report.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        lastReport = new String(data, StandardCharsets.ISO_8859_1);
        System.out.println("stub: survey report (" + data.length + " bytes) written to " + file.getAbsolutePath());
        StubServer.reply(exchange, 200, "text/plain", "OK".getBytes(StandardCharsets.ISO_8859_1));
    }
}
