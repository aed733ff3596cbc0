/*
 * Builds English default UI text, filling one Hashtable in the constructor that maps command, mode
 * and menu keys to display strings.
 */
package com.dalvivik.i18n;

import java.util.Hashtable;

public final class DefaultStrings {
	private Hashtable strings = new Hashtable();

	/**
	 * Returns the live table, so any put by a caller changes later lookups.
	 */
	public final Hashtable getStrings() {
		return this.strings;
	}

	public DefaultStrings() {
		this.strings.put("cmd.select", "Select");
		this.strings.put("cmd.back", "Back");

		this.strings.put("cmd.ok", "Ok");
		this.strings.put("cmd.cancel", "Cancel");

		this.strings.put("cmd.options", "Options");
		this.strings.put("cmd.update", "Refresh");
		this.strings.put("cmd.submit_online", "Submit online");

		// "status.*" keys carry the "Mode: " prefix and the bare keys do not; "public" is shown as
		// Friends.
		this.strings.put("status", "Mode");
		this.strings.put("status.offline", "Mode: Offline");
		this.strings.put("status.private", "Mode: Private");
		this.strings.put("status.public", "Mode: Friends");

		this.strings.put("offline", "Offline");
		this.strings.put("private", "Private");
		this.strings.put("public", "Friends");

		this.strings.put("tools", "Tools");
		this.strings.put("settings", "Settings");
		this.strings.put("application_log", "Application log");
		this.strings.put("nmea_data", "NMEA data");
		this.strings.put("memory_net_usage", "Memory/net usage");
		this.strings.put("help", "Help");
		this.strings.put("about", "About BuddyLocator");

	}

}
