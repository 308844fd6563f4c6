/*
 * Sends a page view and an event through GoogleAnalyticsTracker to a local HTTP server and checks
 * the request lines it receives. serve() records each GET line into requests on a background
 * thread. sent() polls that list while running the main looper, whose handler gets the
 * dispatcher's callbacks. AnalyticsHost.host points at the server during the test and is restored
 * afterwards. A second dispatch must add no request, since sent events are removed.
 */
package com.google.android.apps.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DispatcherTest {
	/**
	 * Filled by the server thread and read by the test.
	 */
	private final List<String> requests = new ArrayList<String>();

	/** A local analytics host: answers every request with 200 and keeps its request line */
	private ServerSocket serve() throws Exception {
		// Port 0 takes any free port; the socket is bound to loopback with a backlog of 5.
		final ServerSocket server = new ServerSocket(0, 5, java.net.InetAddress.getLoopbackAddress());
		Thread thread = new Thread() {
			public void run() {
				try {
					while (!server.isClosed()) {
						Socket socket = server.accept();
						BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
						OutputStream out = socket.getOutputStream();
						String line;
						while ((line = in.readLine()) != null) {
							// Only request lines are kept; header lines are skipped.
							if (line.startsWith("GET ")) {
								synchronized (requests) {
									requests.add(line);
								}
							} else if (line.length() == 0) {
								out.write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes("UTF-8"));
								out.flush();
							}
						}
						socket.close();
					}
				} catch (Exception e) {
				}
			}
		};
		// A daemon thread, so a blocked accept cannot keep the JVM alive after the test.
		thread.setDaemon(true);
		thread.start();
		return server;
	}

	/**
	 * Waits for at least atLeast requests, for up to 100 rounds of about 100 ms each. It then
	 * waits 200 ms more, so that late extra requests are counted too.
	 */
	private int sent(int atLeast) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			// Runs the main-looper messages due in the next 50 ms, which carry the dispatcher's
			// reports back to the tracker.
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			synchronized (requests) {
				if (requests.size() >= atLeast)
					break;
			}
			Thread.sleep(50);
		}
		Thread.sleep(200);
		ShadowLooper.idleMainLooper();
		synchronized (requests) {
			return requests.size();
		}
	}

	@Test
	public void trackedPagesAndEventsAreSentToTheHostAndThenDropped() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ServerSocket server = serve();
		HttpHost host = AnalyticsHost.host;
		// Restored in the finally block, so later tests see the configured host.
		AnalyticsHost.host = new HttpHost("127.0.0.1", server.getLocalPort());
		try {
			GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
			tracker.start("UA-1234-5", app);
			tracker.trackPageView("/main");
			// Expected encoding: the label Conn*Data*<3 becomes Conn%272Data%272%3C3, each *
			// turning into '2 before URL encoding. The space in the action becomes +.
			tracker.trackEvent("Setup", "U Advanced", "Conn*Data*<3", 100);
			tracker.dispatch();
			int count = sent(2);
			assertTrue(count >= 2);
			boolean page = false, event = false;
			for (String request : requests) {
				assertTrue(request, request.startsWith("GET /__utm.gif?utmwv=4.3"));
				page |= request.contains("utmp=/main") && request.contains("utmac=UA-1234-5");
				event |= request.contains("utmt=event") && request.contains("utme=5(Setup*U+Advanced*Conn%272Data%272%3C3)(100)");
			}
			assertTrue(page);
			assertTrue(event);

			// the sent events were dropped: the next dispatch has nothing to send
			tracker.dispatch();
			// The count must stay as it was. Since count + 1 never arrives, this call runs all its
			// rounds, about 10 s.
			assertEquals(count, sent(count + 1));
			tracker.stop();
		} finally {
			AnalyticsHost.host = host;
			server.close();
		}
	}
}
