/*
 * Runs printer connects and writes one at a time on this thread's looper. Connect results go to
 * every handler registered in WorkService.
 */
package com.beldavio.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.lvrenyang.rwbt.BTRWThread;

/**
 * Connects and writes to the printer on its own looper, off the UI thread.
 */
public class WorkThread extends HandlerThread {

	public WorkThread() {
		super("WorkThread");
	}

	/**
	 * Sends each registered handler what 100005: arg1 1 with the address on success, arg1 0 on
	 * failure.
	 */
	public void connectBt(final String address) {
		// getLooper waits for a running looper, so the thread must have been started first, as
		// WorkService.onCreate does.
		new Handler(getLooper()).post(new Runnable() {

			@Override
			public void run() {
				int result = BTRWThread.Open(address) ? 1 : 0;
				for (Handler handler : WorkService.handlers) {
					Message.obtain(handler, 100005, result, 0, address).sendToTarget();
				}
			}
		});
	}

	/**
	 * 100100 writes "bytespara1" from offset "intpara1" for "intpara2" bytes to the printer.
	 */
	public void handleCmd(int cmd, final Bundle data) {
		if (cmd == 100100) {
			new Handler(getLooper()).post(new Runnable() {

				@Override
				public void run() {
					BTRWThread.Write(data.getByteArray("bytespara1"),
							data.getInt("intpara1"), data.getInt("intpara2"));
				}
			});
		}
	}

	/**
	 * Reads the connection state directly on the calling thread, not through the looper. A connect
	 * or write still queued is not yet reflected.
	 */
	public boolean isConnected() {
		return BTRWThread.IsOpened();
	}
}
