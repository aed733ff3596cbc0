package com.dalvivik.buddylocator2;

import com.dalvivik.buddylocator2.storage.RecordStoreManager;
import com.dalvivik.buddylocator2.location2.LocationEvent;
import com.dalvivik.buddylocator2.location2.LocationService;
import com.dalvivik.buddylocator2.location2.Tracker;
import com.dalvivik.buddylocator2.location.tracker.LocationApiTracker;
import com.dalvivik.buddylocator2.location.Event;
import com.dalvivik.buddylocator2.location.LocationThread;
import com.dalvivik.log.Logger;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;

/**
 * BuddyLocator main MIDlet. Sets up the GUI, the stored data and the tracking,
 * and handles location and server events.
 * 
 */
public class BuddyLocator2 extends BuddyLocatorGUI implements LocationService {

	private static final Logger logger = new Logger(BuddyLocator2.class.getName(), 0);

	/**
	 * Is the JSR-82 element present in the JRT? (Note, could still be disabled
	 * at runtime).
	 */
	private static boolean bluetoothSupported = false;

	/**
	 * Has the JSR 82 Bluetooth support been checked?
	 */
	private static boolean bluetoothChecked = false;

	/**
	 * Has the user asked for a new Bluetooth device search (not the cached devices)?
	 */
	protected static boolean newSearch = false;

	/**
	 * The URL we are currently tracking to... or if in JSR-179 mode, the JSR-179
	 * mode representation.
	 */
	private static String currentUrl;

	/**
	 * Approximate bytes sent and received by the server client.
	 */
	public static int netUsage = 0;

	/**
	 * Controls if this is the first time we start. (For threading/internals
	 * housekeeping.)
	 */
	private boolean firstStart = true;

	// *****
	//
	// OBJECT REFERENCES
	//
	// *****

	/**
	 * The current state of this MIDlet.
	 */
	private int state;

	/**
	 * Record store access.
	 */
	private RecordStoreManager dataStore;

	/**
	 * Buddy list.
	 */
	private Vector buddies;

	/**
	 * All current user settings.
	 */
	private Settings settings;

	/** Tracker instance. */
	private Tracker tracker;

	/** Server communication thread. */
	private LocationThread serverClient;

	/** Tracking Thread. */
	private Thread trackingThread;

	/**
	 * Called by the JRT when the MIDlet should start. This method sets up the
	 * GUI and starts up the internal data holders.
	 */
	public void startApp() {
		logger.debug("startApp()");
		if (this.firstStart) {
			initApp();
		}
		else {
			this.dataStore.initRecordStore();
			// The store reads the user record anew: edits from now on go to the object it saves.
			this.settings = this.dataStore.getUser();
			showMainMenu();
		}
		if (this.firstStart && System.getProperty("microedition.location.version") == null) {
			if (!BuddyLocator2.hasBluetooth()) {
				showAlert("GPS not supported", "This device does not seem to support GPS using Java. "
						+ "Application will not run as intended.", AlertType.WARNING, true);

			}
		}
		this.firstStart = false;
		logger.debug("startApp() done.");
	}

	/**
	 * Initializes the state, the GUI, the stored data and the server client on
	 * first start.
	 */
	private void initApp() {
		logger.debug("initApp()");
		net.fenvatro.http.ImageUtils.init(this);
		this.state = 0;
		BuddyLocator2.newSearch = false;
		showSplash();
		this.dataStore = new RecordStoreManager();
		this.dataStore.initRecordStore();
		this.settings = this.dataStore.getUser();
		this.buddies = this.dataStore.getBuddies();
		BuddyLocator2.currentUrl = this.settings.getServerUrl();
		this.serverClient = new LocationThread(this, false);
		logger.info("JSR 82 support:" + hasBluetooth());
		logger.info("microedition.location.version:"
				+ System.getProperty("microedition.location.version"));
	}

	/**
	 * Called by the JRT when the MIDlet is paused, freeing some of the
	 * resources the MIDlet might hold.
	 */
	protected void pauseApp() {
		logger.debug("pauseApp()");
		this.dataStore.setBuddies(this.buddies);
		this.dataStore.saveRecords();
	}

	/**
	 * Called by the JRT when the MIDlet is destroyed.
	 * 
	 * @param unconditional
	 *            whether the destruction is unconditional.
	 */
	protected void destroyApp(final boolean unconditional) {
		logger.debug("destroyApp(" + unconditional + ")");
		this.dataStore.setBuddies(this.buddies);
		this.dataStore.saveRecords();

		if (this.serverClient != null) {
			this.serverClient.stop();
			if (this.trackingThread != null) {
				this.trackingThread.interrupt();
				this.trackingThread = null;
			}
			this.serverClient = null;
		}
		if (this.tracker != null) {
			this.tracker.stopLocating();
			this.tracker = null;
		}
	}

	/**
	 * Exits the application.
	 */
	public final void exit() {
		/*
		 * When exiting, everything must be in order and saved before we close
		 * down.
		 */
		getDisplay().setCurrent(null);
		destroyApp(true);
		notifyDestroyed();
	}

	/**
	 * Configure this application with the specified new state, starting or
	 * stopping the tracker and the server client as needed.
	 * 
	 * @param newState
	 *            the new state.
	 * @return the value returned when starting the tracker, or -1.
	 */
	protected final int setStatus(int newState) {
		int result = -1;

		switch (newState) {
			// Offline.
			case 0:
				stopTracker();
				stopServerClient();
				break;

			// Private.
			case 1:
				if (this.state == 2) {
					stopServerClient();
				}
				if (this.state == 0) {
					result = startTracker();
					if (result == -1 && this.tracker == null) {
						// The tracker failed and the nested setStatus(0) went offline: stay so.
						return result;
					}
				}
				break;

			// Friends.
			case 2:
				if (this.state == 0) {
					result = startTracker();
					if (result == -1 && this.tracker == null) {
						// The tracker failed and the nested setStatus(0) went offline: stay so.
						return result;
					}
				}
				if (this.state != 2) {
					// Ramp down.
					if (this.serverClient.isRunning()) {
						synchronized (this.serverClient) {
							this.serverClient.stop();
						}
					}
					// Check if the details are valid. We need BOTH name (MSISDN
					// or
					// username) and a password set before we can continue.
					if ((this.settings.getName() != null
							&& !"".equals(this.settings.getName())
							&& this.settings.getPassword() != null && !""
							.equals(this.settings.getPassword()))) {
						synchronized (this.serverClient) {
							this.serverClient.setPhoneNo(this.settings.getName());
							this.serverClient
									.setPassword(this.settings.getPassword());
							this.serverClient.setNick(this.settings.getNick());
							this.serverClient.setMood(this.settings.getInfo());
							this.serverClient.setLocationName(this.settings
									.getDescription());
							this.serverClient.setBuddies(this.buddies);

							// This kick starts the tracking thread.
							this.trackingThread = new Thread(this.serverClient);
							this.trackingThread.start();
						}
					}
					else {
						showAlert("Missing login data",
								"Fill in both username and password in the settings to log in.",
								AlertType.ERROR, true);
						// As on a refused login: Private, the tracker goes on without the client.
						newState = 1;
					}
				}
				break;
			default:
				break;

		}

		// Now we make sure we set the new state.
		super.setStatus(newState);
		this.state = newState;
		return result;
	}

	/**
	 * Uploads the application log in a new thread.
	 */
	protected final void uploadLog() {
		final String[] log = logger.getHistory();
		Thread uploader = new Thread(new SubmitLogTask(this, log,
				settings.getName()));
		uploader.start();
	}

	/**
	 * Checks if JSR 82 is supported by the platform. This is what we show is
	 * supported, not the current state.
	 * 
	 * @return <code>true</code> if we believe JSR 82 is supported,
	 *         <code>false</code> if we don't.
	 */
	public static boolean hasBluetooth() {
		if (!bluetoothChecked) {
			try {
				bluetoothChecked = true;
				Class.forName("javax.bluetooth.LocalDevice");
				bluetoothSupported = true;
			}
			catch (ClassNotFoundException cx) {
				bluetoothSupported = false;
			}
		}
		return bluetoothSupported;
	}

	// *****
	//
	// MIDLET OBJECT ACCESSORS
	//
	// *****

	/**
	 * Returns the current settings object for this MIDlet.
	 * 
	 * @return the settings.
	 */
	protected final Settings getSettings() {
		return this.settings;
	}

	// *****
	//
	// INTERNAL LOGIC
	//
	// *****

	/**
	 * Stops any running tracker and starts a new one for the configured
	 * provider mode.
	 * 
	 * @return 1 for provider mode 2, otherwise -1.
	 */
	private int startTracker() {
		stopTracker();
		switch (this.settings.getProviderMode()) {
			case 1:
				try {
					this.tracker = (Tracker) Class.forName(
							"com.dalvivik.buddylocator2.location.tracker.Jsr179LocationThread")
							.newInstance();

					synchronized (this.tracker) {
						this.tracker.setListeners(new LocationService[] {
								this, this.serverClient });
						new Thread(this.tracker).start();
					}
				}
				catch (Exception x) {
					logger.logException("Unable to start tracking.", x);
					showAlert("Unable to start tracking",
							"See application log for details.", AlertType.ERROR,
							true);
					setStatus(0);
				}
				break;

			case 2:
				return 1;

			default:
				try {
					this.tracker = new LocationApiTracker();

					synchronized (this.tracker) {
						this.tracker.setListeners(new LocationService[] {
								this, this.serverClient });
						new Thread(this.tracker).start();
					}
				}
				catch (Exception x) {
					showAlert("Unable to start tracking",
							"See application log for details.", AlertType.ERROR,
							true);
					logger.logException("Unable to start tracking.", x);
					setStatus(0);
				}
				break;
		}
		return -1;

	}

	/**
	 * Connect a device.
	 * 
	 * @param url
	 *            the URL to connect to.
	 */
	protected final void connectDevice(final String url) {
		try {
			this.tracker = (Tracker) Class.forName(
					"com.dalvivik.buddylocator2.location.tracker.BluetoothLocationThread").newInstance();
			this.settings.setServerUrl(url);
			this.tracker.command(url);
			this.tracker.command(new Boolean(this.settings.isKeepAlive()));
			BuddyLocator2.currentUrl = url;
			synchronized (this.tracker) {
				this.tracker.setListeners(new LocationService[] { this,
						this.serverClient });
				new Thread(this.tracker).start();
			}

		}
		catch (Exception x) {
			logger.logException(
					"Unable to start tracking. Cls:" + x.getClass() + ",msg:"
							+ x.getMessage() + ",url:" + url, x);
			showAlert("Unable to start tracking",
					"See application log for details.", AlertType.ERROR, true);
		}
	}

	/**
	 * Stops the tracking process.
	 */
	private void stopTracker() {
		if (this.tracker != null) {
			synchronized (this.tracker) {
				this.tracker.stopLocating();
				this.tracker = null;
			}
		}
	}

	/**
	 * Stops the server client and its thread.
	 */
	private void stopServerClient() {
		this.serverClient.stop();
		if (this.trackingThread != null) {
			this.trackingThread.interrupt();
			this.trackingThread = null;
		}

	}

	/**
	 * Tells if a new device search is asked for.
	 * 
	 * @return the new search flag.
	 */
	public static boolean isNewSearch() {
		return BuddyLocator2.newSearch;
	}

	/**
	 * Returns the URL currently tracked to.
	 * 
	 * @return the URL, or null if it is empty or "null".
	 */
	public static String getCurrentUrl() {
		String result = null;
		if ("".equals(BuddyLocator2.currentUrl)
				|| "null".equals(BuddyLocator2.currentUrl)) {
			result = null;
		}
		else {
			result = BuddyLocator2.currentUrl;
		}
		return result;
	}

	// *****
	//
	// LISTENER CALLBACKS
	//
	// *****

	/**
	 * Handles an event from the external server.
	 * 
	 * @param event
	 *            the server event.
	 */
	public final void onServerEvent(final Event event) {
		// If this is an error event, we have trouble with the external server.
		if (event.getType() == -1) {
			switch (event.getCode()) {
				// Server communication problem.
				case 8:
					showAlert(
							"Server problems",
							"Unable to communicate with external server. Please retry in a little while.",
							AlertType.ERROR, true);
					setStatus(1);
					break;

				// Authentication problem.
				case 11:
					showAlert(
							"Incorrect login",
							"External server responded with 'Incorrect username and/or password'. Check your username and password in your details.",
							AlertType.ERROR, true);
					setStatus(1);
					break;

				default:
					break;
			}
		}
		else {
			// Location information from the server.
			if (event.getType() == 1) {
				logger.info("OK location information arrived.");
				// Fetch the list from the event. This may contain buddy list
				// updates.
				Vector vector = event.getBuddies();
				if (vector != null) {
					synchronized (this.buddies) {
						// Iterate the new buddy list.
						for (int i = 0; i < vector.size(); i++) {
							final Buddy buddy = (Buddy) vector.elementAt(i);
							// Check if already exists.
							final int index = this.buddies.indexOf(buddy);
							// If it does not exist it will be -1.
							if (index != -1) {
								// The buddy is being tracked and is part of
								// this
								// update. Update internal data.
								final Buddy theBuddy = (Buddy) this.buddies
										.elementAt(index);
								theBuddy.setAccuracy(buddy.getAccuracy());
								theBuddy.setLongitude(buddy.getLongitude());
								theBuddy.setLatitude(buddy.getLatitude());
								theBuddy.setDescription(buddy.getDescription());
								theBuddy.setNick(buddy.getNick());
								theBuddy.setInfo(buddy.getInfo());
								theBuddy.setTimestamp(buddy.getTimestamp());
								theBuddy.setActive(buddy.isActive());
							}
						}
					}

					if (vector.size() > 0) {
						refreshBuddyList();
					}
				}
			}
		}

	}

	/**
	 * Handles a location event from the tracker.
	 * 
	 * @param locationEvent
	 *            the location event.
	 */
	public final void onPosition(final LocationEvent locationEvent) {
		settings.setLatitude(locationEvent.getLatitude());
		settings.setLongitude(locationEvent.getLongitude());
		logger.debug(locationEvent.toString());

		// This was successfull and the information in the event is good to go.
		updateLocationStatus(true);
	}

	/**
	 * Handles a change of the tracker's provider state.
	 * 
	 * @param state
	 *            the new provider state.
	 */
	public final void onStatus(final int state) {
		switch (state) {
			case 1:
				logger.info("Provider state: AVAILABLE.");
				// Update tracker status
				updateLocationStatus(true);
				break;
			case 2:
				// Update tracker status
				updateLocationStatus(false);
				break;
			case 3:
				logger.info("Provider state: OUT OF SERVICE.");
				// Update tracker status
				updateLocationStatus(false);
				// Transition to offline mode.
				setStatus(0);
				showAlert("Tracking failed",
						"Failed during tracking. Please try again. See log for clues.",
						AlertType.ERROR, true);
				updateLocationStatus(false);
				break;
			case 10:
				break;
			case 11:
				logger.info("Provider state: SEARCH STOPPED.");
				// Update tracker status
				updateLocationStatus(false);
				break;
			case 12:
				logger.info("Provider state: SEARCH FAILED.");
				// Update tracker status
				updateLocationStatus(false);
				// Transition to offline mode
				setStatus(0);
				showAlert("Tracking failed",
						"Failed during tracking. Please try again. See log for clues.",
						AlertType.ERROR, true);
				break;
			default:
				logger.warn("Provider state: Unknown! State=[" + state + "]");
				break;
		}
	}

	// *****
	//
	// INTERNAL UTILITY
	//
	// *****

	/**
	 * Returns all buddies as an array.
	 * 
	 * @return the current buddy list (zero length for no buddies).
	 */
	protected final Buddy[] getBuddies() {
		Buddy[] result = null;
		synchronized (this.buddies) {
			result = new Buddy[this.buddies.size()];
			this.buddies.copyInto(result);
		}
		return result;
	}

	/**
	 * Adds a manually typed buddy to the list and passes the updated list to
	 * the server client.
	 * 
	 * @param msisdn
	 *            the MSISDN identifying the buddy.
	 */
	protected final void addBuddy(final String msisdn) {
		synchronized (this.buddies) {
			this.buddies.addElement(new Buddy(msisdn, msisdn));
			if (this.serverClient != null) {
				synchronized (this.serverClient) {
					this.serverClient.setBuddies(this.buddies);
				}
			}
		}
	}

	/**
	 * Remove a buddy from the list.
	 * 
	 * @param buddy
	 *            the buddy to remove.
	 */
	protected final void removeBuddy(final Buddy buddy) {
		synchronized (this.buddies) {
			this.buddies.removeElement(buddy);
			if (this.dataStore != null) {
				this.dataStore.deleteBuddy(buddy);
			}
		}
	}

	/**
	 * Passes the current settings to the server client.
	 */
	protected final void saveSettings() {
		if (this.serverClient != null) {
			synchronized (this.serverClient) {
				this.serverClient.setPhoneNo(this.settings.getName());
				this.serverClient.setPassword(this.settings.getPassword());
				this.serverClient.setNick(this.settings.getNick());
				this.serverClient.setMood(this.settings.getInfo());
				this.serverClient.setLocationName(this.settings
						.getDescription());
			}
		}

	}

}
