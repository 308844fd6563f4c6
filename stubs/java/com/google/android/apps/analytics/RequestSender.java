package com.google.android.apps.analytics;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.impl.DefaultBHttpClientConnection;
import org.apache.http.util.EntityUtils;

/**
 * Stand-in for the Google Analytics v1 SDK (served by no registry): sends the
 * queued requests to the host on one kept-alive connection and tells the
 * callback of each answer.
 */
final class RequestSender {
	DispatchCallback callback;
	private final HttpHost host;
	private final List<HttpRequest> queue = new ArrayList<HttpRequest>();
	private DefaultBHttpClientConnection connection;

	RequestSender(HttpHost host) {
		this.host = host;
	}

	/** Queues a request */
	final void addRequest(HttpRequest request) throws IOException, HttpException {
		queue.add(request);
	}

	/** Sends the queued requests */
	final void sendRequests() throws IOException, HttpException {
		if (connection == null || !connection.isOpen()) {
			connection = new DefaultBHttpClientConnection(8192);
			Socket socket = new Socket(host.getHostName(), host.getPort() < 0 ? 80 : host.getPort());
			socket.setSoTimeout(10000);
			connection.bind(socket);
		}
		try {
			for (HttpRequest request : queue) {
				connection.sendRequestHeader(request);
				connection.flush();
				HttpResponse response = connection.receiveResponseHeader();
				connection.receiveResponseEntity(response);
				EntityUtils.consume(response.getEntity());
				int code = response.getStatusLine().getStatusCode();
				callback.setResponseCode(code);
				if (code == 200)
					callback.dispatchNext();
				else
					callback.onLimitBatch();
			}
		} finally {
			queue.clear();
		}
	}

	/** Closes the connection */
	final void close() {
		queue.clear();
		try {
			if (connection != null)
				connection.close();
		} catch (IOException e) {
		}
		connection = null;
	}
}
