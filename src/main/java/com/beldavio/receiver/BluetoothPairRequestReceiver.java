/*
 * Answers a Bluetooth pairing request by setting the fixed PIN on the requesting device, so
 * pairing goes ahead without the user typing one. Other actions, and a request that carries no
 * device, are ignored.
 */
package com.beldavio.receiver;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 蓝牙配对请求：用打印机的 PIN 应答
 */
public class BluetoothPairRequestReceiver extends BroadcastReceiver {
	private static final String PIN = "0000";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(intent.getAction())) {
			BluetoothDevice device = intent
					.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if (device != null) {
				device.setPin(PIN.getBytes());
			}
		}
	}
}
