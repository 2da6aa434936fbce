// Stand-in for the printer SDK's com.lvrenyang.rwbt, which no registry serves; written from this
// app's callers. It holds the one connection to the printer, an RFCOMM socket on the serial port
// profile.
package com.lvrenyang.rwbt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.OutputStream;
import java.util.UUID;

public class BTRWThread {
	private static final UUID SERIAL_PORT = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static BluetoothSocket socket;
	private static OutputStream out;

	/** Connects to the printer at address, closing any earlier connection; false on failure. */
	public static synchronized boolean Open(String address) {
		Close();
		try {
			socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
					.createRfcommSocketToServiceRecord(SERIAL_PORT);
			socket.connect();
			out = socket.getOutputStream();
			return true;
		} catch (Exception e) {
			Close();
			return false;
		}
	}

	public static synchronized boolean IsOpened() {
		return out != null;
	}

	/** Writes count bytes from offset; a failed write closes the connection. */
	public static synchronized void Write(byte[] buffer, int offset, int count) {
		try {
			out.write(buffer, offset, count);
			out.flush();
		} catch (Exception e) {
			Close();
		}
	}

	public static synchronized void Close() {
		if (socket != null) {
			try {
				socket.close();
			} catch (Exception e) {
			}
		}
		socket = null;
		out = null;
	}
}
