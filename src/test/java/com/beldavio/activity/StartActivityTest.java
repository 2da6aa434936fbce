/*
 * Drives StartActivity, the splash that checks for an update before ordering, against a local
 * HttpServer. The server answers on url_updata's address. Each test serves a chosen versionName,
 * starts the splash and waits in wall-clock time for the background request to finish. The outcome
 * is an update dialog, a direct move to MainActivity, or a hidden splash when offline.
 */
package com.beldavio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.beldavio.AppTestCase;
import com.evvodex.diancanbao.R;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class StartActivityTest extends AppTestCase {
	private HttpServer server;

	/** The update server, answering on url_updata's address. */
	private void serve(String versionName) throws Exception {
		URL url = new URL(RuntimeEnvironment.getApplication().getString(R.string.url_updata));
		// The fields sit under "data", where the app looks for versionName, description and
		// downUrl. Content-Length is the UTF-8 byte count, not the character count, because the
		// description is Chinese.
		byte[] answer = ("{\"data\": {\"versionName\": \"" + versionName
				+ "\", \"description\": \"新功能\", \"downUrl\": \"http://example.com/app.apk\"}}")
				.getBytes(StandardCharsets.UTF_8);
		// Binds the exact host and port of url_updata, so that address must be free locally. A
		// backlog of 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
		server.createContext(url.getPath(), exchange -> {
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
	}

	@After
	public void stopServer() {
		if (server != null) {
			// Stopping with no delay frees the port at once, because the next test binds the same
			// address.
			server.stop(0);
		}
	}

	private StartActivity startSplash() {
		StartActivity splash = start(StartActivity.class);
		// Runs what the splash posts in its first 10 ms. The network answer arrives later and is
		// waited for separately.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		return splash;
	}

	@Test
	public void newerVersionShowsDialogWhoseOkOpensDownload() throws Exception {
		serve("1.0.1");
		StartActivity splash = startSplash();
		// The installed versionName is 1.0.0, so a served 1.0.1 counts as newer.
		assertEquals("版本V1.0.0", ((TextView) splash.findViewById(R.id.textView2)).getText().toString());

		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("检测到新版本", shadowOf(dialog).getTitle().toString());
		// The served description appears wrapped in the fixed prompt text.
		assertEquals("更新内容如下：\n新功能\n是否立即升级版本？", shadowOf(dialog).getMessage().toString());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent view = nextStarted();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://example.com/app.apk", view.getDataString());
		// Choosing to upgrade opens the download link in a viewer and finishes the splash.
		assertTrue(splash.isFinishing());
	}

	@Test
	public void versionsCompareByNumberPerPartIgnoringSuffixes() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Changes the installed versionName through the shadow package manager before the splash
		// reads it.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.versionName = "1.10.0";
		// The dialog must appear: 2 beats 1 in the first part, and the -beta suffix must not stop
		// the comparison.
		serve("2.0.0-beta");
		startSplash();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
	}

	@Test
	public void sameVersionGoesStraightToOrdering() throws Exception {
		serve("1.0.0");
		StartActivity splash = startSplash();
		waitFor(splash::isFinishing);
		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
		// Equal versions must produce no dialog at all.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void offlineHidesSplashUntilFlushFindsNetwork() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network is kept so it can be restored. Setting null leaves the app with no
		// active network.
		android.net.NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		StartActivity splash = startSplash();
		assertEquals(View.GONE, splash.findViewById(R.id.start_rel).getVisibility());

		serve("1.0.0");
		shadowOf(cm).setActiveNetworkInfo(online);
		// flush_btn retries at once. The splash is shown again right away and, since the same
		// version is served, finishes once the answer comes back.
		splash.findViewById(R.id.flush_btn).performClick();
		assertEquals(View.VISIBLE, splash.findViewById(R.id.start_rel).getVisibility());
		waitFor(splash::isFinishing);
	}
}
