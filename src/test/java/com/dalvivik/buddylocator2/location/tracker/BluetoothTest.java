package com.dalvivik.buddylocator2.location.tracker;

import static com.dalvivik.buddylocator2.MidletDriver.*;
import static com.dalvivik.buddylocator2.location.tracker.TrackingTest.*;
import static org.junit.Assert.*;

import java.io.*;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.bluetooth.LocalDevice;
import javax.microedition.lcdui.*;

import org.junit.*;
import org.microemu.device.j2se.J2SEMutableImage;

import com.dalvivik.buddylocator2.ui.*;

/** Bluetooth GPS and the NMEA chart: the emulated stack hosted here, the receiver stand-in in its own process. */
public class BluetoothTest {

    private Process receiver;

    @Test
    public void receiverFoundConnectedAndChartedThenEndOfStream() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        File config = File.createTempFile("emulator", ".properties");
        Files.write(config.toPath(), "0010C6000001.deviceName=Test GPS\ndeviceInquiryDuration=1\n".getBytes());
        System.setProperty("bluecove.emulator.properties", config.getPath());
        System.setProperty("bluecove.emu.rmiRegistry", "true");
        System.setProperty("bluecove.emu.rmiRegistryPort", "" + port);
        LocalDevice.getLocalDevice(); // hosts the emulator service
        startReceiver(port);

        List menu = chooseMethod(boot(), "Bluetooth (JSR 82)", false, false);
        assertEquals(0, chartPixels(openChart(menu))); // "No data available"
        mode(menu, "Private");
        DeviceList devices = waitFor(DeviceList.class);
        waitUntil(d -> entries(devices).contains("Test GPS") && "Select device".equals(devices.getTitle()));
        select(devices, "Test GPS");
        ServiceListScreen services = waitFor(ServiceListScreen.class);
        waitUntil(d -> entries(services).contains("NMEA GPS"));
        select(services, "NMEA GPS");
        waitForLine(menu, "60°N 5°E");
        ChartCanvas chart = openChart(menu);
        waitUntil(d -> chartPixels(chart) > 0); // the bars of the GPGSV satellites

        receiver.destroy(); // SIGTERM: the stream ends, and "Reconnect on EOF" is off
        assertEquals("Tracking failed", waitFor(Alert.class).getTitle());
        assertEquals("Mode: Offline", menu.getString(0));

        // "New search" finds it again; with "Guess service URL" selecting it connects to channel 1.
        startReceiver(port);
        chooseMethod(menu, "Bluetooth (JSR 82)", true, false);
        mode(menu, "Private");
        DeviceList last = waitFor(DeviceList.class);
        waitUntil(d -> entries(last).contains("Last used unit"));
        select(last, "New search");
        DeviceList found = waitUntil(d -> d instanceof DeviceList && d != last);
        waitUntil(d -> entries(found).contains("Test GPS"));
        select(found, "Test GPS");
        waitForLine(menu, "60°N 5°E");
        mode(menu, "Offline");
        Thread.sleep(1500); // the read that the stop interrupts ends without "Tracking failed"
        assertFalse(current() instanceof Alert);
    }

    @After
    public void stopReceiver() {
        receiver.destroy();
    }

    private void startReceiver(int port) throws IOException {
        receiver = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                "-Dbluecove.stack=emulator", "-Dbluecove.emu.rmiRegistryPort=" + port,
                "stubs.BluetoothGpsReceiver", "Test GPS", "../stubs/data/gps.nmea").redirectErrorStream(true).start();
        String ready = new BufferedReader(new InputStreamReader(receiver.getInputStream())).readLine();
        assertTrue(ready, ready.contains("\"NMEA GPS\""));
    }

    /** Tools > NMEA data, and back (the chart reads the data on each paint). */
    private static ChartCanvas openChart(List menu) {
        select(menu, "Tools");
        select(waitFor("Tools"), "NMEA data");
        ChartCanvas chart = waitFor(ChartCanvas.class);
        command(chart, "Back");
        command(waitFor("Tools"), "Back");
        return chart;
    }

    /** Paints the chart and counts the pixels in the colour of its bars. */
    private static int chartPixels(ChartCanvas chart) {
        J2SEMutableImage image = new J2SEMutableImage(176, 220);
        try {
            Method paint = ChartCanvas.class.getDeclaredMethod("paint", Graphics.class);
            paint.setAccessible(true);
            paint.invoke(chart, image.getGraphics());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        int n = 0;
        for (int rgb : image.getData()) {
            n += (rgb & 0xffffff) == 0x99ccff ? 1 : 0;
        }
        return n;
    }
}
