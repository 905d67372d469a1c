package com.mibelia.tvimc.Utilities;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.http.message.BasicNameValuePair;
import org.java_websocket.enums.ReadyState;
import org.java_websocket.handshake.ServerHandshake;

/**
 * The chat and live-channel WebSocket. connect() returns at once and may be called again on the
 * same instance after a drop: each call opens a fresh connection unless one is open or opening.
 * send() queues the text frame to a writer thread. Listener callbacks arrive on the socket's own
 * background thread.
 */
public class WebSocketClient {

	public interface Listener {
		public void onConnect();
		public void onMessage(String message);
		public void onMessage(byte[] data);
		public void onDisconnect(int code, String reason);
		public void onError(Exception error);
	}

	private final URI uri;
	private final Listener listener;
	private final Map<String, String> headers = new HashMap<String, String>();
	private final ExecutorService writer = Executors.newSingleThreadExecutor(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "WebSocketClient-writer");
			t.setDaemon(true);
			return t;
		}
	});
	private volatile org.java_websocket.client.WebSocketClient socket;

	public WebSocketClient(URI uri, Listener listener, List<BasicNameValuePair> extraHeaders) {
		this.uri = uri;
		this.listener = listener;
		if (extraHeaders != null) {
			for (BasicNameValuePair header : extraHeaders) {
				headers.put(header.getName(), header.getValue());
			}
		}
	}

	public synchronized void connect() {
		if (socket != null) {
			ReadyState state = socket.getReadyState();
			if (state == ReadyState.OPEN || state == ReadyState.NOT_YET_CONNECTED) return;
		}
		socket = new org.java_websocket.client.WebSocketClient(uri, headers) {
			@Override
			public void onOpen(ServerHandshake handshake) {
				listener.onConnect();
			}

			@Override
			public void onMessage(String message) {
				listener.onMessage(message);
			}

			@Override
			public void onMessage(ByteBuffer bytes) {
				byte[] data = new byte[bytes.remaining()];
				bytes.get(data);
				listener.onMessage(data);
			}

			@Override
			public void onClose(int code, String reason, boolean remote) {
				listener.onDisconnect(code, reason);
			}

			@Override
			public void onError(Exception ex) {
				listener.onError(ex);
			}
		};
		socket.setDaemon(true);
		socket.connect();
	}

	public synchronized void disconnect() {
		if (socket != null) socket.close();
	}

	/**
	 * Sends a UTF-8 text frame from the writer thread. A frame sent while the socket is not open
	 * is dropped (the chat keeps such messages as pending and resends them).
	 */
	public void send(final String text) {
		writer.execute(new Runnable() {
			public void run() {
				try {
					socket.send(text);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
}
