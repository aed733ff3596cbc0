package com.dalvivik.buddylocator2.location;

import com.dalvivik.buddylocator2.Buddy;
import com.dalvivik.buddylocator2.BuddyLocator2;
import com.dalvivik.buddylocator2.location2.LocationEvent;
import com.dalvivik.buddylocator2.location2.LocationService;
import com.dalvivik.format.UrlEncoder;
import com.dalvivik.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The server client of the Friends mode. Logs in to the BuddyLocator server
 * with the e-mail and password, sends the latest own position (fed by the
 * trackers) with nick, mood, location name and the names of the buddies, and
 * reads back the buddies' data, at once and then every {@link #INTERVAL} ms
 * until stopped. Reports to {@link BuddyLocator2#onServerEvent(Event)}.
 * <p>
 * The request is a GET with the parameters u (e-mail), p (password), n (nick),
 * m (mood), d (location name), lat and lon (when known) and one b per buddy.
 * The answer is plain text: "DENIED" for a refused login, or "OK" followed by
 * one line per buddy with the tab separated fields name, nick, mood, location,
 * latitude, longitude, accuracy, timestamp (ms) and active (1 or 0); an unknown
 * value is empty.
 */
public class LocationThread implements Runnable, LocationService {

	private static final Logger logger = new Logger(LocationThread.class.getName(), 0);

	/** The location service, beside the log upload of SubmitLogTask. */
	private static final String SERVICE_URL = "http://buddylocator.example/location/location.php?";

	/** Time between two updates, in milliseconds. */
	private static final long INTERVAL = 15000L;

	/** The MIDlet that receives the server events. */
	private final BuddyLocator2 midlet;

	/** Is the client running? */
	private boolean running;

	/** The thread serving the client; null when stopped. */
	private Thread thread;

	private String phoneNo;

	private String password;

	private String nick;

	private String mood;

	private String locationName;

	/** The buddies (Vector of Buddy) whose data is asked for. */
	private Vector buddies = new Vector();

	/** The latest own position. */
	private double latitude = Double.NaN;

	private double longitude = Double.NaN;

	/**
	 * Creates a new server client.
	 * 
	 * @param midlet
	 *            the MIDlet that receives the server events.
	 * @param running
	 *            the initial running state.
	 */
	public LocationThread(final BuddyLocator2 midlet, final boolean running) {
		this.midlet = midlet;
		this.running = running;
	}

	/**
	 * Updates with the server until stopped or until the server fails.
	 */
	public void run() {
		final Thread current = Thread.currentThread();
		synchronized (this) {
			this.thread = current;
			this.running = true;
		}
		logger.info("Server client started.");
		try {
			while (isServing(current)) {
				final Event event = update();
				if (!isServing(current)) {
					break;
				}
				if (event.getType() == -1) {
					stop();
				}
				this.midlet.onServerEvent(event);
				synchronized (this) {
					if (this.thread == current) {
						wait(INTERVAL);
					}
				}
			}
		}
		catch (InterruptedException x) {
			// Stopped.
		}
		logger.info("Server client stopped.");
	}

	/**
	 * Stops the client; its thread ends.
	 */
	public final synchronized void stop() {
		this.running = false;
		this.thread = null;
		notifyAll();
	}

	public final synchronized boolean isRunning() {
		return this.running;
	}

	private synchronized boolean isServing(final Thread current) {
		return this.thread == current;
	}

	/**
	 * Sends one report to the server and reads the answer.
	 * 
	 * @return the update event, or an error event.
	 */
	private Event update() {
		final String url = getUrl();
		HttpConnection conn = null;
		InputStream is = null;
		try {
			conn = (HttpConnection) Connector.open(url, Connector.READ, true);
			is = conn.openInputStream();
			BuddyLocator2.netUsage += url.length();
			if (conn.getResponseCode() != HttpConnection.HTTP_OK) {
				logger.error("Response code [" + conn.getResponseCode() + "] from server.");
				return new Event(-1, 8, null);
			}
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final byte[] buffer = new byte[512];
			int n;
			while ((n = is.read(buffer)) > 0) {
				out.write(buffer, 0, n);
				BuddyLocator2.netUsage += n;
			}
			return parse(new String(out.toByteArray(), "UTF-8"));
		}
		catch (Exception x) {
			logger.logException("Server update failed.", x);
			return new Event(-1, 8, null);
		}
		finally {
			try {
				if (is != null) {
					is.close();
				}
				if (conn != null) {
					conn.close();
				}
			}
			catch (IOException x) {
				logger.error("IOException while closing server connection. Ignoring.");
			}
		}
	}

	/**
	 * Builds the request URL from the login data, details, position and
	 * buddies.
	 */
	private String getUrl() {
		final StringBuffer url = new StringBuffer(SERVICE_URL);
		final Vector list;
		synchronized (this) {
			url.append("u=").append(UrlEncoder.encode(this.phoneNo));
			url.append("&p=").append(UrlEncoder.encode(this.password));
			url.append("&n=").append(UrlEncoder.encode(this.nick));
			url.append("&m=").append(UrlEncoder.encode(this.mood));
			url.append("&d=").append(UrlEncoder.encode(this.locationName));
			if (!Double.isNaN(this.latitude) && !Double.isNaN(this.longitude)) {
				url.append("&lat=").append(UrlEncoder.encode(Double.toString(this.latitude)));
				url.append("&lon=").append(UrlEncoder.encode(Double.toString(this.longitude)));
			}
			list = this.buddies;
		}
		synchronized (list) {
			for (int i = 0; i < list.size(); i++) {
				url.append("&b=").append(UrlEncoder.encode(((Buddy) list.elementAt(i)).getName()));
			}
		}
		return url.toString();
	}

	/**
	 * Reads the server's answer.
	 */
	private static Event parse(final String answer) {
		final String[] lines = split(answer, '\n');
		if ("DENIED".equals(lines[0])) {
			return new Event(-1, 11, null);
		}
		if (!"OK".equals(lines[0])) {
			logger.error("Unknown answer from server.");
			return new Event(-1, 8, null);
		}
		final Vector result = new Vector();
		for (int i = 1; i < lines.length; i++) {
			if (lines[i].length() > 0) {
				final String[] f = split(lines[i], '\t');
				result.addElement(new Buddy(f[0], f[1],
						f[7].length() == 0 ? -1 : Long.parseLong(f[7]),
						toDouble(f[5]), toDouble(f[4]), toDouble(f[6]), f[3], f[2],
						"1".equals(f[8])));
			}
		}
		return new Event(1, 0, result);
	}

	private static double toDouble(final String value) {
		return value.length() == 0 ? Double.NaN : Double.parseDouble(value);
	}

	private static String[] split(final String text, final char separator) {
		final Vector parts = new Vector();
		int start = 0;
		int end;
		while ((end = text.indexOf(separator, start)) != -1) {
			parts.addElement(text.substring(start, end));
			start = end + 1;
		}
		parts.addElement(text.substring(start));
		final String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	// *****
	//
	// LOCATION SERVICE
	//
	// *****

	/**
	 * Keeps the latest own position for the next report.
	 */
	public final synchronized void onPosition(final LocationEvent location) {
		this.latitude = location.getLatitude();
		this.longitude = location.getLongitude();
	}

	/**
	 * Provider states are shown by the MIDlet; the client keeps reporting the
	 * latest position.
	 */
	public final void onStatus(final int code) {
	}

	// *****
	//
	// SETTERS
	//
	// *****

	public final synchronized void setPhoneNo(final String phoneNo) {
		this.phoneNo = phoneNo;
	}

	public final synchronized void setPassword(final String password) {
		this.password = password;
	}

	public final synchronized void setNick(final String nick) {
		this.nick = nick;
	}

	public final synchronized void setMood(final String mood) {
		this.mood = mood;
	}

	public final synchronized void setLocationName(final String locationName) {
		this.locationName = locationName;
	}

	public final synchronized void setBuddies(final Vector buddies) {
		this.buddies = buddies;
	}
}
