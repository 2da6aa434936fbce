/*
 * Base for the app's Robolectric tests. A test opens screens through start, creates WorkService
 * once the app has asked for it, and drives the main looper. closeApp tears everything down after
 * each test, so the static WorkService.workThread and the printer connection do not carry over.
 * waitFor bridges the threads: results that WorkThread posts to main-looper handlers only run
 * while a test idles that looper. printed reads back the bytes the app wrote to the test socket.
 */
package com.beldavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.beldavio.activity.MainActivity;
import com.beldavio.service.WorkService;
import com.evvodex.diancanbao.R;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * Plays the host's part: starts screens and WorkService as the app asks, and stands for the
 * printer through Robolectric's Bluetooth socket.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	/**
	 * Only PRINTER passes the app's printer filter in these tests. PHONE is a bonded device that
	 * the app must skip.
	 */
	protected static final String PRINTER = "8C:DE:52:00:00:01";
	protected static final String PHONE = "11:22:33:44:55:66";

	/**
	 * Every controller started, in start order, so that closeApp can destroy them newest first.
	 */
	private final List<ActivityController<?>> screens = new ArrayList<>();
	private ServiceController<WorkService> service;

	protected <T extends Activity> T start(Class<T> type) {
		return start(type, new Intent(RuntimeEnvironment.getApplication(), type));
	}

	protected <T extends Activity> T start(Class<T> type, Intent intent) {
		// setup() takes the activity through create, start and resume and makes it visible. Its
		// onCreate side effects, such as asking for WorkService, have therefore happened when this
		// returns.
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		screens.add(controller);
		return controller.get();
	}

	/** Creates WorkService from the intent that the app started it with. */
	protected void createStartedService() {
		// getNextStartedService removes the intent from the recorded queue, so each start request
		// is consumed once. If nothing is queued it returns null and the next line throws. Only
		// create() runs, not onStartCommand, which is enough because WorkService starts its thread
		// in onCreate.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(WorkService.class.getName(), intent.getComponent().getClassName());
		service = Robolectric.buildService(WorkService.class, intent).create();
	}

	/** Opens the ordering screen, creates WorkService and lets the auto-connect at start run. */
	protected MainActivity openOrdering() {
		MainActivity main = start(MainActivity.class);
		createStartedService();
		// Moves the main looper's clock one second ahead, running messages posted with delays up
		// to that. The connect itself runs on WorkThread, so tests that need its result still use
		// waitFor.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return main;
	}

	/** The JavaScript bridge that the ordering page calls. */
	protected static MainActivity.WebAppInterface bridge(MainActivity main) {
		// Looked up by the name the page uses. The result is null if the activity registered no
		// interface under that name.
		return (MainActivity.WebAppInterface) shadowOf((WebView) main.findViewById(R.id.webView1))
				.getJavascriptInterface("resorder");
	}

	/** The next activity that the app asked for, or null. */
	protected static Intent nextStarted() {
		// Consumes the intent, like getNextStartedService, so a second call returns the following
		// one.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@After
	public void closeApp() {
		// Screens are destroyed newest first, and any screen already destroyed is skipped, so each
		// one is destroyed once.
		for (int i = screens.size() - 1; i >= 0; i--) {
			if (!screens.get(i).get().isDestroyed()) {
				screens.get(i).destroy();
			}
		}
		// The service goes last. Its onDestroy quits WorkThread, sets WorkService.workThread to
		// null and closes the printer connection, leaving a clean state for the next test.
		if (service != null) {
			service.destroy();
		}
	}

	/** Runs the main looper until the condition holds, for at most 5 s. */
	protected static void waitFor(BooleanSupplier condition) {
		// Uses a wall-clock limit because the awaited work runs on real threads, which the virtual
		// looper clock does not drive.
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			// Each pass first runs whatever those threads have posted to the main looper, then
			// checks the condition. The 20 ms sleep gives them time to work between passes.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Replaces the adapter's bonded set with exactly these devices. The HashSet drops duplicate
	 * addresses and does not keep the argument order.
	 */
	protected static void bond(String... addresses) {
		Set<BluetoothDevice> devices = new HashSet<>();
		for (String address : addresses) {
			devices.add(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
		}
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(devices);
	}

	/** The printer's end of the one RFCOMM socket that Robolectric hands out. */
	protected static ShadowBluetoothSocket printerSocket() throws IOException {
		// The random UUID does not matter. The tests rely on getting back the same socket that
		// BTRWThread opened, whatever UUID is requested.
		return shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PRINTER)
				.createRfcommSocketToServiceRecord(UUID.randomUUID()));
	}

	/** What reached the printer, once at least count bytes have. */
	protected static byte[] printed(int count) throws IOException {
		// Waits for at least count bytes and then reads everything available, so surplus bytes
		// come back too. An exact array comparison therefore also catches extra output.
		InputStream sink = printerSocket().getOutputStreamSink();
		waitFor(() -> available(sink) >= count);
		byte[] bytes = new byte[sink.available()];
		sink.read(bytes);
		return bytes;
	}

	/**
	 * Turns the checked IOException into an error so that available can be called inside waitFor's
	 * BooleanSupplier lambda.
	 */
	private static int available(InputStream in) {
		try {
			return in.available();
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}
}
