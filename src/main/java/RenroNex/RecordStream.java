/*
 * Saves and loads one record per record store through Data streams. Opening in WRITE mode collects
 * the writes in memory. close then replaces the store's first record, or adds one if there is
 * none, and closes the store. In READ mode the first enumerated record is read back through the
 * read methods, which must follow the order and types of the writes.
 */
package RenroNex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

//存档流：一个记录库保存一条记录
public final class RecordStream {

	public static final int READ = 1;
	public static final int WRITE = 6;

	private RecordStore store;
	private DataInputStream in;
	private DataOutputStream out;
	private ByteArrayOutputStream bytes;

	/**
	 * Mode 1 reads the store's record (false when the store is missing or empty); mode 6 creates
	 * the store for writing, and close() keeps what was written.
	 */
	public boolean open(String name, int mode) {
		try {
			// createIfNecessary is true only for WRITE, so reading a store that does not exist
			// throws, and open answers false.
			store = RecordStore.openRecordStore(name, mode == WRITE);
			if (mode == WRITE) {
				bytes = new ByteArrayOutputStream();
				out = new DataOutputStream(bytes);
				return true;
			}
			RecordEnumeration records = store.enumerateRecords(null, null, false);
			if (!records.hasNextElement()) {
				// An empty store is closed here so that its handle is not left open. out is still
				// null, so nothing gets written.
				close();
				return false;
			}
			in = new DataInputStream(new ByteArrayInputStream(records.nextRecord()));
			return true;
		} catch (Exception e) {
			store = null;
			return false;
		}
	}

	public void close() {
		try {
			// Only a WRITE open sets out, so closing after a READ open only closes the store.
			if (store != null && out != null) {
				byte[] data = bytes.toByteArray();
				RecordEnumeration records = store.enumerateRecords(null, null, false);
				if (records.hasNextElement()) {
					store.setRecord(records.nextRecordId(), data, 0, data.length);
				} else {
					store.addRecord(data, 0, data.length);
				}
			}
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception e) {
			DebugLog.log("save failed: " + e);
		}
		// The fields are cleared even when saving failed, so the next open starts with no stale
		// streams.
		store = null;
		in = null;
		out = null;
	}

	public static void deleteRecord(String name) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception e) {
			// 不存在的记录库无需删除
		}
	}

	public int readInt() throws IOException {
		return in.readInt();
	}

	public String readString() throws IOException {
		return in.readUTF();
	}

	public boolean readBoolean() throws IOException {
		return in.readBoolean();
	}

	public void writeInt(int value) throws IOException {
		out.writeInt(value);
	}

	public void writeString(String value) throws IOException {
		out.writeUTF(value);
	}

	public void writeBoolean(boolean value) throws IOException {
		out.writeBoolean(value);
	}
}
