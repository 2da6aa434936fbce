/*
 * Walks the start-up path one intent at a time. Each loop pass advances the looper, declines a
 * showing dialog and opens the next activity the app asked for. The loop stops once MainActivity
 * is the current screen.
 */
package com.beldavio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.beldavio.activity.MainActivity;
import com.evvodex.diancanbao.R;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app as Android does, from the manifest's launcher activity, with Robolectric as the
 * host: it creates each activity and service that the app asks for, runs the main looper and
 * prints what each screen shows. Where the update dialog asks, it answers 取消, as a user who
 * goes on to order. Run by the README's start command, not by the plain test run.
 */
public class StartApp extends AppTestCase {

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Activity screen = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		System.out.println("splash: " + ((TextView) screen.findViewById(R.id.textView2)).getText());

		// The 15 s wall-clock limit covers the splash's update request, which runs on a real
		// thread. Each pass advances the virtual looper 50 ms and sleeps 50 ms, so that request
		// can progress.
		long end = System.currentTimeMillis() + 15000;
		while (!(screen instanceof MainActivity) && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
			// The latest dialog is still returned after it is dismissed, so the isShowing check
			// keeps one dialog from being answered twice.
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != null && dialog.isShowing()) {
				System.out.println("dialog: " + shadowOf(dialog).getTitle() + "\n"
						+ shadowOf(dialog).getMessage());
				System.out.println("user: 取消");
				dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			}
			// Activities are opened only here, so the loop follows the app from the splash to the
			// ordering screen.
			Intent next = nextStarted();
			if (next != null) {
				screen = open(next);
			}
		}
		if (!(screen instanceof MainActivity)) {
			// The message names url_updata because, in these tests, the splash moves on to
			// ordering after the update check is answered.
			throw new AssertionError("no update answer at " + app.getString(R.string.url_updata));
		}
		// MainActivity asked for WorkService while it was being set up, so that intent is now
		// waiting in the queue.
		createStartedService();
		System.out.println("ordering: WebView loads "
				+ shadowOf((WebView) screen.findViewById(R.id.webView1)).getLastLoadedUrl());
	}

	private Activity open(Intent intent) throws Exception {
		System.out.println("start: " + intent.getComponent().getClassName());
		// asSubclass fails at once if the intent names a class that is not an Activity.
		return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
				intent);
	}
}
