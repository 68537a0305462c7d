package com.zenlelor.util.file;

import android.content.Context;

import com.zenlelor.nusdk.file.UniteFiles;
import com.zenlelor.util.log.UtilLog;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * class for stroring key/value pairs in a data file. If the class detect an
 * error it will set m_iDataError to an not zero value. On the next read the
 * error will cause the action to abort. filehandling... can be switched off by
 * not calling saveDataFile
 **/
public class DataFile {

	private String m_Filename;
	private Context m_FileContext;
	// local store for all our variables
	private HashMap<Integer, Object> m_InternalDataFile;
	private int m_iDataError = 0;
	// the storage type obvisliy
	private int m_iStorageType;
	// number of written entries
	private int m_iWriteEntryCounter;
	// number of read entries
	private int m_iReadEntryCounter;

	public boolean loadDataFilePrivate(Context a_Context, String a_Filename) {
		// The storage type picks the location inside UniteFiles and is saved for the later
		// saveDataFile call.
		return loadDataFile(a_Context, a_Filename, UniteFiles.PRIVATE);
	}

	public boolean loadDataFileFromCache(Context a_Context, String a_Filename) {
		return loadDataFile(a_Context, a_Filename, UniteFiles.CACHE);
	}

	public boolean loadDataFileFromSDCard(Context a_Context, String a_Filename) {
		return loadDataFile(a_Context, a_Filename, UniteFiles.EXTERNAL);
	}

	/**
	 * try to load the given filename and store it internal in a map. If the
	 * given file does not exist, it will assume that the file has never been
	 * saved and empty memory will be reserved new one.
	 **/
	private boolean loadDataFile(Context a_Context, String a_Filename,
			int a_iStorageType) {

		FileInputStream v_fisIn = null;
		// for reading the file
		ObjectInputStream v_stream = null;
		// for converting it into a hashtable..
		boolean v_bGotAllData = false;
		// remeber if we could load
		m_iDataError = 0;
		// Both counters restart on every load, so reads always begin at key 0.
		m_iWriteEntryCounter = 0;
		m_iReadEntryCounter = 0;

		m_Filename = a_Filename;
		m_FileContext = a_Context;
		m_iStorageType = a_iStorageType;
		try {
			v_fisIn = UniteFiles.createFileInputStream(m_FileContext,
					m_Filename, m_iStorageType);

			if (v_fisIn != null) {
				v_stream = new ObjectInputStream(v_fisIn) {
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc)
							throws IOException, ClassNotFoundException {
						// Only the classes of the stored table may be resolved; any other class in
						// the stream aborts the read with InvalidClassException, which lands in
						// the IOException branch and sets error 2.
						if (!isStoredClass(desc.getName())) {
							throw new InvalidClassException(desc.getName(),
									"Unexpected serialized class");
						}
						return super.resolveClass(desc);
					}
				};

				if (v_stream != null) {

					// The whole table is one object, so a partial read leaves the previous map in
					// place and m_iDataError nonzero.
					m_InternalDataFile = (HashMap<Integer, Object>) v_stream
							.readObject();
					v_stream.close();
					v_bGotAllData = true;
					// we're done
				} else {
					m_iDataError = 1;
					return false;
				}
			} else {
				// set error that we cannot open the file input stream ..
				m_iDataError = 1;
				return false;
			}
		} catch (FileNotFoundException e) {
			// ai ai.. no more data assuming that we start from an new file
			m_InternalDataFile = new HashMap<Integer, Object>();
			// A missing file still yields an empty map so writes work, but error 1 makes every
			// following read return null or 0x80000000 until the next load.
			m_iDataError = 1;
		} catch (IOException e) {
			e.printStackTrace();
			// for all others
			m_iDataError = 2;
		} catch (ClassNotFoundException e) {
			// mhhh should not hit this, conitnue
			e.printStackTrace();

		} catch (Exception e) {
			// Any other failure leaves m_iDataError at 0 and the map unchanged, so reads go on
			// against the old or null map.
			UtilLog.e("LIVETUNING", "loadDataFile failed, probably because no memory error");
		};
		// fi {}catch
		// be aware : do not free memory. This will disturb the write memory
		// manager

		if (m_InternalDataFile == null) {
			m_iWriteEntryCounter = 0;
		} else {
			// New writes append after the loaded entries: a file with 5 entries gets its next
			// write at key 5.
			m_iWriteEntryCounter = m_InternalDataFile.size();
		}

		return v_bGotAllData;
	}

	// fi loadDataFile

	// classes that make up the stored table (keys, strings, hashes, bytes)
	private static boolean isStoredClass(String a_Name) {
		// "[B" is the JVM name of byte[]; Number is needed as the superclass of Integer.
		return "java.util.HashMap".equals(a_Name)
				|| "java.lang.Integer".equals(a_Name)
				|| "java.lang.Number".equals(a_Name)
				|| "java.lang.String".equals(a_Name)
				|| "[B".equals(a_Name);
	}

	/**
	 * Save the stored hashtable to the given or default filename
	 **/
	public void saveDataFile() throws IOException {
		// Nothing is written while no table exists, which only happens after a load failed with
		// error 2 or an unexpected exception.
		if (m_InternalDataFile != null) {
			ObjectOutputStream v_stream = null;
			FileOutputStream v_fosOut = UniteFiles.createFileOutputStream(
					m_FileContext, m_Filename, m_iStorageType, false);

			// The file is opened with append false, so each save replaces the whole file with the
			// current table.
			v_stream = new ObjectOutputStream(v_fosOut);
			v_stream.writeObject(m_InternalDataFile);
			v_stream.close();
			v_fosOut.close();

			// memory does not have to be cleaned out
		}
	}

	/**
	 * Store a string at the end of the table.
	 **/
	public void writeString(String a_pStringToWrite) {
		Integer v_oKey = null;
		if (m_InternalDataFile != null) {
			v_oKey = new Integer(m_iWriteEntryCounter);
			// create new Object for hashtable

			m_InternalDataFile.put(v_oKey, a_pStringToWrite);
			// and store it
			m_iWriteEntryCounter++;
			// for the next element
		}
	}

	// fi writeString

	/**
	 * Store the hastable that is given as argument.
	 **/
	public void writeHash(HashMap<String, String> a_pInit) {
		if (m_InternalDataFile != null) {
			Integer v_oKey = new Integer(m_iWriteEntryCounter);
			// create new Object for hashtable

			m_InternalDataFile.put(v_oKey, a_pInit);
			// and store it
			m_iWriteEntryCounter++;
			// for the next element
		}
		// fi
	}

	// fi writeHash

	public void writeBytes(byte[] a_pBytesToWrite, int a_Length) {
		if (m_InternalDataFile != null) {
			Integer v_oKey = new Integer(m_iWriteEntryCounter);
			// create new Object for hashtable

			m_InternalDataFile.put(v_oKey, a_pBytesToWrite);
			// and store it
			m_iWriteEntryCounter++;
			// for the next element
		}
	}

	public void writeInt(int a_iValue) {
		// split the value into four big endian bytes
		byte[] v_puBytes = new byte[4];

		v_puBytes[0] = (byte) ((a_iValue >> 24));
		// Shifting left first drops the higher bytes, and the arithmetic shift right keeps one
		// byte: for 0x12345678 this gives 0x34.
		v_puBytes[1] = (byte) ((a_iValue << 8) >> 24);
		v_puBytes[2] = (byte) ((a_iValue << 16) >> 24);
		v_puBytes[3] = (byte) ((a_iValue << 24) >> 24);

		writeBytes(v_puBytes, 4);
	}

	public String readString() {
		if (m_iDataError == 0) {
			// Reads must follow the same order and types as the writes; a key holding another type
			// throws ClassCastException.
			final Integer v_oKey = new Integer(m_iReadEntryCounter);
			final String result = (String) m_InternalDataFile.get(v_oKey);
			m_iReadEntryCounter++;
			return result;
		} else {
			// you can't just have everything you want
			return null;
		}
		// if else
	}

	// end
	// public String readString

	public HashMap<String, String> readHash() {
		if (m_iDataError == 0) {
			final HashMap<String, String> v_result = (HashMap<String, String>) m_InternalDataFile
					.get(new Integer(m_iReadEntryCounter));
			// getting the next entry
			m_iReadEntryCounter++;
			// and ticking the counter

			return v_result;
		} else {
			// you can't just have everything you want
			return null;
		}
		// if else
	}

	// end
	// public HashMap<String,String> readHash

	public byte[] readBytes() {
		if (m_iDataError == 0) {
			byte[] v_result = (byte[]) m_InternalDataFile.get(new Integer(
					m_iReadEntryCounter));
			// getting the next entry
			m_iReadEntryCounter++;
			// and ticking the counter

			return v_result;
		} else {
			// you can't just have everything you want
			return null;
		}
		// if m_iError==0

	}

	public int readInt() {
		if (m_iDataError == 0) {
			// A key past the last entry gives null here and the index below throws
			// NullPointerException; it expects exactly the 4 bytes from writeInt.
			final byte[] v_puBytes = (byte[]) m_InternalDataFile
					.get(new Integer(m_iReadEntryCounter));
			// should be 4
			int v_iIntVal = 0;

			// Big endian : 3 2 1 0
			// Littel Endian :0 1 2 3

			// Java is big endian as well, so keep it like it is
			v_iIntVal += (0x000000ff & (int) v_puBytes[0]) << 24;
			v_iIntVal += (0x000000ff & (int) v_puBytes[1]) << 16;
			v_iIntVal += (0x000000ff & (int) v_puBytes[2]) << 8;
			v_iIntVal += (0x000000ff & (int) v_puBytes[3]) << 0;
			// advance to the next entry
			m_iReadEntryCounter++;

			return v_iIntVal;
		} else {
			// Integer.MIN_VALUE marks a failed read; a stored Integer.MIN_VALUE reads back the
			// same and cannot be told apart.
			return Integer.MIN_VALUE;
			// you can't just have everything you want
		}
		// fi m_iError==0
	}

}
