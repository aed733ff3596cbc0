/*
 * Stand-in for a Bluetooth GPS receiver (an outside device that speaks NMEA-0183 over the serial
 * port profile), on BlueCove's emulated Bluetooth stack (see ../shared/HOST.md).
 *
 *   java -Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryPort=PORT \
 *        stubs.BluetoothGpsReceiver FRIENDLY_NAME [NMEA_FILE [SERVICE_NAME]]
 *
 * It becomes an emulated device (address from -Dbluecove.deviceAddress, default 0010C6000001),
 * registers one SPP service (the full 128-bit SPP UUID, so it gets channel 1) named SERVICE_NAME
 * (default "NMEA GPS"), and serves one client at a time: it streams the lines of NMEA_FILE
 * (default stubs/data/gps.nmea) with CR LF, one second's output a second (a $GPRMC line and the
 * lines after it up to the next $GPRMC), from the top again after the last line. SIGTERM closes
 * the connection (the client sees the end of the stream) and releases the device.
 *
 * A device's friendly name is kept by the JVM that hosts the emulator service, from the file that
 * its system property bluecove.emulator.properties names ("ADDRESS.deviceName=NAME"). When this
 * JVM hosts the service (-Dbluecove.emu.rmiRegistry=true) and no such file is given, the receiver
 * writes one with FRIENDLY_NAME; a separate EmuServer must be given such a file (stubs/start.sh
 * does). The name in effect is printed at start.
 */
package stubs;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.MicroeditionConnector;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public final class BluetoothGpsReceiver {

    /** The serial port profile's UUID 0x1101 in full. */
    public static final String SPP_UUID = "0000110100001000800000805F9B34FB";

    public static final String DEFAULT_ADDRESS = "0010C6000001";

    private static volatile boolean stopped;
    private static StreamConnectionNotifier notifier;
    private static StreamConnection client;

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: stubs.BluetoothGpsReceiver FRIENDLY_NAME [NMEA_FILE [SERVICE_NAME]]");
            System.exit(2);
        }
        String name = args[0];
        File file = new File(args.length > 1 ? args[1] : "stubs/data/gps.nmea");
        String service = args.length > 2 ? args[2] : "NMEA GPS";
        List<String> epochs = readEpochs(file);

        String address = System.getProperty("bluecove.deviceAddress");
        if (address == null) {
            address = DEFAULT_ADDRESS;
            System.setProperty("bluecove.deviceAddress", address);
        }
        if (System.getProperty("bluecove.emulator.properties") == null) {
            File config = File.createTempFile("gps-receiver", ".properties");
            config.deleteOnExit();
            Properties p = new Properties();
            p.setProperty(address + ".deviceName", name);
            try (OutputStream out = new FileOutputStream(config)) {
                p.store(out, "friendly name of the GPS receiver stand-in");
            }
            System.setProperty("bluecove.emulator.properties", config.getPath());
        }

        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            stopped = true;
            close();
            BlueCoveImpl.shutdown();
            System.out.println("GPS receiver stopped.");
        }));

        LocalDevice local = LocalDevice.getLocalDevice();
        local.setDiscoverable(DiscoveryAgent.GIAC);
        String url = "btspp://localhost:" + SPP_UUID + ";name=" + service;
        notifier = (StreamConnectionNotifier) MicroeditionConnector.open(url);
        System.out.println("GPS receiver \"" + local.getFriendlyName() + "\" at " + local.getBluetoothAddress()
                + ": service \"" + service + "\" (" + url + "), " + epochs.size() + " seconds of " + file);
        if (!name.equals(local.getFriendlyName())) {
            System.out.println("Note: the emulator service names this device; give it the line "
                    + address + ".deviceName=" + name + " in its bluecove.emulator.properties file.");
        }

        while (!stopped) {
            StreamConnection c;
            try {
                c = notifier.acceptAndOpen();
            } catch (IOException e) {
                if (!stopped) {
                    throw e;
                }
                break;
            }
            client = c;
            System.out.println("client connected");
            try {
                OutputStream out = c.openOutputStream();
                for (int i = 0; !stopped; i = (i + 1) % epochs.size()) {
                    out.write(epochs.get(i).getBytes("US-ASCII"));
                    out.flush();
                    Thread.sleep(1000);
                }
            } catch (IOException e) {
                System.out.println("client gone: " + e.getMessage());
            }
            close(c);
            client = null;
        }
    }

    /** The file's lines in one-second groups, each line ending in CR LF. */
    static List<String> readEpochs(File file) throws IOException {
        List<String> epochs = new ArrayList<String>();
        StringBuilder epoch = new StringBuilder();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "US-ASCII"))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (line.startsWith("$GPRMC") && epoch.length() > 0) {
                    epochs.add(epoch.toString());
                    epoch.setLength(0);
                }
                if (line.length() > 0) {
                    epoch.append(line).append("\r\n");
                }
            }
        }
        if (epoch.length() > 0) {
            epochs.add(epoch.toString());
        }
        if (epochs.isEmpty()) {
            throw new IOException("no NMEA lines in " + file);
        }
        return epochs;
    }

    private static void close() {
        close(client);
        close(notifier);
    }

    private static void close(javax.microedition.io.Connection c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // closing anyway
            }
        }
    }
}
