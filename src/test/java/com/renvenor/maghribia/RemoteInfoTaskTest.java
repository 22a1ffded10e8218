package com.renvenor.maghribia;

import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * RemoteInfoTask given a /7.html page without a status line (ScreenTest reads a status line
 * through the screens' track-info dialog).
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteInfoTaskTest {
	private static StreamInfo fetch(String streamUrl) throws Exception {
		final StreamInfo[] got = new StreamInfo[1];
		RemoteInfoTask task = new RemoteInfoTask(info -> got[0] = info);
		task.execute(streamUrl);
		task.get();
		shadowOf(Looper.getMainLooper()).idle();
		return got[0];
	}

	@Test
	public void pageWithoutAStatusLineGivesEmpty() throws Exception {
		// Stand-in for a web server that answers /7.html with a page of its own.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", ex -> {
			byte[] page = "<html><body>Welcome, listener</body></html>".getBytes("UTF-8");
			ex.sendResponseHeaders(200, page.length);
			ex.getResponseBody().write(page);
			ex.close();
		});
		server.start();
		try {
			assertSame(StreamInfo.empty(), fetch("http://127.0.0.1:" + server.getAddress().getPort() + "/live"));
		} finally {
			server.stop(0);
		}
	}
}
