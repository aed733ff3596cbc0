package com.dalvivik.buddylocator2.storage;

import java.io.DataInputStream;
import java.io.IOException;

import com.dalvivik.buddylocator2.Buddy;

/**
 * Buddy data object that can be stored in the record store.
 */
public final class StoredBuddy extends Buddy {
	
	/**
	 * Identifier in Record Store
	 */
	private int recordId;

	/**
	 * Constructor for creating a StoredBuddy from a DataInputStream. Used for
	 * reading StoredBuddy objects from the Record Store.
	 * @param dis Data Input Stream to read from
	 * @param id Identifier in Record Store
	 */
	public StoredBuddy(DataInputStream dis, int id) throws IOException {
		/**
		 * Call super class constructor with data from DataInputStream
		 */
		super(
				dis.readUTF(),		// name
				dis.readUTF(),		// nick
				dis.readLong(),		// timeStamp
				dis.readDouble(),	// longitude
				dis.readDouble(),	// latitude
				dis.readDouble(),	// accuracy
				dis.readUTF(),		// description
				dis.readUTF(),		// info
				false				// active
		);

		// Set identification
		recordId = id;
	}

	/**
	 * Constructor for creating a StoredBuddy from an existing buddy.
	 * @param buddy Buddy to copy the data from
	 */
	public StoredBuddy(Buddy buddy) {

		// Call super constructor
		super(buddy.getName(), buddy.getNick(), buddy.getTimestamp(), buddy.getLongitude(), buddy.getLatitude(), buddy.getAccuracy(), buddy.getDescription(), buddy.getInfo(), buddy.isActive());

	}

	/**
	 * Constructor for creating a new and empty StoredBuddy
	 */
	public StoredBuddy() {
		// Call super constructor
		super();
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
