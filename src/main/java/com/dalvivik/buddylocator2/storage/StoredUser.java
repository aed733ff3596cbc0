package com.dalvivik.buddylocator2.storage;

import java.io.DataInputStream;
import java.io.IOException;

import com.dalvivik.buddylocator2.Settings;

/**
 * User data object that can be stored in the record store.
 */
public final class StoredUser extends Settings {

	/**
	 * Identifier in Record Store
	 */
	private int recordId;

	/**
	 * Constructor for creating a StoredUser from a DataInputStream. Used for
	 * reading StoredUser objects from the Record Store.
	 * @param dis Data Input Stream to read from
	 * @param id Identifier in Record Store
	 */
	public StoredUser(DataInputStream dis, int id) throws IOException {
		/**
		 * Call super class constructor with data from DataInputStream
		 */
		super(
				dis.readUTF(),		// username
				dis.readUTF(),		// password
				dis.readUTF(),		// nick
				dis.readUTF(),		// info
				dis.readInt(),		// interval
				dis.readInt(),		// providerMode
				dis.readUTF(),		// location
				dis.readDouble(),	// longitude
				dis.readDouble(),	// latitude
				dis.readUTF(),		// serverUrl
				dis.readBoolean(),	// keepAlive
				dis.readBoolean(),	// autoStart
				dis.readBoolean()	// debugMode
		);

		// Set identification
		recordId = id;
	}

	/**
	 * Constructor for creating a new StoredUser when reading data from physical
	 * source fails. Interval, position, server URL and the flags are not taken
	 * from the arguments; default values are used.
	 * @param iUsername Username
	 * @param iPassword Password
	 * @param iNick Nickname
	 * @param iInfo Info
	 * @param iInterval Refresh interval (not used)
	 * @param iLocation Location description
	 * @param iDebugMode Debug mode (not used)
	 */
	public StoredUser(String iUsername, String iPassword, String iNick, String iInfo, int iInterval, String iLocation, double iLongitude, double iLatitude, String iServerUrl, boolean iKeepAlive, boolean iAutoStart, boolean iDebugMode) {

		// Call super constructor
		super(iUsername, iPassword, iNick, iInfo, 60, iLocation, Double.NaN, Double.NaN, null, true, true, false);

		// Record Store id. Set to -1 when creating default object
		recordId = -1;
	}

	/**
	 * Get identifier in Record Store.
	 * @return Identifier in Record Store
	 */
	public final int getRecordId() {
		return recordId;
	}

	/**
	 * Set identifier in Record Store.
	 * @param iRecordId Identifier in Record Store
	 */
	public final void setRecordId(int iRecordId) {
		recordId = iRecordId;
	}

}
