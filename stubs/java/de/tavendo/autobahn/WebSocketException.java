package de.tavendo.autobahn;

/**
 * Stand-in for the Autobahn WebSocketException: thrown by WebSocketConnection.connect when the connection
 * cannot be started.
 */
public class WebSocketException extends Exception {

	public WebSocketException(String message) {
		super(message);
	}
}
