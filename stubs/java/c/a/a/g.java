package c.a.a;

/**
 * Stand-in for the Autobahn WebSocketHandler: the callbacks of one connection, called on the
 * socket's own thread.
 */
public abstract class g {

	/** The connection is open. */
	public abstract void a();

	/** The connection is closed or could not be opened. */
	public abstract void a(int code, String reason);

	/** A text message arrived. */
	public abstract void a(String payload);

	/** A raw (undecoded) text message arrived; not delivered by this client. */
	public abstract void a(byte[] payload);

	/** A binary message arrived. */
	public abstract void b(byte[] payload);
}
