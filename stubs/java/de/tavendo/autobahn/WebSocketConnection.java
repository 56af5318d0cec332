package de.tavendo.autobahn;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/**
 * Stand-in for the Autobahn WebSocketConnection, handed on to Java-WebSocket. Each connect opens a
 * new socket, so a closed connection can be connected again.
 */
public class WebSocketConnection {

	private WebSocketClient socket;

	/** Starts connecting to url; the handler's callbacks come on the socket thread. */
	public void connect(String url, final WebSocketHandler handler) throws WebSocketException {
		if (socket != null && socket.isOpen()) {
			throw new WebSocketException("already connected");
		}
		try {
			socket = new WebSocketClient(new URI(url)) {
				@Override
				public void onOpen(ServerHandshake handshake) {
					handler.onOpen();
				}

				@Override
				public void onMessage(String message) {
					handler.onTextMessage(message);
				}

				@Override
				public void onMessage(ByteBuffer bytes) {
					byte[] data = new byte[bytes.remaining()];
					bytes.get(data);
					handler.onBinaryMessage(data);
				}

				@Override
				public void onClose(int code, String reason, boolean remote) {
					handler.onClose(code, reason);
				}

				@Override
				public void onError(Exception ex) {
					// onClose follows every error.
				}
			};
		} catch (URISyntaxException e) {
			throw new WebSocketException("invalid WebSockets URI");
		}
		socket.connect();
	}

	/** Sends a text message; dropped when the connection is not open. */
	public void sendTextMessage(String payload) {
		if (socket != null && socket.isOpen()) {
			socket.send(payload);
		}
	}

	/** Closes the connection; the handler gets its close callback. */
	public void disconnect() {
		if (socket != null) {
			socket.close();
		}
	}
}
