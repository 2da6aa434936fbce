/*
 * Checks MainActivity from outside. The WebView client and chrome client callbacks are called by
 * hand, because Robolectric's WebView loads nothing. The resorder bridge is called as the page
 * would call it, and broadcasts stand in for the system. Printing runs the whole path through
 * WorkService and BTRWThread into the test socket. Tests that depend on WorkThread poll with
 * waitFor rather than idling once, because that work runs on a real thread.
 */
package com.beldavio.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.beldavio.AppTestCase;
import com.beldavio.service.Global;
import com.beldavio.service.WorkService;
import com.evvodex.diancanbao.R;

import java.util.UUID;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

public class MainActivityTest extends AppTestCase {
	private MainActivity main;

	private WebView webView() {
		return main.findViewById(R.id.webView1);
	}

	private String savedPrinter() {
		// The address the app saves after connecting. It is null until a printer has been saved.
		return main.getSharedPreferences("bt", Context.MODE_PRIVATE).getString("address", null);
	}

	@Test
	public void loadsOrderingSiteAndClearsHistoryThere() {
		main = openOrdering();
		ShadowWebView web = shadowOf(webView());
		assertEquals(main.getString(R.string.url_index), web.getLastLoadedUrl());
		assertNotNull(bridge(main));

		// The page-finished callback is invoked directly with the loaded URL. Idling afterwards
		// runs any UI work the callback posted.
		web.getWebViewClient().onPageFinished(webView(), web.getLastLoadedUrl());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(web.wasClearHistoryCalled());
		assertEquals(View.VISIBLE, main.findViewById(R.id.web_layout).getVisibility());
	}

	@Test
	public void loadErrorHidesPageAndFlushReloads() {
		main = openOrdering();
		ShadowWebView web = shadowOf(webView());
		// -2 is WebViewClient.ERROR_HOST_LOOKUP. The description and failing URL are passed as a
		// WebView would pass them.
		web.getWebViewClient().onReceivedError(webView(), -2, "offline", web.getLastLoadedUrl());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, main.findViewById(R.id.web_layout).getVisibility());

		main.findViewById(R.id.flush_btn).performClick();
		// The shadow only counts the reload; nothing is fetched.
		assertEquals(1, web.getReloadInvocations());
	}

	@Test
	public void telLinksGoToDialerOtherLinksLoadInPlace() {
		main = openOrdering();
		ShadowWebView web = shadowOf(webView());
		// Returning true means the WebView must not load the link itself. The dialer intent
		// carries the same tel: URI.
		assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(webView(), "tel:10086"));
		Intent dial = nextStarted();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:10086", dial.getDataString());

		// For any other link, the app loads the URL into the same WebView, which the shadow
		// records. No server needs to answer.
		web.getWebViewClient().shouldOverrideUrlLoading(webView(), "http://127.0.0.1:8765/menu");
		assertEquals("http://127.0.0.1:8765/menu", web.getLastLoadedUrl());
	}

	@Test
	public void networkLossSwitchesToCacheAndHintsOnRequests() throws Exception {
		main = openOrdering();
		// EXTRA_NO_CONNECTIVITY set to true stands for losing every network. The app answers by
		// serving from its cache first.
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, webView().getSettings().getCacheMode());

		// The WebView asks shouldInterceptRequest on its own thread, which has no looper.
		WebViewClient client = shadowOf(webView()).getWebViewClient();
		// The array lets the lambda pass any throwable back to the test thread, and join makes
		// sure the check sees it. assertNull fails if the client threw on a thread without a
		// looper.
		Throwable[] thrown = new Throwable[1];
		Thread io = new Thread(() -> {
			try {
				client.shouldInterceptRequest(webView(), "http://127.0.0.1:8765/logo.png");
			} catch (Throwable t) {
				thrown[0] = t;
			}
		});
		io.start();
		io.join();
		assertNull(thrown[0]);
		// Idling first lets any toast that the request thread posted to the main looper appear
		// before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("请连接网络"));
	}

	@Test
	public void fileChooserHandsPickedFileToPage() {
		main = openOrdering();
		Uri[][] picked = new Uri[1][];
		// The callback stores what the app hands back. The chooser params are null, so the app has
		// to build its chooser without them.
		shadowOf(webView()).getWebChromeClient().onShowFileChooser(webView(),
				value -> picked[0] = value, null);
		Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());

		Uri photo = Uri.parse("content://media/1");
		// Answering the chooser with RESULT_OK and one content URI must reach the page's callback
		// as a one-element array.
		shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(photo));
		assertArrayEquals(new Uri[] { photo }, picked[0]);
	}

	@Test
	public void autoConnectsFirstBondedPrinterAndSavesIt() {
		// A non-printer is bonded as well, and auto-connect must still pick PRINTER.
		bond(PHONE, PRINTER);
		main = openOrdering();
		// The connect runs on WorkThread, so the saved address is polled for.
		waitFor(() -> PRINTER.equals(savedPrinter()));
		assertTrue(WorkService.workThread.isConnected());
	}

	@Test
	public void printTextReachesPrinterAsEscPos() throws Exception {
		bond(PRINTER);
		main = openOrdering();
		waitFor(() -> WorkService.workThread.isConnected());

		String ticket = "<bold>菜</bold>";
		bridge(main).printText(ticket);
		// These exact bytes are compared through printed, so output beyond this length fails the
		// test too.
		byte[] expected = { 0x1b, 0x40, 0x1c, 0x26, 0x1b, 0x39, 0x00, 0x1b, 0x33, 0x24,
				0x1b, 0x45, 0x01, (byte) 0xb2, (byte) 0xcb, 0x1b, 0x45, 0x00,
				'\r', '\n', '\r', '\n', '\r', '\n' };
		assertArrayEquals(expected, printed(expected.length));
	}

	@Test
	public void printWithoutPrinterAsksToConnectOne() {
		// Nothing is bonded here, so no printer is connected when printText runs.
		main = openOrdering();
		bridge(main).printText("<br/>");
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(Global.toast_notconnect, shadowOf(dialog).getMessage().toString());

		// The positive button accepts connecting now and must open the printer screen.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ConnectBTPairedActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void bridgeShowsToastAndOpensPrinterScreen() {
		main = openOrdering();
		// The toast is checked without idling, so the bridge must show it before returning.
		bridge(main).showToast("已下单");
		assertEquals("已下单", ShadowToast.getTextOfLatestToast());
		bridge(main).setBT();
		assertEquals(ConnectBTPairedActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void laterFailedConnectShowsHint() throws Exception {
		main = openOrdering();
		// The test relies on this closed socket making the later connect in BTRWThread.Open fail,
		// which is the failure path under test.
		BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PRINTER)
				.createRfcommSocketToServiceRecord(UUID.randomUUID()).close();
		// Called directly, after start-up. The failure report reaches the app's handler, which
		// must show toast_fail as a dialog message.
		WorkService.workThread.connectBt(PRINTER);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(Global.toast_fail,
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void pairingRequestIsAnsweredWithPin() {
		main = openOrdering();
		BluetoothDevice printer = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PRINTER);
		main.sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, printer));
		shadowOf(Looper.getMainLooper()).idle();
		// The app's pairing receiver must answer with the bytes of "0000", which the shadow device
		// records.
		assertArrayEquals("0000".getBytes(), shadowOf(printer).getPin());
	}
}
