/*
 * Helpers that read Base64-encoded application properties, save and load an int array in a record
 * store, and split a string on a literal token.
 */
package com.zenravio.lib;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

final public class StoreUtil {
	/**
	 * Returns null when the property is missing or fails to decode, because every exception is
	 * swallowed.
	 */
	public final static String getDecodedProperty(MIDlet midlet, String name) {
		String property = midlet.getAppProperty(name);
		String _new = null;
		try {
			_new = new String(Base64Decoder.decode(property.toCharArray()), "UTF-8");
		} catch (Exception e) {}
		return _new;
	}
	
	
	public final static boolean saveInts(int[] ints, String filename) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(128);
		DataOutputStream ds = new DataOutputStream(out);
		try {
			// The layout is one count byte followed by 4-byte ints. loadInts reads the count back
			// as a signed byte, so at most 127 values round-trip.
			ds.writeByte(ints.length);
			for( int i = 0; i < ints.length; i++) {
				ds.writeInt(ints[i]);
			}
			byte data[] = (out.toByteArray());
			RecordStore s = RecordStore.openRecordStore(filename, true);
			int nRecord = s.getNumRecords();
			int f=0;
			// The store keeps a single record: it is added when the store is empty, and otherwise
			// record 1 is overwritten.
			if (nRecord == 0) f = s.addRecord(data, 0, data.length);
			else {
				s.setRecord(f+1, data, 0, data.length);
			}
			s.closeRecordStore();
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	
	/**
	 * Returns null if the store or record 1 is missing or cannot be read.
	 */
	public final static int[] loadInts(String filename) {
		byte data[];
		try {
			RecordStore s = RecordStore.openRecordStore(filename, false);
			data = s.getRecord(1);
			s.closeRecordStore();
			ByteArrayInputStream in = new ByteArrayInputStream(data);
			DataInputStream ds = new DataInputStream(in);
			int len = (int)ds.readByte();
			
			int[] ints = new int[len];
			for( int i = 0; i < len; i++) {
				ints[i] = ds.readInt();
			}
			
			return ints;
		} catch (Exception e) {
			return null;
		}
	}
	
	
	/**
	 * Empty fields are kept. "a||b" split on "|" gives "a", "" and "b", and an empty string gives
	 * one empty element.
	 */
	public final static String[] split(String string, String token) {
		Vector v = new Vector(64);
		final int offset = token.length();
		// The first pass records where each token starts, then adds the string length as a final
		// end point. The second pass cuts the string between these points.
		for(int i=0; i<string.length();) {
			int j= string.indexOf(token, i);
			if (j < 0) break;
			v.addElement(new Integer(j));
			i=j+offset;
		}
		v.addElement(new Integer(string.length()));
		String[] a = new String[v.size()];
		int i = 0;
		for(int j = 0; j < a.length; j++) {
			int k = ((Integer)v.elementAt(j)).intValue();
			a[j] = string.substring(i, k);
			i = k + offset;
		}
		return a;
	}
}
