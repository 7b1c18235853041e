/*
 * Runs CategoryActivity under Robolectric against a local HTTP server that answers the category
 * request with whatever JSON the test last put in answer. The server's address is published in the
 * server.url system property before any activity is built. load() builds the activity, runs
 * main-looper tasks until the list gets an adapter, then lays out the rows. The tests check the
 * title bar, the rows, the result sent back when a row is tapped, and the empty list and closed
 * dialog left by a non-zero state code.
 */
package com.zalrilio.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zalrilio.app.R;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CategoryActivityTest {
	private HttpServer server;
	/**
	 * Volatile because the HttpServer handler reads it on the server's own thread while each test
	 * writes it on the test thread.
	 */
	private volatile String answer;

	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system pick a free port, which is read back below with
		// getAddress().getPort(); a backlog of 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/chuangkechuangxin/index.php/Home/Creative/getType", exchange -> {
			byte[] body = answer.getBytes(StandardCharsets.UTF_8);
			// The length sent is the UTF-8 byte count, not the character count, which matters for
			// the non-ASCII category names.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.setProperty("server.url", "http://127.0.0.1:" + server.getAddress().getPort());
	}

	@After
	public void stopServer() {
		// A delay of 0 closes the server without waiting for open exchanges.
		server.stop(0);
	}

	private CategoryActivity load() throws InterruptedException {
		CategoryActivity activity = Robolectric.buildActivity(CategoryActivity.class).setup().get();
		ListView list = activity.findViewById(R.id.lv_category);
		// Polls about 10 s (1000 tries of 10 ms), idling the main looper each time so that work
		// posted to the main thread can set the adapter; it stops early once an adapter is present
		// and does not fail by itself on timeout.
		for (int i = 0; i < 1000 && list.getAdapter() == null; i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		// Without this step the ListView has no child views under Robolectric, so getChildCount
		// and getChildAt would see nothing.
		shadowOf(list).populateItems();
		return activity;
	}

	@Test
	public void listsTheServersCategoriesAndHandsBackTheTappedOne() throws Exception {
		// Tapping the second row must hand back result code 13, its name, and its id 7 as the
		// string "7".
		answer = "{\"stateCode\":0,\"data\":[{\"id\":3,\"name\":\"科技\"},{\"id\":7,\"name\":\"艺术\"}]}";
		CategoryActivity activity = load();
		assertEquals("选择创意类别", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
		assertEquals(View.GONE, activity.findViewById(R.id.btn_right).getVisibility());
		ListView list = activity.findViewById(R.id.lv_category);
		assertEquals(2, list.getChildCount());
		assertEquals("科技", ((TextView) list.getChildAt(0)).getText().toString());
		assertEquals("艺术", ((TextView) list.getChildAt(1)).getText().toString());

		list.getChildAt(1).performClick();
		assertTrue(activity.isFinishing());
		assertEquals(13, shadowOf(activity).getResultCode());
		assertEquals("艺术", shadowOf(activity).getResultIntent().getStringExtra("categoryName"));
		assertEquals("7", shadowOf(activity).getResultIntent().getStringExtra("categoryId"));
	}

	@Test
	public void aNonZeroStateCodeLeavesAnEmptyListAndTheBackButtonCloses() throws Exception {
		// The data array is ignored when stateCode is non-zero: the adapter is set but has a count
		// of 0.
		answer = "{\"stateCode\":1,\"data\":[{\"id\":3,\"name\":\"科技\"}]}";
		CategoryActivity activity = load();
		assertEquals(0, ((ListView) activity.findViewById(R.id.lv_category)).getAdapter().getCount());
		// The last dialog created must be closed even though the request's state code reports
		// failure.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		activity.findViewById(R.id.rl_back_button).performClick();
		assertTrue(activity.isFinishing());
	}
}
