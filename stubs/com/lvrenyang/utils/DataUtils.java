// Stand-in for the printer SDK's com.lvrenyang.utils, which no registry serves; written from this
// app's callers.
package com.lvrenyang.utils;

public class DataUtils {

	/** Joins the arrays in order into one. */
	public static byte[] byteArraysToBytes(byte[][] arrays) {
		int length = 0;
		for (byte[] array : arrays) {
			length += array.length;
		}
		byte[] bytes = new byte[length];
		int next = 0;
		for (byte[] array : arrays) {
			System.arraycopy(array, 0, bytes, next, array.length);
			next += array.length;
		}
		return bytes;
	}
}
