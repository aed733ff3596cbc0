/*
 * The buddy store's record layout is checked by writing and reading it back. The MIDlet is booted
 * once so that the record store is available, and every record is deleted before each test so the
 * tests start from the same empty store. Each read goes through a new RecordStoreManager, so the
 * values checked come from the stored records rather than from objects in memory.
 */
package com.dalvivik.buddylocator2.storage;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.dalvivik.buddylocator2.Buddy;
import com.dalvivik.buddylocator2.BuddyLocator2;
import com.dalvivik.buddylocator2.MidletDriver;
import com.dalvivik.buddylocator2.Settings;

/** The record layout: the user record and the buddy records written and read back. */
public class RecordStoreManagerTest {

    @BeforeClass
    public static void bootForRecordStores() {
        // The MIDlet is booted once for the whole class, before any test opens the record store.
        MidletDriver.start(BuddyLocator2.class.getName());
    }

    @Before
    public void emptyStore() throws Exception {
        // The enumeration has no filter or comparator, so every record is deleted while the store
        // itself is kept.
        RecordStore store = RecordStore.openRecordStore("buddylocator2", true);
        for (RecordEnumeration e = store.enumerateRecords(null, null, false); e.hasNextElement();) {
            store.deleteRecord(e.nextRecordId());
        }
    }

    private static RecordStoreManager read() {
        RecordStoreManager manager = new RecordStoreManager();
        // initRecordStore has to run before getUser or getBuddies, which is why every read goes
        // through this helper.
        manager.initRecordStore();
        return manager;
    }

    /**
     * Joining all the fields with "|" lets one assertion compare the whole user record and show
     * every differing field at once.
     */
    private static String fields(Settings u) {
        return u.getName() + "|" + u.getPassword() + "|" + u.getNick() + "|" + u.getInfo() + "|"
                + u.getDescription() + "|" + u.getRefreshInterval() + "|" + u.getProviderMode() + "|"
                + u.getLongitude() + "|" + u.getLatitude() + "|" + u.getServerUrl() + "|"
                + u.isKeepAlive() + "|" + u.isAutoStart() + "|" + u.isDebugMode();
    }

    @Test
    public void userRecordRoundTrip() {
        RecordStoreManager first = read();
        Settings user = first.getUser();
        user.setName("a@example.com");
        user.setPassword("secret");
        user.setNick("Nick");
        user.setInfo("Happy");
        user.setDescription("Bergen");
        user.setProviderMode(1);
        user.setLongitude(5.3259);
        user.setLatitude(60.3954);
        user.setServerUrl("btspp://001122334455:1");
        user.setKeepAlive(false);
        first.saveRecords();

        // The refresh interval of 60, autoStart true and debugMode false are never set in this
        // test, so they show the values the store keeps by default.
        assertEquals("a@example.com|secret|Nick|Happy|Bergen|60|1|5.3259|60.3954|btspp://001122334455:1"
                + "|false|true|false", fields(read().getUser()));
    }

    @Test
    public void buddyRecordsRoundTripAndDeletedBuddiesStayDeleted() {
        RecordStoreManager first = read();
        Vector buddies = first.getBuddies();
        // An empty store with no user record yields three demo buddies.
        assertEquals(3, buddies.size()); // the demo buddies of a store without a user record
        // Anna is created active, yet the expected string below reads her back as inactive.
        buddies.addElement(new Buddy("anna@example.com", "Anna", 1234L, 5.3, 60.4, 25.5, "Bergen", "Happy", true));
        first.saveRecords();

        RecordStoreManager second = read();
        buddies = second.getBuddies();
        assertEquals(4, buddies.size());
        // A Buddy built with only the address is enough for indexOf to find Anna, so the lookup
        // relies on how Buddy equality compares that value.
        Buddy anna = (Buddy) buddies.elementAt(buddies.indexOf(new Buddy("", "anna@example.com")));
        // Buddies read back from the store come out as StoredBuddy instances.
        assertTrue(anna instanceof StoredBuddy);
        assertEquals("[<anna@example.com> Anna:5.3:60.4] 1234 25.5 Bergen Happy false", anna + " "
                + anna.getTimestamp() + " " + anna.getAccuracy() + " " + anna.getDescription() + " "
                + anna.getInfo() + " " + anna.isActive());
        // All four buddies are deleted, the three demo buddies included.
        for (int i = 0; i < 4; i++) {
            second.deleteBuddy((Buddy) buddies.elementAt(i));
        }
        // No buddy records, but a user record: no demo buddies come back.
        assertEquals(0, read().getBuddies().size());
    }
}
