/*
 * Holds the user's own profile as a Buddy plus password, refresh interval, provider mode, server
 * URL and three flags. The full constructor takes the provider mode as given. The shorter one
 * passes 0, then switches to 1 when the platform reports a location API version, or to 2 when
 * BuddyLocator2.hasBluetooth() is true.
 */
package com.dalvivik.buddylocator2;

public class Settings extends Buddy {

	private String password;
	private int refreshInterval;
	private int providerMode;
	private String serverUrl;
	private boolean keepAlive = true;
	private boolean autoStart = true;
	private boolean debugMode = false;

	public Settings(String name, String pw, String nick, String info,
			int refresh, int providerMode, String location, double longitude, double latitude,
			String server, boolean keepAlive, boolean autoStart,
			boolean debugMode) {
		super();
		this.providerMode = providerMode;
		setName(name);
		this.password = pw;
		setNick(nick);
		setInfo(info);
		refreshInterval = refresh;
		setDescription(location);
		setLongitude(longitude);
		setLatitude(latitude);
		serverUrl = server;
		this.keepAlive = keepAlive;
		this.autoStart = autoStart;
		this.debugMode = debugMode;
	}

	public Settings(String name, String pw, String nick, String info,
			int refresh, String location, double longitude, double latitude, String server,
			boolean keepAlive, boolean autoStart, boolean debugMode) {
		// Mode 0 stays when neither check below matches.
		this(name, pw, nick, info, refresh, 0, location, longitude, latitude, server, keepAlive,
				autoStart, debugMode);
		// The location API check runs first, so a device with both features gets mode 1.
		if (System.getProperty("microedition.location.version") != null) {
			this.providerMode = 1;
		} else if (BuddyLocator2.hasBluetooth()) {
			this.providerMode = 2;
		}
	}

	public final String getPassword() {
		return password;
	}

	public final void setPassword(String password) {
		this.password = password;
	}

	public final int getRefreshInterval() {
		return refreshInterval;
	}

	/**
	 * BuddyLocator2.startTracker reads this: 1 loads a JSR-179 tracker by class name, 2 starts no
	 * tracker and returns 1, and any other value starts a LocationApiTracker.
	 */
	public final int getProviderMode() {
		return providerMode;
	}

	public final void setProviderMode(int m) {
		this.providerMode = m;
	}

	public final String getServerUrl() {
		return serverUrl;
	}

	/**
	 * BuddyLocator2.connectDevice stores the chosen device URL here.
	 */
	public final void setServerUrl(String url) {
		serverUrl = url;
	}

	/**
	 * connectDevice passes this value to the Bluetooth tracker as a Boolean command.
	 */
	public final boolean isKeepAlive() {
		return keepAlive;
	}

	public final void setKeepAlive(boolean aKeepAlive) {
		keepAlive = aKeepAlive;
	}

	public final boolean isAutoStart() {
		return autoStart;
	}

	public final void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	public final boolean isDebugMode() {
		return debugMode;
	}

}
