/*
 * Stand-in part of StubServer: the BuddyLocator location server (login, positions, buddies) and
 * its log upload, both on host buddylocator.example.
 *
 * /location/location.php (LocationThread's requests): GET with u=e-mail, p=password, n=nick,
 * m=mood, d=location name, lat/lon=position (optional) and one b=e-mail per buddy. The users and
 * their passwords come from users.txt in the data folder (lines "e-mail password nick"). An unknown
 * user or a wrong password gets "DENIED". Otherwise the user's details, position (with the time
 * it came) and the time of the report are kept, and the answer is "OK" with one line per buddy
 * asked for who is a user, tab separated: e-mail, nick, mood, location, latitude, longitude,
 * accuracy, timestamp (ms of the last position), active (1 while the last report is less than
 * two minutes old, else 0). Unknown values are empty; reported positions carry no accuracy.
 *
 * /location/log.php (SubmitLogTask): keeps each submitted log in memory and appends it to
 * submitted-logs.txt in the folder named by the system property stubs.location.logdir (default
 * target), and answers 200.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class LocationHandler implements StubServer.Handler {

    static final String HOST = "buddylocator.example";

    /** A user counts as active while the last report is younger than this. */
    static final long ACTIVE_MS = 2 * 60 * 1000L;

    /** Submitted logs, oldest first. */
    static final List<String> LOGS = new ArrayList<>();

    /** One user's last report. */
    private static final class Report {
        String nick = "", mood = "", location = "", lat = "", lon = "";
        long positionTime = -1, reportTime;
    }

    /** Last reports by lower-case e-mail. */
    private final Map<String, Report> reports = new HashMap<>();

    public boolean handle(HttpExchange exchange, String host, String path) throws IOException {
        if (!HOST.equals(host)) {
            return false;
        }
        if ("/location/location.php".equals(path)) {
            locate(exchange);
            return true;
        }
        if ("/location/log.php".equals(path)) {
            log(exchange);
            return true;
        }
        return false;
    }

    private void locate(HttpExchange exchange) throws IOException {
        Map<String, List<String>> query = query(exchange);
        Map<String, String[]> users = users();
        String[] user = users.get(first(query, "u").toLowerCase());
        if (user == null || !user[1].equals(first(query, "p"))) {
            StubServer.reply(exchange, 200, "text/plain; charset=UTF-8", "DENIED\n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        StringBuilder answer = new StringBuilder("OK\n");
        long now = System.currentTimeMillis();
        synchronized (reports) {
            Report own = reports.computeIfAbsent(user[0].toLowerCase(), k -> new Report());
            own.nick = first(query, "n");
            own.mood = first(query, "m");
            own.location = first(query, "d");
            own.reportTime = now;
            if (!first(query, "lat").isEmpty() && !first(query, "lon").isEmpty()) {
                own.lat = String.valueOf(Double.parseDouble(first(query, "lat")));
                own.lon = String.valueOf(Double.parseDouble(first(query, "lon")));
                own.positionTime = now;
            }
            for (String name : query.getOrDefault("b", new ArrayList<>())) {
                String[] buddy = users.get(name.toLowerCase());
                if (buddy == null) {
                    continue;
                }
                Report r = reports.get(buddy[0].toLowerCase());
                String nick = r == null || r.nick.isEmpty() ? buddy[2] : r.nick;
                answer.append(buddy[0]).append('\t').append(nick).append('\t')
                        .append(r == null ? "" : r.mood).append('\t').append(r == null ? "" : r.location).append('\t')
                        .append(r == null ? "" : r.lat).append('\t').append(r == null ? "" : r.lon).append('\t')
                        .append('\t').append(r == null || r.positionTime < 0 ? "" : String.valueOf(r.positionTime))
                        .append('\t').append(r != null && now - r.reportTime < ACTIVE_MS ? "1" : "0").append('\n');
            }
        }
        StubServer.reply(exchange, 200, "text/plain; charset=UTF-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void log(HttpExchange exchange) throws IOException {
        Map<String, List<String>> query = query(exchange);
        String entry = "--- " + new Date() + " user=" + first(query, "u") + " version=" + first(query, "v")
                + " platform=" + first(query, "p") + " locale=" + first(query, "l") + "\n"
                + first(query, "log_report");
        File dir = new File(System.getProperty("stubs.location.logdir", "target"));
        dir.mkdirs();
        synchronized (LOGS) {
            LOGS.add(entry);
            try (OutputStream out = new FileOutputStream(new File(dir, "submitted-logs.txt"), true)) {
                out.write((entry.endsWith("\n") ? entry : entry + "\n").getBytes(StandardCharsets.UTF_8));
            }
        }
        System.out.println("stub: log of " + first(query, "u") + " kept in " + new File(dir, "submitted-logs.txt"));
        StubServer.reply(exchange, 200, "text/plain; charset=UTF-8", "OK\n".getBytes(StandardCharsets.UTF_8));
    }

    /** The users of users.txt by lower-case e-mail: {e-mail, password, nick}. */
    private static Map<String, String[]> users() throws IOException {
        Map<String, String[]> users = new HashMap<>();
        for (String line : Files.readAllLines(new File(StubServer.dataDir, "users.txt").toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.trim().split("\\s+", 3);
            if (f.length >= 2 && !f[0].startsWith("#")) {
                users.put(f[0].toLowerCase(), new String[] {f[0], f[1], f.length > 2 ? f[2] : ""});
            }
        }
        return users;
    }

    /**
     * The query's parameters. The client's UrlEncoder writes %XX escapes of ISO-8859-1 bytes;
     * tabs and line breaks are turned into spaces, as they separate the answer's fields.
     */
    private static Map<String, List<String>> query(HttpExchange exchange) throws IOException {
        Map<String, List<String>> params = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                String value = URLDecoder.decode(pair.substring(eq + 1), "ISO-8859-1");
                if (!"log_report".equals(pair.substring(0, eq))) {
                    value = value.replace('\t', ' ').replace('\r', ' ').replace('\n', ' ');
                }
                params.computeIfAbsent(pair.substring(0, eq), k -> new ArrayList<>()).add(value);
            }
        }
        return params;
    }

    private static String first(Map<String, List<String>> query, String name) {
        List<String> values = query.get(name);
        return values == null ? "" : values.get(0);
    }
}
