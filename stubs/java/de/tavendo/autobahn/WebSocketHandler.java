package de.tavendo.autobahn;

/**
 * Stand-in for the Autobahn WebSocketHandler: the callbacks of one connection, called on the
 * socket's own thread.
 */
public abstract class WebSocketHandler {

	/** The connection is open. */
	public abstract void onOpen();

	/** The connection is closed or could not be opened. */
	public abstract void onClose(int code, String reason);

	/** A text message arrived. */
	public abstract void onTextMessage(String payload);

	/** A raw (undecoded) text message arrived; not delivered by this client. */
	public abstract void onRawTextMessage(byte[] payload);

	/** A binary message arrived. */
	public abstract void onBinaryMessage(byte[] payload);
}
