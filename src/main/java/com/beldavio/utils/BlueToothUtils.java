/*
 * Wraps the default Bluetooth adapter; every method treats a device without one as Bluetooth being
 * off.
 */
package com.beldavio.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

public class BlueToothUtils {
	// 等待蓝牙打开的最长时间
	private static final long OPEN_WAIT_MS = 5000;

	public static boolean isOpen() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		return adapter != null && adapter.isEnabled();
	}

	public static void closeBluetooth() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null) {
			adapter.disable();
		}
	}

	/**
	 * 打开蓝牙；wait 为 true 时等到蓝牙打开为止（最多 OPEN_WAIT_MS）
	 *
	 * @return 没有蓝牙模块或蓝牙未能打开时返回 false
	 */
	public static boolean openBlueTooth(Context context, boolean wait) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) {
			return false;
		}
		// enable() only starts switching the radio on. With wait true, the loop below polls every
		// 100 ms for up to 5 s, and an interrupt ends the wait early. With wait false, the result
		// reflects the state right after the request and may still be false.
		adapter.enable();
		long end = System.currentTimeMillis() + OPEN_WAIT_MS;
		while (wait && !adapter.isEnabled()
				&& System.currentTimeMillis() < end) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				break;
			}
		}
		return adapter.isEnabled();
	}
}
