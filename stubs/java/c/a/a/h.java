package c.a.a;

/**
 * Stand-in for the Autobahn WebSocketException: thrown by f.a(String, g) when the connection
 * cannot be started.
 */
public class h extends Exception {

	public h(String message) {
		super(message);
	}
}
