/*
 * Lists the services of a chosen remote Bluetooth device and turns the user's pick into a
 * connection URL. getSelected takes the device and calls startSearch, which clears the list, adds
 * a "New search" row and runs a ServiceSearchTask on a new thread with this object.
 * servicesDiscovered stores one URL per service record and appends a matching row, building the
 * URL from the record's protocol descriptors when the stack gives none. serviceSearchCompleted
 * retries an unreachable device up to twice and adds a channel-1 fallback URL when nothing was
 * found; getUrl maps the chosen row back to its URL or to the last-used one.
 */
package com.dalvivik.buddylocator2.ui;

import com.dalvivik.buddylocator2.BuddyLocator2;
import com.dalvivik.buddylocator2.BuddyLocatorGUI;
import com.dalvivik.log.Logger;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DataElement;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.List;

public class ServiceListScreen extends List implements ServiceChooser, DiscoveryListener {

    /** Log object used for logging. */
    private static final Logger log = new Logger("Jsr82ServiceList", 0);

    protected BuddyLocatorGUI gui;

    protected DiscoveryAgent agent;

    /**
     * URL i belongs to list row i + 1, since row 0 is "New search"; replaced on each first
     * attempt.
     */
    private Vector urls = new Vector();

    /**
     * cancelSearch acts only when this is positive, so the initial -1 means there is no search to
     * cancel.
     */
    protected int transactionId = -1;
    
    protected RemoteDevice device;

    /** Number of attempts done for new searches. */
    protected int attempts;
    
    /**
     * Create a new instance.
     */
    public ServiceListScreen() throws Exception {
        super("Select service", List.IMPLICIT);

        LocalDevice bta = null;

        try {
            bta = LocalDevice.getLocalDevice();
        } catch (BluetoothStateException ex) {
            throw new Exception("Got BluetoothStateException when trying " +
            "to get local Bluetooth unit.");
        }
        // A missing local Bluetooth unit fails construction, wrapped in a plain Exception.
        this.agent = bta.getDiscoveryAgent();
    }
    
    /* (non-Javadoc)
     * @see javax.bluetooth.DiscoveryListener#deviceDiscovered(javax.bluetooth.RemoteDevice, javax.bluetooth.DeviceClass)
     */
    public void deviceDiscovered(RemoteDevice remoteDevice, DeviceClass deviceClass) {
        // Nothing here,
    }

    /* (non-Javadoc)
     * @see javax.bluetooth.DiscoveryListener#inquiryCompleted(int)
     */
    public void inquiryCompleted(int discType) {
        // Nothing here
    }

    /**
     * Cancel current search.
     *
     * @return result of agent's cancelServiceSearch()
     */
    public final boolean cancelSearch() {
        boolean result = false;
        if (this.agent != null) {
            try {
                // Without a positive transaction id no cancel is attempted and false is returned.
                if (this.transactionId > 0) {
                    result = this.agent.cancelServiceSearch(this.transactionId);
                }
            } catch (NullPointerException ex) {
                // Treat as not cancelled.
            }
        }
        return result;
    }

    /* (non-Javadoc)
     * @see javax.bluetooth.DiscoveryListener#serviceSearchCompleted(int, int)
     */
    public void serviceSearchCompleted(int transID, int respCode) {

        switch (respCode) {
            case DiscoveryListener.SERVICE_SEARCH_COMPLETED:
                log.info("Service search [" + transID + "] completed normally.");
                break;
            case DiscoveryListener.SERVICE_SEARCH_ERROR:
                log.error("An error ocurred during service search [" + transID + "].");
                break;
            case DiscoveryListener.SERVICE_SEARCH_NO_RECORDS:
                log.info("No records were found during service search [" +
                        transID + "].");
                break;
            case DiscoveryListener.SERVICE_SEARCH_TERMINATED:
                log.info("User canceled service search [" + transID + "].");
                break;
            case DiscoveryListener.SERVICE_SEARCH_DEVICE_NOT_REACHABLE:
                // An unreachable device gets up to two retries, attempts 0, 1 and 2, so at most
                // three searches; the return skips the fallback and the title reset for the retry.
                if (this.attempts < 2) {
                    startSearch(this.attempts + 1);
                    return;
                }
                this.gui.showAlert("Device not reachable", "Is the remote " +
                            "device in reach and is Bluetooth turned on on " +
                            "this device?", AlertType.ERROR, true);
                
                log.warn("Device was not reachable during service search [" + 
                        transID + "].");
                        break;
            default:
                log.warn("Unknown complete code [" + transID + "] for " +
                        "service search.");
                break;
        }

        // Runs after normal completion as well as after errors, so a list with no services still
        // offers one URL when the device is known.
        if (urls == null || urls.size() == 0) {
            if (null == this.urls) {
                log.info("URLs found: none. Adding 'backup url'.");
            } else {
                log.info("URLs found: 0. Adding 'backup url'.");
            }

            if (device != null) {
                // Add a fallback URL on channel 1 of the selected device.
                this.urls.addElement("btspp://"
                        + device.getBluetoothAddress()
                        + ":1" + ";authenticate=false;encrypt=false;master=false");
                append("[Fallback]", null);
            }
        } else {
            log.info("URLs found: " + this.urls.size() + ".");
        }

        setTitle("Select service");
    }

    /* (non-Javadoc)
     * @see javax.bluetooth.DiscoveryListener#servicesDiscovered(int, javax.bluetooth.ServiceRecord[])
     */
    public void servicesDiscovered(int transID, ServiceRecord[] servRecord) {

        for (int i = 0; i < servRecord.length; i++) {

            // Asks the stack for a URL requiring neither authentication nor encryption, without
            // the master role.
            String url = servRecord[i].getConnectionURL(0, false);

            if (url == null) {
                log.warn("getConnectionURL() returned null!");

                // Build the URL manually from the protocol descriptor list.
                long channelId = this.urls.size() + 1;
                // Attribute 0x0004 is the SDP ProtocolDescriptorList: its first descriptor is
                // L2CAP and its second RFCOMM, whose parameter after the UUID is the channel
                // number.
                DataElement serviceRecordHandleAttrVal = servRecord[i]
                                .getAttributeValue(0x0004);
                if (serviceRecordHandleAttrVal != null) {
                    try {
                        Enumeration protocolDescriptorList = (Enumeration) serviceRecordHandleAttrVal.getValue();
                        // Skip the first protocol descriptor.
                        protocolDescriptorList.nextElement();
                        DataElement protocolDescriptor = (DataElement) protocolDescriptorList.nextElement();
                        Enumeration btProtocolDescriptor = (Enumeration) protocolDescriptor.getValue();
                        // Skip the protocol UUID.
                        btProtocolDescriptor.nextElement();
                        DataElement protocolId = (DataElement) btProtocolDescriptor.nextElement();
                        channelId = protocolId.getLong();
                    } catch (NoSuchElementException ex) {
                        log.error("Got NoSuchElementException while trying to find BT channel:" + ex.getMessage());
                    }
                }

                StringBuffer urlBuf = new StringBuffer(69);

                urlBuf.append("btspp");
                urlBuf.append("://");
                urlBuf.append(servRecord[i].getHostDevice().getBluetoothAddress());
                urlBuf.append(":");
                urlBuf.append(channelId);
                urlBuf.append(";authenticate=false");
                urlBuf.append(";encrypt=false");
                urlBuf.append(";master=false");
                url = urlBuf.toString();
            }

            // The URL is stored before the row is appended, so URL and row indexes stay aligned.
            urls.addElement(url);

            // Attribute 0x0100 is the SDP service name; only a string value is used as the row
            // label.
            DataElement serviceNameElement = servRecord[i].getAttributeValue(0x0100);

            if (serviceNameElement != null && serviceNameElement.getDataType() == DataElement.STRING) {
                String serviceName = (String) serviceNameElement.getValue();
                // Finally add to the gui list
                if (serviceName != null && !"".equals(serviceName)) {
                    append(serviceName, null);
                } else {
                    // Unnamed services get "Service #n", where n counts this one, e.g. "Service
                    // #3" for the third URL.
                    append("Service #" + this.urls.size(), null);
                }
            } else {
                append("Service #" + this.urls.size(), null);
            }
        }
    }

    /**
     * Start a new search for services for selected device.
     *
     * @param attemptNumber for how'th attempt for current device search
     */
    private void startSearch(int attemptNumber) {

        this.attempts = attemptNumber;

        setTitle("Select service");

        // Only the first attempt resets the URLs and rows; retries keep whatever was found before.
        if (attemptNumber == 0) {
            urls = new Vector();
            deleteAll();
            append("New search", null);    
        }
        
        // Without a device no search starts and the title stays "Select service".
        if (device != null) {
            setTitle("Searching...");

            Runnable r = new ServiceSearchTask(this);

            new Thread(r).start();
        } else {
            log.error("Did not find selected device. Unable to start search.");
        }

    }
    
    /**
     * Get service URL for selected service if there is any.
     * 
     * @return url of selected service, otherwise the last used unit
     */
    public final String getUrl() {

        // Row 0 is "New search", so row 1 maps to URL 0; row 0 or an index past the URLs falls
        // back to the last-used URL.
        int selected = this.getSelectedIndex() - 1;

        log.info("getServiceUrl:" + selected);

        if (selected > -1 && selected < urls.size()) {
            return (String) urls.elementAt(selected);
        }
        // Otherwise fall back to the last used BT unit.
        return BuddyLocator2.getCurrentUrl();
    }

    /**
     * Set GUI used for alerts.
     *
     * @param gui GUI to use
     */
    public final void setGui(BuddyLocatorGUI gui) {
        this.gui = gui;
    }

    /**
     * @see com.dalvivik.buddylocator2.ui.ServiceChooser#getSelected(java.lang.Object)
     */
    public final Object getSelected(Object arg) {

        // Only a RemoteDevice replaces the device; any other argument restarts the search for the
        // device already set. The method always returns null, since results arrive later in the
        // list.
        if (arg != null && arg instanceof RemoteDevice) {
            this.device = (RemoteDevice)arg;
        }
        startSearch(0);

        return null;
    }

    /**
     * Gives classes in this package the same logger.
     */
    static Logger getLog() {
        return log;
    }
    
}
