/*
 * Shows a selectable list of Bluetooth devices for the user to choose from. The constructor
 * fetches the local discovery agent, adds a "New search" row and starts run on its own thread; run
 * lists devices the stack already knows unless a new search was asked for, and starts a general
 * inquiry with this object as listener only when none were found and either a new search was asked
 * for or no last-used URL exists. Discovered devices are appended as rows while the devices vector
 * keeps the matching RemoteDevice objects, and getSelected and getUrl map the chosen row back to a
 * device. cancelSearch clears the searching flag so that later results are dropped.
 */
package com.dalvivik.buddylocator2.ui;

import com.dalvivik.buddylocator2.BuddyLocator2;
import com.dalvivik.buddylocator2.BuddyLocatorGUI;
import com.dalvivik.log.Logger;

import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.List;

public class DeviceList extends List implements ServiceChooser, Runnable, DiscoveryListener {

    private static final Logger log = new Logger("Jsr82DeviceList", 0);

    /**
     * Holds RemoteDevice objects in row order; they follow "New search" and, when a last-used URL
     * exists, "Last used unit", so row indexes run one or two ahead of these indexes.
     */
    private Vector devices;

    /**
     * Guards every append; cancelSearch sets it false so no further rows are added.
     */
    private boolean searching;

    private DiscoveryAgent agent;

    private BuddyLocatorGUI gui;
    
    /**
     * A BluetoothStateException from the local stack is rethrown as a plain Exception, so no list
     * is built without a Bluetooth unit.
     */
    public DeviceList() throws Exception {
        super("Select device", List.IMPLICIT);

        LocalDevice bta;
        append("New search", null);
        try {
            bta = LocalDevice.getLocalDevice();
        } catch (BluetoothStateException ex) {
            throw new Exception(
                    "Got BluetoothStateException when trying to get " +
                    "local Bluetooth unit.");
        }
        this.agent = bta.getDiscoveryAgent();
        // Starts only after the agent is set, because run uses it for device lookups and for the
        // inquiry.
        new Thread(this).start();
    }
    
    /*
     * (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    public void run() {

        this.devices = new Vector();
        this.searching = true;

        setTitle("Searching...");

        // This extra row must be added before any device rows, because getSelected subtracts one
        // more index whenever a current URL exists.
        if (BuddyLocator2.getCurrentUrl() != null) {
            append("Last used unit", null);
        }

        RemoteDevice[] list = null;

        // Unless a new search was asked for, devices already known to the stack are tried first,
        // which avoids a slow inquiry.
        if (!BuddyLocator2.isNewSearch()) {
            
            String bv = LocalDevice.getProperty("bluetooth.api.version");
            String trans = LocalDevice.getProperty("bluetooth.sd.trans.max");
            String aRet = LocalDevice.getProperty("bluetooth.sd.attr.retrievable.max");
            log.info("bluetooth.api.version:" + bv + ",.sd.trans.max:" + trans +
                    ",.sd.attr.retrievable.max:" + aRet);
            
            // Try finding BT units in memory first.
            list = agent.retrieveDevices(DiscoveryAgent.CACHED);
            // Falls back to pre-known devices when the cache is empty or unavailable.
            if (list == null || list.length == 0) {
                list = agent.retrieveDevices(DiscoveryAgent.PREKNOWN);
            }
            
            if (list != null) {
                // We found some devices. Add them to result already here.
                for (int i = 0; i < list.length && this.searching; i++) {
                    
                    // Default label from the count so far, e.g. "Device #3" when two devices are
                    // listed, kept when the name lookup fails.
                    String friendlyName = "Device #" + (this.devices.size() + 1);
                    try {
                        friendlyName = list[i].getFriendlyName(false);
                    } catch (IOException ex) {
                        log.debug("Got IOException while trying to look " +
                                "up friendly name for " + list[i].getBluetoothAddress());
                    }
                    // Checked again because the name lookup above may be slow and a cancel may
                    // have come in meanwhile.
                    if (this.searching) {
                        append(friendlyName, null);
                        this.devices.addElement(list[i]);
                    }
                }
                if (this.searching) {
                    setTitle("Select device");
                }
            }
        }
        
        // An inquiry runs only when no stored devices were listed and either a new search was
        // asked for or no last-used URL exists; with a last-used URL and an empty cache the list
        // shows just its fixed rows.
        if ((list == null || list.length == 0) &&
                (BuddyLocator2.isNewSearch() ||
                        BuddyLocator2.getCurrentUrl() == null)) {
            try {
                // GIAC finds every discoverable device; results come back through deviceDiscovered
                // and inquiryCompleted on this object.
                this.agent.startInquiry(DiscoveryAgent.GIAC, this);
            } catch (BluetoothStateException ex) {
                log.error("Failed to start search for devices. Cls:" +
                        ex.getClass() + ",msg:" + ex.getMessage());
                setTitle("Select device");
                
                // A null or empty exception message gets the generic wording; otherwise the
                // message is quoted to the user.
                if (ex.getMessage() == null || "".equals(ex.getMessage())) {
                    this.gui.showAlert("Device search failed." ,
                            "Failed to search for devices. Is the bluetooth " +
                            "device busy? Please wait a moment and try again.", 
                            AlertType.ERROR, true);
                } else {
                    this.gui.showAlert("Device search failed." , "Failed " +
                            "to search for devices. Reason: \"" + ex.getMessage() 
                            + "\"", AlertType.ERROR, true);
                }
                
            } catch (Exception ex) {
                log.error("Failed to start search for devices. Cls:" +
                        ex.getClass() + ",msg:" + ex.getMessage());
                setTitle("Select device");
                this.gui.showAlert("Device search failed." , 
                        "Failed to search for devices. Please try again. " +
                        "See log for details.", AlertType.ERROR, true);
            }
        } else {
            setTitle("Select device");
        }
    }
    
    /* (non-Javadoc)
     * @see javax.bluetooth.DiscoveryListener#deviceDiscovered(javax.bluetooth.RemoteDevice, javax.bluetooth.DeviceClass)
     */
    public void deviceDiscovered(RemoteDevice remoteDevice, DeviceClass deviceClass) {

        if (!this.searching) {
            return;
        }

        // Same "Device #n" default as for cached devices, with n counted from the devices listed
        // so far.
        String friendlyName = "Device #" + (this.devices.size() + 1);
        try {
            friendlyName = remoteDevice.getFriendlyName(false);
        } catch (IOException ex) {
            log.debug("Got IOException while trying to look up friendly " +
                    "name for " + remoteDevice.getBluetoothAddress());
        }

        // Check this again next to minimize risk for race conditions.
        if (this.searching) {
            append(friendlyName, null);
            this.devices.addElement(remoteDevice);
        }
    }

    /* (non-Javadoc)
     * @see javax.bluetooth.DiscoveryListener#inquiryCompleted(int)
     */
    public void inquiryCompleted(int discType) {
        // The title is reset whatever way the inquiry ended; the code is used only for logging.
        setTitle("Select device");
        switch (discType) {
            case DiscoveryListener.INQUIRY_COMPLETED:
                log.info("Device search completed normally.");
                break;
            case DiscoveryListener.INQUIRY_ERROR:
                log.error("Error occured during device search.");
                break;
            case DiscoveryListener.INQUIRY_TERMINATED:
                log.info("User canceled device search.");
                break;
            default:
                log.warn("Unknown complete code [" + discType + "] for " +
                        "device search.");
                break;
        }
    }

    /* (non-Javadoc)
     * @see javax.bluetooth.DiscoveryListener#servicesDiscovered(int, javax.bluetooth.ServiceRecord[])
     */
    public void servicesDiscovered(int transID, ServiceRecord[] servRecord) {
        // Nothing here,
    }

    /* (non-Javadoc)
     * @see javax.bluetooth.DiscoveryListener#serviceSearchCompleted(int, int)
     */
    public void serviceSearchCompleted(int transID, int respCode) {
        // Nothing here
    }

    /**
     * Clears the flag before cancelling so callbacks still pending are ignored; returns the
     * agent's answer, or false when there is no agent or the call throws a NullPointerException.
     */
    public final boolean cancelSearch() {
        this.searching = false;
        if (this.agent != null) {
            try {
                return this.agent.cancelInquiry(this);
            } catch (NullPointerException ex) {
                // Treat as not cancelled.
            }
        }
        return false;
    }

    public final void setGui(BuddyLocatorGUI gui) {
        this.gui = gui;
    }

    public final String getUrl() {

        String id = null;
        Object selected = null;

        if ((selected = getSelected(null)) != null) {
            // Builds an SPP URL on RFCOMM channel 1 of the chosen device, with authentication,
            // encryption and master role off.
            id = "btspp://"
                            + ((RemoteDevice) selected).getBluetoothAddress()
                            + ":1" + ";authenticate=false;encrypt=false;master=false";
        }
        return id;
    }

    public final Object getSelected(Object opt) {

        // Maps the list row to a device index: with a last-used URL, row 2 becomes 2 - 1 - 1 = 0,
        // the first device, while "New search" and "Last used unit" give negative indexes and so
        // null. The argument is not used.
        int selected = this.getSelectedIndex() - 1;

        if (BuddyLocator2.getCurrentUrl() != null) {
            // We also include 'last used device' when showing list.
            selected -= 1;
        }

        if (selected > -1 && selected < this.devices.size()) {
            return this.devices.elementAt(selected);
        }
        return null;
    }
    
}
