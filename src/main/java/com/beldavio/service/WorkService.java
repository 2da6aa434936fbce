/*
 * Owns the one WorkThread and the list of result handlers for as long as the service lives.
 * onCreate starts the thread into the static workThread, and onDestroy quits it and closes the
 * printer connection. Screens register handlers to receive what the thread reports, and binding is
 * not offered.
 */
package com.beldavio.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.lvrenyang.rwbt.BTRWThread;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the printer's work thread for as long as the ordering screen runs.
 */
public class WorkService extends Service {
	public static WorkThread workThread = null;
	// 各界面的 handler，接收工作线程的结果
	static final List<Handler> handlers = new CopyOnWriteArrayList<Handler>();

	public static void addHandler(Handler handler) {
		handlers.add(handler);
	}

	public static void delHandler(Handler handler) {
		handlers.remove(handler);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		workThread = new WorkThread();
		workThread.start();
	}

	@Override
	public void onDestroy() {
		workThread.quit();
		// Clearing the field means code that reads workThread after the service is gone sees null
		// rather than a thread that has quit.
		workThread = null;
		BTRWThread.Close();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
