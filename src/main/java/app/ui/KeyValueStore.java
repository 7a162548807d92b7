/*
 * Stores string key/value pairs in an RMS record store, one record per key. Each record holds the
 * key and then the value as two writeUTF strings. The class is its own RecordFilter: save, load
 * and findRecordId set the shared key field, enumerateRecords passes this object as the filter,
 * and matches compares each record's first string with that key. A lookup therefore depends on key
 * being set just before the enumeration is built.
 */
package app.ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class KeyValueStore implements RecordFilter {
    private RecordStore store;
    public String key;

    public KeyValueStore(String name) {
        this.store = null;
        this.key = null;
        try {
            this.store = RecordStore.openRecordStore(name, true);
        } catch (RecordStoreException e) {
            System.out.println(e);
        }
    }

    public final void save(String key, String value) {
        this.key = key;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            // Record layout: the key first, then the value; matches and load read them back in
            // this order.
            dataOutputStream.writeUTF(key);
            dataOutputStream.writeUTF(value);
        } catch (IOException e) {
        }
        byte[] record = byteArrayOutputStream.toByteArray();
        try {
            int recordId = findRecordId(this.key);
            // RMS record ids start at 1, so 0 means no record has this key and a new one is
            // appended; otherwise the first matching record is overwritten.
            if (recordId == 0) {
                this.store.addRecord(record, 0, record.length);
            } else {
                this.store.setRecord(recordId, record, 0, record.length);
            }
        } catch (RecordStoreException e2) {
            System.out.println(e2);
        }
    }

    public final String load(String key, String defaultValue) {
        String value = defaultValue;
        this.key = key;
        try {
            int recordId = findRecordId(this.key);
            // With no matching record, or when the record cannot be read, defaultValue is
            // returned.
            if (recordId != 0) {
                DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(this.store.getRecord(recordId)));
                try {
                    // Skips the stored key; the second string is the value.
                    dataInputStream.readUTF();
                    value = dataInputStream.readUTF();
                } catch (IOException e) {
                }
            }
        } catch (RecordStoreException e2) {
            System.out.println(e2);
        }
        return value;
    }

    /**
     * Returns the id of the first record the filter accepts, in enumeration order, or 0 when none
     * matches or the lookup fails.
     */
    public final int findRecordId(String key) {
        this.key = key;
        RecordEnumeration records = enumerateRecords();
        try {
            if (records.hasNextElement()) {
                return records.nextRecordId();
            }
        } catch (RecordStoreException e) {
        }
        return 0;
    }

    /**
     * Called by the enumeration for each record. A record is accepted only if both strings can be
     * read and the first equals key exactly; short or malformed records are rejected.
     */
    public final boolean matches(byte[] record) {
        DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(record));
        try {
            String recordKey = dataInputStream.readUTF();
            // Reading the value as well means a record whose value is cut off is rejected too.
            dataInputStream.readUTF();
            if (recordKey.compareTo(this.key) != 0) {
                return false;
            }
            return true;
        } catch (EOFException e) {
            return false;
        } catch (IOException e2) {
            return false;
        }
    }

    public final RecordEnumeration enumerateRecords() {
        try {
            // A null key lists every record. The enumeration is unsorted and not kept updated, so it
            // leaves no record listener on the store.
            return this.key == null ? this.store.enumerateRecords(null, null, false) : this.store.enumerateRecords(this, null, false);
        } catch (RecordStoreException e) {
            return null;
        }
    }
}
