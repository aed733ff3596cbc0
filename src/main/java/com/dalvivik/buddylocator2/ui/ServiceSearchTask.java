/*
 * Starts one Bluetooth service search for the device held by a ServiceListScreen, choosing the
 * request by the screen's attempts count. Each attempt asks for the same service UUID but fewer
 * attributes: attempt 0 requests two, attempt 1 one, attempt 2 none. The screen is passed as the
 * search listener, and the returned transaction id is stored back on it. If starting the search
 * throws, an error alert is shown and the list title is reset.
 */
package com.dalvivik.buddylocator2.ui;

import javax.bluetooth.UUID;
import javax.microedition.lcdui.AlertType;

final class ServiceSearchTask implements Runnable {

	private final ServiceListScreen screen;
	
	ServiceSearchTask(ServiceListScreen screen) {
		this.screen = screen;
	}

	public final void run() {
		try {
			ServiceListScreen.getLog().info("Starting service search attempt #" +  (screen.attempts +1) + " for device [" + screen.device.getFriendlyName(false) + "]@[" + screen.device.getBluetoothAddress() + "].");
			// Counts outside 0 to 2 log an error and return without searching, leaving
			// transactionId unchanged.
			switch (screen.attempts) {
				case 0:
					/**
					 * First attempt. Request the attributes 0x0100 and
					 * 0x0004 for services with UUID 0x0100.
					 */
					screen.transactionId = screen.agent.searchServices(new int[] { 0x0100, 0x0004 } , new UUID[] { new UUID(0x0100) }, screen.device, screen);
					break;
				case 1:
					/**
					 * Second attempt. Request only the attribute 0x0100.
					 */
					screen.transactionId = screen.agent.searchServices(new int[] { 0x0100 } , new UUID[] { new UUID(0x0100) }, screen.device, screen);
					break;
				case 2:
					/**
					 * Third attempt. Search for services without requesting
					 * any extra attributes.
					 */
					screen.transactionId = screen.agent.searchServices(null , new UUID[] { new UUID(0x0100) }, screen.device, screen);
					break;
					
				default:
					ServiceListScreen.getLog().error("Unknown service run [" + screen.attempts + "].");
					return;
			}
		} catch (Exception e) {
			ServiceListScreen.getLog().error("Failed to start search for services for device [" + screen.device.getBluetoothAddress() + "]:" + e.getClass() + ":" + e.getMessage());

			// The exception message is shown only when it is neither null nor empty.
			if (e.getMessage() != null && !"".equals(e.getMessage())) {
				screen.gui.showAlert("Service search failed", "Failed to search for services for device. Reason: \"" + e.getMessage() + ".\" Please try again.", AlertType.ERROR, true);				
			} else {
				screen.gui.showAlert("Service search failed", "Failed to search for services for device. Please try again.", AlertType.ERROR, true);				
			}

			// Reset the title of the list
			screen.setTitle("Select service");
		}
	}
}
