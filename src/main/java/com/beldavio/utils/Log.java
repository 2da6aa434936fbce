/*
 * Sends messages to android.util.Log under one tag. d is dropped unless BuildConfig.DEBUG is set,
 * while e always logs.
 */
package com.beldavio.utils;

import com.evvodex.diancanbao.BuildConfig;

/**
 * The app's log, under one tag; debug lines only in debug builds.
 */
public class Log {
	private static final String TAG = "diancanbao";

	public static void d(String msg) {
		if (BuildConfig.DEBUG) {
			android.util.Log.d(TAG, msg);
		}
	}

	public static void e(String msg) {
		android.util.Log.e(TAG, msg);
	}
}
