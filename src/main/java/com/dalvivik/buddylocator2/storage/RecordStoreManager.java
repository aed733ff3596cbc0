package com.dalvivik.buddylocator2.storage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

import com.dalvivik.buddylocator2.Buddy;
import com.dalvivik.buddylocator2.Settings;
import com.dalvivik.log.Logger;

public class RecordStoreManager {

	private static final Logger log = new Logger(RecordStoreManager.class.getName(), 0);

	private RecordStore recordStore;
    
	/**
	 * User data
	 */
	private StoredUser user;

	/**
	 * Buddy list
	 */
	private Vector buddies;

	public RecordStoreManager() {    
	}

	/**
	 * Initialize the Record Store. 
	 */
	public final void initRecordStore() {
		
		log.debug("initRecordStore()");
		
		// Create buddy list
		buddies = new Vector();
		user = new StoredUser("username", "password", "nick", "", 60, "", Double.NaN, Double.NaN, null, true, true, false);
		
        boolean addDemoData = true;
		
		try {
			
			// Open Record Store. Create if not found
			recordStore = RecordStore.openRecordStore("buddylocator2", true);
			log.info("RecordStore opened. Size avail: [" + recordStore.getSizeAvailable() + "] bytes. Size: [" + recordStore.getSize() + "] bytes.");
			
			// Record counters
			int buddyCount = 0;
			int recordCount = 0;
			
			// Record enumeration used to loop through records
			RecordEnumeration re = recordStore.enumerateRecords(null, null, false);
			
			// Loop through all records in the record store
			while (re.hasNextElement()) {
				int id = re.nextRecordId();
				recordCount++;
				
				// Create data input stream from record data
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(id)));

				// Read the record type first
				int recordType = dis.readInt();
				
				try {
					switch (recordType) {
						
						case 1:
							// User data block
							addDemoData = false;
							user = new StoredUser(dis, id);
							
							log.info("User data read.");
							break;
		    
						case 10:
							// Buddy record
							StoredBuddy buddy = new StoredBuddy(dis, id);

							buddies.addElement(buddy);
							buddyCount++;
							
							log.debug("Buddy v.1 found: " + buddy);
							break;
							
						default:
							// Unknown record. Warning
							log.warn("Unknown record type [" + recordType + "].");
							break;
					}
				} catch (IOException ioe) {
					log.error("IOException for record type [" + recordType + "].");
				}
			}

			// Debug log number of records
			log.debug("[" + recordCount + "] records found.");
			// Info log number of buddies
			log.info("[" + buddyCount + "] buddies found.");
			
			// If neither buddies nor user data are found:
			if (buddies.size() == 0 && addDemoData) {
				
				// Add some demo buddies
				buddies.addElement(new Buddy("demo", "demo@demo.example"));
				buddies.addElement(new Buddy("demo 2", "demo2@demo.example"));
				buddies.addElement(new Buddy("demo 3", "demo3@demo.example"));
			}
			
		} catch (Exception e) {
			log.logException("Exception while reading from record store.", e);
		}
		
		
	}

	/**
	 * Get user information.
	 * @return User information
	 */
	public final Settings getUser() {
		return user;
	}
	
	/**
	 * Get buddy list
	 * @return Buddy list
	 */
	public final Vector getBuddies() {
		return buddies;
	}

	/**
	 * Flushes all the data to the record store.
	 */
	public final void saveRecords() {
    
		try {
			// Make sure the record store is open
			if (recordStore != null) {
				
				// Byte stream used to store data in a byte array
				ByteArrayOutputStream baos;
		
				// Data output stream to write data to byte stream
				DataOutputStream dos;
				
				// Byte array containing data from baos
				byte[] data;
				
			
	
				// Write user preferences to record store
				/**
				 * User data record format:
				 * ----------------------------------------
				 * int			recordType		1
				 * UTF			username		username to use for log-in to server
				 * UTF			password		password to use for log-in to server
				 * UTF			nick			nick to display to other users
				 * UTF			info			misc information about the user
				 * int			interval		refresh interval between location updates.
				 * int			providerMode	providerMode of location data
				 * UTF			location		the user's location description
				 * double		longitude		last known longitude
				 * double		latitude		last known latitude
				 * UTF			serverUrl		Server URL and port
				 * boolean		keepAlive		keep gprs connection alive
				 * boolean		autoStart		auto-start buddylocator at phone boot
				 * boolean		debugMode		debug mode
				 * ----------------------------------------
				 */
	
				// Write user data block
				// Add ByteArrayOutputStream and DataOutputStream
				baos = new ByteArrayOutputStream();
				dos = new DataOutputStream(baos);
				
				// Write data to the data stream
				dos.writeInt(1);
				dos.writeUTF(user.getName() + "");      // no null-pointer
				dos.writeUTF(user.getPassword() + ""); // no null-pointer
				dos.writeUTF(user.getNick() + "");    // no null-pointer
				dos.writeUTF(user.getInfo() + "");      // no null-pointer
				dos.writeInt(user.getRefreshInterval());
				dos.writeInt(user.getProviderMode());
				dos.writeUTF(user.getDescription() + "");
				dos.writeDouble(user.getLongitude());
				dos.writeDouble(user.getLatitude());
				dos.writeUTF(user.getServerUrl() + "");    // no null-pointer
				dos.writeBoolean(user.isKeepAlive());
				dos.writeBoolean(user.isAutoStart());
				dos.writeBoolean(user.isDebugMode());
				
				// Write data block to byte array
				data = baos.toByteArray();
				
	
				// If this is a new user, add the record to the record store,
				// or else set existing record with updated data.
				if (user.getRecordId() != -1) {
					
					// Update record
					recordStore.setRecord(user.getRecordId(), data, 0, data.length);
					
				} else {
					
					// Create a new user
					user.setRecordId(recordStore.addRecord(data, 0, data.length));
				}
				
				// Log that user data was stored
				log.debug("User data stored with id [" + user.getRecordId() + "]");
				
				// Write buddy list to record store
				int buddyCount = 0;
				
				if (buddies != null) {
					
					for (int i=0; i<buddies.size(); i++) {
						Buddy buddy = (Buddy)buddies.elementAt(i);
						int buddyId;

						/**
						 * Buddy data record format:
						 * ----------------------------------------
						 * int			recordType		10
						 * UTF			name			name of buddy
						 * UTF			nick			nick of buddy
						 * long			timeStamp		location timestamp
						 * double		longitude		location longitude
						 * double		latitude		location latitude
						 * double		accuracy		accuracy of location
						 * UTF			description		location description
						 * UTF			info			misc info from server
						 * ----------------------------------------
						 */

						// Add ByteArrayOutputStream and DataOutputStream
						baos = new ByteArrayOutputStream();
						dos = new DataOutputStream(baos);
						
						// Write data to the data stream
						dos.writeInt(10);
						dos.writeUTF(buddy.getName() == null ? "" : buddy.getName());
						dos.writeUTF(buddy.getNick() == null ? "" : buddy.getNick());
						dos.writeLong(buddy.getTimestamp());
						dos.writeDouble(buddy.getLongitude());
						dos.writeDouble(buddy.getLatitude());
						dos.writeDouble(buddy.getAccuracy());
						dos.writeUTF(buddy.getDescription() == null ? "" : buddy.getDescription());
						dos.writeUTF(buddy.getInfo() == null ? "" : buddy.getInfo());
						
						// Write data block to byte array
						data = baos.toByteArray();
						
						if (buddy instanceof StoredBuddy) {
			
							// If the record already exists, update the record
							StoredBuddy sb = (StoredBuddy)buddy;
							
							buddyId = sb.getRecordId();
							
							if (buddyId != -1) {
								
								
								recordStore.setRecord(buddyId, data, 0, data.length);
								
							} else {
								
								buddyId = recordStore.addRecord(data, 0, data.length);
								sb.setRecordId(buddyId);
								
							}
							
						} else {
							// Update buddy in vector with StoredBuddy object
							StoredBuddy sb = new StoredBuddy(buddy);
							buddyId = recordStore.addRecord(data, 0, data.length);
							sb.setRecordId(buddyId);
							
							// Update vector
							buddies.setElementAt(sb, i);
							
						}
			
						buddyCount++;
						
						log.debug("Buddy stored with id [" + buddyId + "]");
						
					}
					
				}
				
				log.info("[" + buddyCount + "] buddies stored.");
                
				
			}
				
		} catch (Exception e) {

			log.logException("Exception while writing to the record store.", e);
			
		}
    }

    /**
     * Update buddy list.
     * @param vector Buddy list
     */
    public final void setBuddies(Vector vector) {
    	buddies = vector;
    }
    
	/**
	 * Delete a buddy from the record store if the given buddy is persisted.
	 * Otherwise execution is ended.
	 * @param buddy Buddy to delete
	 */
	public final void deleteBuddy(Buddy buddy) {
		
		// Discontinue execution if buddy is null
		if (buddy == null) {			
			return;
		}

		// Check if buddy is a StoredBuddy or not
		if (buddy instanceof StoredBuddy) {
			StoredBuddy sb = (StoredBuddy)buddy;
			
			if (recordStore != null) {
				int recordId = sb.getRecordId();
				
				if (recordId != -1) {
					try {
					    recordStore.deleteRecord(sb.getRecordId());
                        log.info("Deleted buddy from record store.");
					} catch (RecordStoreNotOpenException rsnoe) {
						log.error("Got RecordStoreNotOpenException while deleting buddy with record id [" + recordId + "].");
					} catch (InvalidRecordIDException irie) {
						log.error("Got InvalidRecordIDException while deleting buddy with record id [" + recordId + "].");
					} catch (RecordStoreException rse) {
						log.error("Got RecordStoreException while deleting buddy with record id [" + recordId + "].");
					}
				}
				
			}
			
		}
	}
    
}
