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

/**
 * Each record is writeUTF(key) followed by writeUTF(value). This object filters records by the key
 * field.
 */
public final class KeyValueStore implements RecordFilter {
    private RecordStore store;
    public String key;

    public KeyValueStore(String str) {
        this.store = null;
        this.key = null;
        try {
            // Opens or creates the store. On failure the error is printed and store stays null.
            this.store = RecordStore.openRecordStore(str, true);
        } catch (RecordStoreException e) {
            System.out.println(e);
        }
    }

    public final void save(String str, String str2) {
        this.key = str;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            dataOutputStream.writeUTF(str);
            dataOutputStream.writeUTF(str2);
        } catch (IOException e) {
        }
        byte[] toByteArray = byteArrayOutputStream.toByteArray();
        try {
            int findRecordId = findRecordId(this.key);
            // 0 means not found; RMS record ids start at 1.
            if (findRecordId == 0) {
                this.store.addRecord(toByteArray, 0, toByteArray.length);
            } else {
                this.store.setRecord(findRecordId, toByteArray, 0, toByteArray.length);
            }
        } catch (RecordStoreException e2) {
            System.out.println(e2);
        }
    }

    public final String load(String str, String str2) {
        // The default is returned when no record matches or the record cannot be read.
        String readUTF = str2;
        this.key = str;
        try {
            int findRecordId = findRecordId(this.key);
            if (findRecordId != 0) {
                DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(this.store.getRecord(findRecordId)));
                try {
                    // Skips the stored key to reach the value.
                    dataInputStream.readUTF();
                    readUTF = dataInputStream.readUTF();
                } catch (IOException e) {
                }
            }
        } catch (RecordStoreException e2) {
            System.out.println(e2);
        }
        return readUTF;
    }

    public final int findRecordId(String str) {
        // matches reads this field, so it must be set before enumerating.
        this.key = str;
        RecordEnumeration enumerateRecords = enumerateRecords();
        try {
            if (enumerateRecords.hasNextElement()) {
                // Only the first match is used. save updates that record instead of adding,
                // keeping one record per key.
                return enumerateRecords.nextRecordId();
            }
        } catch (RecordStoreException e) {
        }
        return 0;
    }

    public final boolean matches(byte[] bArr) {
        DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(bArr));
        try {
            String readUTF = dataInputStream.readUTF();
            dataInputStream.readUTF();
            // Called only with a non-null key, since a null key enumerates without this filter.
            if (readUTF.compareTo(this.key) != 0) {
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
