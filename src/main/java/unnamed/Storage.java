package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Keeps the launcher's data on the phone. The state (as its XML), the version, the heartbeat times
 * and the execution counter each have a record store holding one record. The images share one
 * store, a record each: the URL, a newline, then the image data.
 */
public final class Storage {
	private static final String STATE = "state";
	private static final String VERSION = "version";
	private static final String HEARTBEAT = "heartbeat";
	private static final String COUNTER = "counter";
	private static final String IMAGES = "images";
	// Image URL -> Integer record id in IMAGES; read again after invalidateCache
	private static Hashtable cache;

	/**
	 * The stored state, or an empty one when none is stored.
	 */
	public static State loadState() throws Exception {
		byte[] data = read(STATE);
		if (data == null) {
			return new State();
		}
		ConfigXmlHandler handler = new ConfigXmlHandler();
		SaxFactory.newParser().parse(new ByteArrayInputStream(data), handler);
		return handler.m_ConfigParsed;
	}

	public static void saveState(State state) throws RecordStoreException {
		try {
			write(STATE, state.toXml().getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new RecordStoreException(e.getMessage());
		}
	}

	// Deletes every record store of the MIDlet
	public static void clearAll() {
		cache = null;
		String[] names = RecordStore.listRecordStores();
		for (int i = 0; names != null && i < names.length; i++) {
			try {
				RecordStore.deleteRecordStore(names[i]);
			} catch (RecordStoreException e) {
			}
		}
	}

	public static byte[] readResource(String name) throws IOException {
		InputStream in = Storage.class.getResourceAsStream(name);
		if (in == null) {
			throw new IOException("No resource " + name);
		}
		try {
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int length = in.read(buffer); length != -1; length = in.read(buffer)) {
				data.write(buffer, 0, length);
			}
			return data.toByteArray();
		} finally {
			in.close();
		}
	}

	// The stored version, or null when none is stored
	public static String loadVersion() {
		try {
			byte[] data = read(VERSION);
			return data == null ? null : new String(data);
		} catch (RecordStoreException e) {
			return null;
		}
	}

	public static void saveVersion(String version) throws RecordStoreException, IOException {
		write(VERSION, version.getBytes());
	}

	public static void invalidateCache() {
		cache = null;
	}

	/**
	 * The image stored under url, read from the jar for a jar:// URL; null when none is stored.
	 */
	public static byte[] loadImageData(String url) throws IOException, RecordStoreException {
		if (url.startsWith("jar://")) {
			String name = url.substring(6);
			return readResource(name.startsWith("/") ? name : "/" + name);
		}
		Integer id = (Integer)records().get(url);
		if (id == null) {
			return null;
		}
		RecordStore store = RecordStore.openRecordStore(IMAGES, true);
		try {
			byte[] record = store.getRecord(id.intValue());
			int start = url.getBytes().length + 1;
			byte[] data = new byte[record.length - start];
			System.arraycopy(record, start, data, 0, data.length);
			return data;
		} finally {
			store.closeRecordStore();
		}
	}

	// The jar resource of a bare image name, whose jar:// URL is url
	public static byte[] loadResourceData(String name, String url) throws IOException, RecordStoreException {
		return loadImageData(url);
	}

	public static Image loadImage(String url) throws IOException, RecordStoreException {
		byte[] data = loadImageData(url);
		return Image.createImage(data, 0, data.length);
	}

	public static void storeImage(String url, byte[] data) throws RecordStoreException, IOException {
		deleteRecord(url);
		byte[] key = (url + "\n").getBytes();
		byte[] record = new byte[key.length + data.length];
		System.arraycopy(key, 0, record, 0, key.length);
		System.arraycopy(data, 0, record, key.length, data.length);
		RecordStore store = RecordStore.openRecordStore(IMAGES, true);
		try {
			records().put(url, new Integer(store.addRecord(record, 0, record.length)));
		} finally {
			store.closeRecordStore();
		}
	}

	// The URLs of the stored images, or null when they cannot be read
	public static String[] listRecords() {
		try {
			Hashtable records = records();
			String[] urls = new String[records.size()];
			Enumeration keys = records.keys();
			for (int i = 0; i < urls.length; i++) {
				urls[i] = (String)keys.nextElement();
			}
			return urls;
		} catch (RecordStoreException e) {
			return null;
		}
	}

	public static void deleteRecord(String url) throws RecordStoreException {
		Integer id = (Integer)records().remove(url);
		if (id != null) {
			RecordStore store = RecordStore.openRecordStore(IMAGES, true);
			try {
				store.deleteRecord(id.intValue());
			} finally {
				store.closeRecordStore();
			}
		}
	}

	public static long[] loadHeartbeatTimes() throws IOException, RecordStoreException {
		DataInputStream in = input(HEARTBEAT);
		if (in == null) {
			return null;
		}
		long[] times = new long[in.available() / 8];
		for (int i = 0; i < times.length; i++) {
			times[i] = in.readLong();
		}
		return times;
	}

	public static void saveHeartbeatTimes(long[] times) throws IOException, RecordStoreException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(data);
		for (int i = 0; i < times.length; i++) {
			out.writeLong(times[i]);
		}
		write(HEARTBEAT, data.toByteArray());
	}

	public static int[] loadExecutionCounter() throws IOException, RecordStoreException {
		DataInputStream in = input(COUNTER);
		if (in == null) {
			return null;
		}
		int[] counter = new int[in.available() / 4];
		for (int i = 0; i < counter.length; i++) {
			counter[i] = in.readInt();
		}
		return counter;
	}

	public static void saveExecutionCounter(int[] counter) throws IOException, RecordStoreException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(data);
		for (int i = 0; i < counter.length; i++) {
			out.writeInt(counter[i]);
		}
		write(COUNTER, data.toByteArray());
	}

	// The image URLs and their record ids, read from the store when not cached
	private static Hashtable records() throws RecordStoreException {
		if (cache == null) {
			Hashtable records = new Hashtable();
			RecordStore store = RecordStore.openRecordStore(IMAGES, true);
			try {
				RecordEnumeration ids = store.enumerateRecords(null, null, false);
				while (ids.hasNextElement()) {
					int id = ids.nextRecordId();
					byte[] record = store.getRecord(id);
					int end = 0;
					while (record[end] != '\n') {
						end++;
					}
					records.put(new String(record, 0, end), new Integer(id));
				}
			} finally {
				store.closeRecordStore();
			}
			cache = records;
		}
		return cache;
	}

	// The one record of a store, or null when it holds none
	private static byte[] read(String name) throws RecordStoreException {
		RecordStore store = RecordStore.openRecordStore(name, true);
		try {
			return store.getNumRecords() == 0 ? null : store.getRecord(1);
		} finally {
			store.closeRecordStore();
		}
	}

	private static DataInputStream input(String name) throws RecordStoreException {
		byte[] data = read(name);
		return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
	}

	private static void write(String name, byte[] data) throws RecordStoreException {
		RecordStore store = RecordStore.openRecordStore(name, true);
		try {
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
		} finally {
			store.closeRecordStore();
		}
	}
}
