package com.beldavio.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.beldavio.AppTestCase;
import com.evvodex.diancanbao.R;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ConnectBTPairedActivityTest extends AppTestCase {
	private MainActivity main;
	private ConnectBTPairedActivity screen;

	/** Opens the printer screen as the ordering page does, through resorder.setBT(). */
	private void openPrinterScreen() {
		main = openOrdering();
		bridge(main).setBT();
		screen = start(ConnectBTPairedActivity.class, nextStarted());
	}

	private void click(int button) {
		screen.findViewById(button).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
	}

	private ListView list() {
		return screen.findViewById(R.id.listView1);
	}

	@SuppressWarnings("unchecked")
	private String row(int position, String key) {
		return (String) ((Map<String, Object>) list().getAdapter().getItem(position)).get(key);
	}

	private void found(String address) {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		screen.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pairedListKeepsPrintersOnly() {
		openPrinterScreen();
		click(R.id.pariedButton);
		assertEquals(0, list().getCount());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("没有已配对的蓝牙打印机"));

		bond(PHONE, PRINTER);
		click(R.id.pariedButton);
		assertEquals(1, list().getCount());
		assertEquals(PRINTER, row(0, ConnectBTPairedActivity.PRINTERMAC));
		assertEquals("蓝牙打印机", row(0, ConnectBTPairedActivity.PRINTERNAME));
	}

	@Test
	public void printerSearchDropsOtherDevicesOtherSearchKeepsThem() {
		openPrinterScreen();
		click(R.id.searchButton);
		assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.progressBar1).getVisibility());
		found(PHONE);
		found(PRINTER);
		assertEquals(1, list().getCount());
		assertEquals(PRINTER, row(0, ConnectBTPairedActivity.PRINTERMAC));

		click(R.id.searchOtherButton);
		assertEquals(0, list().getCount());
		found(PHONE);
		found(PRINTER);
		assertEquals(2, list().getCount());
		assertEquals("未知设备", row(0, ConnectBTPairedActivity.PRINTERNAME));
	}

	@Test
	public void tappingRowConnectsPrintsTestPageAndCloses() throws Exception {
		openPrinterScreen();
		bond(PRINTER);
		click(R.id.pariedButton);
		list().performItemClick(null, 0, 0);

		String text = "ABCDEFGHIJKLMNOPQRSTUVWXYZ\n0123456789\n";
		byte[] page = (text + "\u001b!\u0001" + text + "\n\n\n\n").getBytes("US-ASCII");
		byte[] header = { 0x1b, 0x40, (byte) 0xb2, (byte) 0xe2, (byte) 0xca, (byte) 0xd4,
				(byte) 0xd2, (byte) 0xb3, 0x0a };
		byte[] expected = new byte[header.length + page.length];
		System.arraycopy(header, 0, expected, 0, header.length);
		System.arraycopy(page, 0, expected, header.length, page.length);
		assertArrayEquals(expected, printed(expected.length));
		waitFor(screen::isFinishing);
		assertEquals(PRINTER, main.getSharedPreferences("bt", Context.MODE_PRIVATE)
				.getString("address", null));
	}
}
