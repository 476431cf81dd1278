/*
 * Stores the menu settings and a level snapshot in two RMS record stores, "menuRMS" and "gameRMS".
 * Each public method opens its store into the shared static field, calls a private helper, closes
 * the store and clears the field, so the helpers work only between those steps and calls must not
 * overlap. Every value is written with writeInt. Reads cast each int back to byte, except for
 * levelValues, so the order of fields in writeLevel must match readLevel exactly. Errors are
 * caught and printed or ignored, and values read before a failure keep their new contents.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SaveData {
	private static RecordStore store;
	private static String gameRecordName = "gameRMS";
	private static String menuRecordName = "menuRMS";
	public static int settingCount = 6;
	/**
	 * These defaults stay when no menu record exists. LevelMenu loads clips when settings[0] is 0,
	 * destroyApp saves progress only when settings[2] is 1, and LevelMenu resumes the level in
	 * settings[4].
	 */
	public static byte[] settings = { 0, 0, 0, 1, 1, 0 };

	/**
	 * Passing true creates the store on first use; an error returns null, and the helpers then
	 * fail inside their own catch.
	 */
	private static RecordStore openStore(String name) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(name, true);
		} catch (Exception e) {
		}

		return store;
	}

	private static void closeStore() {
		try {
			store.closeRecordStore();
		} catch (Exception e) {
		}

	}

	/**
	 * Replaces the store's one record in place, or adds it to an empty store, so a write that
	 * fails, for example when storage is full, keeps the previous record.
	 */
	private static void putRecord(byte[] record) throws RecordStoreException {
		RecordEnumeration saved = store.enumerateRecords(null, null, false);
		if (saved.hasNextElement()) {
			store.setRecord(saved.nextRecordId(), record, 0, record.length);
		} else {
			store.addRecord(record, 0, record.length);
		}
	}

	/**
	 * Each byte is written as a 4-byte int, so the 6 settings make a 24-byte record.
	 */
	private static void writeRecord(int size, byte[] data) {
		try {
			ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
			DataOutputStream dataOutput = new DataOutputStream(byteOutput);

			try {
				for (int i = 0; i < size; ++i) {
					dataOutput.writeInt(data[i]);
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}

			putRecord(byteOutput.toByteArray());
		} catch (Exception ex) {
			// Also a store that could not be opened, which openStore returns as null.
			ex.printStackTrace();
		}

	}

	private static void readRecord(int size, byte[] data) {
		try {
			RecordEnumeration enumeration = store.enumerateRecords(null, null, true);
			// An empty store returns before touching data, so the defaults in settings survive a
			// first run.
			if (enumeration.numRecords() <= 0) {
				return;
			}

			ByteArrayInputStream byteInput = new ByteArrayInputStream(store.getRecord(enumeration.nextRecordId()));
			DataInputStream dataInput = new DataInputStream(byteInput);

			try {
				for (int i = 0; i < size; ++i) {
					data[i] = (byte) dataInput.readInt();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Nothing is written unless both level arrays exist, so saving before a level is built leaves
	 * any earlier record.
	 */
	private static void writeLevel(byte rows, byte cols) {
		if (Level.grid != null && Level.levelValues != null) {
			byte row = 0;

			try {
				ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
				DataOutputStream dataOutput = new DataOutputStream(byteOutput);

				// Record layout: 14 × 15 grid ints, 35 levelValues, 17 scalars, then 3 ×
				// segmentCount segment ints. With segmentCount 4, that is (210 + 35 + 17 + 12) × 4
				// = 1096 bytes.
				while (row < rows) {
					for (byte col = 0; col < cols; ++col) {
						dataOutput.writeInt(Level.grid[row][col]);
					}

					++row;
				}

				for (row = 0; row < 35; ++row) {
					dataOutput.writeInt(Level.levelValues[row]);
				}

				dataOutput.writeInt(Level.headRow);
				dataOutput.writeInt(Level.headCol);
				dataOutput.writeInt(Level.direction);
				dataOutput.writeInt(Level.speed);
				dataOutput.writeInt(Level.foodRow);
				dataOutput.writeInt(Level.foodCol);
				dataOutput.writeInt(Level.bonusRow);
				dataOutput.writeInt(Level.bonusCol);
				dataOutput.writeInt(Level.bonusTimer);
				dataOutput.writeInt(Level.lives);
				dataOutput.writeInt(Level.levelNumber);
				dataOutput.writeInt(Level.eatenCount);
				// segmentCount is written before the segment rows so that readLevel has it as the
				// loop bound when it reaches them.
				dataOutput.writeInt(Level.segmentCount);
				dataOutput.writeInt(Level.growth);
				dataOutput.writeInt(Level.tailIndex);
				dataOutput.writeInt(Level.tickCounter);
				dataOutput.writeInt(Level.state);

				for (row = 0; row < 3; ++row) {
					for (byte col = 0; col < Level.segmentCount; ++col) {
						dataOutput.writeInt(Level.segments[row][col]);
					}
				}

				putRecord(byteOutput.toByteArray());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private static void readLevel(byte rows, byte cols) {
		if (Level.grid != null && Level.levelValues != null) {
			byte row = 0;

			try {
				RecordEnumeration enumerator = store.enumerateRecords(null, null, true);
				// There is no emptiness check here: with no record the call throws, the catch
				// below swallows it, and Level stays unchanged.
				ByteArrayInputStream byteInput = new ByteArrayInputStream(store.getRecord(enumerator.nextRecordId()));
				DataInputStream dataInput = new DataInputStream(byteInput);

				byte col;
				while (row < rows) {
					col = 0;

					while (col < cols) {
						Level.grid[row][col] = (byte) dataInput.readInt();
						++col;
					}

					++row;
				}

				for (row = 0; row < 35; ++row) {
					Level.levelValues[row] = dataInput.readInt();
				}

				Level.headRow = (byte) dataInput.readInt();
				Level.headCol = (byte) dataInput.readInt();
				Level.direction = (byte) dataInput.readInt();
				Level.speed = (byte) dataInput.readInt();
				Level.foodRow = (byte) dataInput.readInt();
				Level.foodCol = (byte) dataInput.readInt();
				Level.bonusRow = (byte) dataInput.readInt();
				Level.bonusCol = (byte) dataInput.readInt();
				Level.bonusTimer = (byte) dataInput.readInt();
				Level.lives = (byte) dataInput.readInt();
				Level.levelNumber = (byte) dataInput.readInt();
				Level.eatenCount = (byte) dataInput.readInt();
				// This must be read before the segment loop, which uses it as its bound.
				Level.segmentCount = (byte) dataInput.readInt();
				Level.growth = (byte) dataInput.readInt();
				Level.tailIndex = (byte) dataInput.readInt();
				Level.tickCounter = (byte) dataInput.readInt();
				Level.state = (byte) dataInput.readInt();

				for (row = 0; row < 3; ++row) {
					for (col = 0; col < Level.segmentCount; ++col) {
						Level.segments[row][col] = (byte) dataInput.readInt();
					}
				}
			} catch (Exception e) {
			}
		}
	}

	public static void saveMenu() {
		// The store keeps a single record, which readRecord takes as the first enumerated.
		store = openStore(menuRecordName);
		writeRecord(settingCount, settings);
		closeStore();
		store = null;
		System.gc();
	}

	public static void loadMenu() {
		store = openStore(menuRecordName);
		readRecord(settingCount, settings);
		closeStore();
		store = null;
		System.gc();
	}

	public static void saveProgress() {
		store = openStore(gameRecordName);
		// The 14 by 15 size here must match loadProgress, since the record holds no dimensions.
		writeLevel((byte) 14, (byte) 15);
		closeStore();
		store = null;
		System.gc();
	}

	public static void loadProgress() {
		store = openStore(gameRecordName);
		readLevel((byte) 14, (byte) 15);
		closeStore();
		store = null;
		System.gc();
	}
}
