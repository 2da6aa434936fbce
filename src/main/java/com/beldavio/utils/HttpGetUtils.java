/*
 * Checks connectivity and performs a blocking HTTP GET that returns the whole body as UTF-8 text.
 */
package com.beldavio.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpGetUtils {

	/**
	 * 是否有可用的网络连接
	 */
	public static boolean isOpenNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is active, which reads as offline.
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * GET 请求，返回响应内容；请求失败时返回 ""
	 */
	public static String getRequest(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Connecting and each read may each take up to 10 s before they fail.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			// getInputStream throws for error statuses, so those also end in the catch below.
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			in.close();
			return out.toString("UTF-8");
		} catch (Exception e) {
			Log.e("request failed: " + url + " " + e);
			// Every failure (a bad URL, a timeout, an error status) collapses to "" after being
			// logged. Callers cannot tell an empty body from a failure.
			return "";
		} finally {
			// Runs on success and on failure alike, and releases the connection.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
