/*
 * Feeds ticket markup to BlueToothPrint.parseText over a connected test printer and compares the
 * exact bytes that reach the socket. sent builds the expected bytes from command fragments and
 * GBK-encoded text. The @Before connects through the app's start path, so WorkService.workThread
 * is ready, and collects whatever BlueToothPrint reports to its handler.
 */
package com.beldavio.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.beldavio.AppTestCase;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class BlueToothPrintTest extends AppTestCase {
	/**
	 * int arrays avoid casts for values above 0x7f, and sent writes the low eight bits of each
	 * value. In every expected ticket, INIT comes first and END last.
	 */
	private static final int[] INIT = { 0x1b, 0x40, 0x1c, 0x26, 0x1b, 0x39, 0x00, 0x1b, 0x33, 0x24 };
	private static final int[] END = { '\r', '\n', '\r', '\n', '\r', '\n' };

	/**
	 * Message.obtain(msg) copies each report, because the looper recycles the handled message once
	 * handleMessage returns.
	 */
	private final List<Message> reports = new ArrayList<>();
	private BlueToothPrint print;

	@Before
	public void connectPrinter() {
		bond(PRINTER);
		openOrdering();
		waitFor(() -> WorkService.workThread.isConnected());
		print = new BlueToothPrint(new Handler(Looper.getMainLooper(), msg -> {
			reports.add(Message.obtain(msg));
			return true;
		}));
	}

	/** What parseText sends: the commands and GBK text, in order. */
	private static byte[] sent(Object... parts) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Object part : parts) {
			if (part instanceof String) {
				out.write(((String) part).getBytes("GBK"));
			} else {
				for (int b : (int[]) part) {
					out.write(b);
				}
			}
		}
		return out.toByteArray();
	}

	/** Prints markup and checks that exactly the expected bytes reach the printer. */
	private void assertPrints(byte[] expected, String markup) throws Exception {
		print.parseText(markup);
		assertArrayEquals(expected, printed(expected.length));
	}

	@Test
	public void ticketTagsBecomeEscPos() throws Exception {
		// In the expected text, a dividing line becomes 32 hyphens, and joint text is placed
		// between ten asterisks on each side.
		String markup = "<middle><dwh>店</dwh></middle><br/><bold>菜</bold><dividing/><joint>满</joint>\n";
		assertPrints(sent(INIT,
				new int[] { 0x1b, 0x61, 0x01, 0x1d, 0x21, 0x11 }, "店",
				new int[] { 0x1d, 0x21, 0x00, 0x1b, 0x61, 0x00, '\r', '\n', 0x1b, 0x45, 0x01 }, "菜",
				new int[] { 0x1b, 0x45, 0x00 }, "--------------------------------",
				new int[] { 0x1b, 0x61, 0x01 }, "**********满**********",
				new int[] { '\r', '\n', 0x1b, 0x61, 0x00 }, END), markup);
	}

	@Test
	public void rowWrapsFirstColumnAndPlacesSecond() throws Exception {
		String markup = "<tr><td20>红烧牛肉面加蛋</td20><td10>2</td10></tr>\n";
		// The first column holds 3 characters a line; the number is centred in its 10-wide cell
		// after the 20-wide one: (38 / 12 - 1) * 12 / 2 + 3 * 24 = 84.
		assertPrints(sent(INIT, new int[] { 0x1b, 0x61, 0x00 },
				"红烧牛", new int[] { '\r', '\n' }, "肉面加", new int[] { 0x1b, 0x24, 84, 0 }, "2",
				new int[] { '\r', '\n' }, "蛋", new int[] { '\r', '\n' }, END), markup);
	}

	@Test
	public void outputOutgrowingItsBufferIsReported() throws Exception {
		// Ten dividing lines are enough to outgrow BlueToothPrint's output buffer.
		String markup = "<dividing/><dividing/><dividing/><dividing/><dividing/>"
				+ "<dividing/><dividing/><dividing/><dividing/><dividing/>\n";
		print.parseText(markup);
		waitFor(() -> !reports.isEmpty());
		assertEquals(100330, reports.get(0).what);
		assertTrue(reports.get(0).getData().getString("err").contains("ArrayIndexOutOfBounds"));
		// Nothing reaches the printer, so the overflow is caught before any write happens.
		assertEquals(0, printerSocket().getOutputStreamSink().available());
	}
}
