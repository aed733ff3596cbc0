/*
 * Stand-in for the JSR-179 class javax.microedition.location.LocationProvider of a phone's location
 * API (only the members the project calls). Its location device is a text file named by the
 * system property stubs.location.fixes (default stubs/data/fixes.txt): one fix a line,
 * "latitude,longitude[,speed m/s,course degrees]" in decimal degrees, south and west negative;
 * lines starting with '#' and empty lines are skipped; a line "-" is a moment without a fix.
 *
 * setLocationListener(listener, interval, -1, -1) starts a thread that reads the file and delivers
 * its fixes one by one, the first at once and then one every interval seconds (1 when interval is
 * not positive), from the first line again after the last. A fix after a "-" line reports state
 * AVAILABLE again; a "-" line gives an invalid Location and state TEMPORARILY_UNAVAILABLE; a file
 * that cannot be read or holds no fix gives OUT_OF_SERVICE and ends the thread. States are reported
 * to the listener only when they change. setLocationListener(null, ...) stops the deliveries.
 */
package javax.microedition.location;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class LocationProvider {

    public static final int AVAILABLE = 1;
    public static final int TEMPORARILY_UNAVAILABLE = 2;
    public static final int OUT_OF_SERVICE = 3;

    private Thread deliverer;

    protected LocationProvider() {
    }

    public static LocationProvider getInstance(Criteria criteria) {
        return new LocationProvider();
    }

    public void setLocationListener(final LocationListener listener, int interval, int timeout, int maxAge) {
        synchronized (this) {
            if (deliverer != null) {
                deliverer.interrupt();
                deliverer = null;
            }
            if (listener == null) {
                return;
            }
            final long pause = (interval > 0 ? interval : 1) * 1000L;
            deliverer = new Thread("JSR-179 stand-in") {
                public void run() {
                    deliver(this, listener, pause);
                }
            };
            deliverer.setDaemon(true);
            deliverer.start();
        }
    }

    private boolean current(Thread thread) {
        synchronized (this) {
            return deliverer == thread;
        }
    }

    private void deliver(Thread self, LocationListener listener, long pause) {
        List<Location> fixes = new ArrayList<Location>();
        boolean anyFix = false;
        String file = System.getProperty("stubs.location.fixes", "stubs/data/fixes.txt");
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            try {
                for (String line; (line = in.readLine()) != null; ) {
                    line = line.trim();
                    if (line.length() == 0 || line.startsWith("#")) {
                        continue;
                    }
                    Location fix = new Location();
                    if (!"-".equals(line)) {
                        String[] f = line.split(",");
                        fix.coordinates = new QualifiedCoordinates(Double.parseDouble(f[0].trim()),
                                Double.parseDouble(f[1].trim()), Float.NaN, Float.NaN, Float.NaN);
                        if (f.length > 3) {
                            fix.speed = Float.parseFloat(f[2].trim());
                            fix.course = Float.parseFloat(f[3].trim());
                        }
                        anyFix = true;
                    }
                    fixes.add(fix);
                }
            } finally {
                in.close();
            }
        } catch (IOException | RuntimeException e) {
            System.err.println("JSR-179 stand-in: cannot read fixes file " + file + ": " + e);
            anyFix = false;
        }
        if (!anyFix) {
            if (current(self)) {
                listener.providerStateChanged(this, OUT_OF_SERVICE);
            }
            return;
        }
        int state = AVAILABLE;
        for (int i = 0; current(self); i = (i + 1) % fixes.size()) {
            Location fix = fixes.get(i);
            int newState = fix.isValid() ? AVAILABLE : TEMPORARILY_UNAVAILABLE;
            if (newState != state) {
                state = newState;
                listener.providerStateChanged(this, state);
            }
            listener.locationUpdated(this, fix);
            try {
                Thread.sleep(pause);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
