package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import stubserver.Store.Message;
import stubserver.Store.User;

/**
 * The chat socket (ws://127.0.0.1:port/chat?token=..&init=1&device=1). Frames are JSON with an
 * integer "opt": 0 recent messages / conversation history, 1 message, 2 translation,
 * 4/5 presence and user records, 100 account counters.
 */
public class ChatSocket extends WebSocketServer {

	private final Server server;
	private final Store store;
	private final CountDownLatch started = new CountDownLatch(1);
	/** user id -> open sockets; guarded by the store lock. */
	private final Map<String, List<WebSocket>> sockets = new HashMap<String, List<WebSocket>>();

	ChatSocket(Server server) {
		super(new InetSocketAddress("127.0.0.1", 0));
		this.server = server;
		this.store = server.store();
		setReuseAddr(true);
		setDaemon(true);
	}

	/** Starts and waits until the port is bound. */
	void begin() {
		start();
		try {
			started.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public void onStart() {
		started.countDown();
	}

	boolean online(String id) {
		synchronized (store) {
			return sockets.containsKey(id);
		}
	}

	/** Sends a frame to every open socket of the user; false when none is open. */
	boolean send(String userId, JsonObject frame) {
		synchronized (store) {
			List<WebSocket> list = sockets.get(userId);
			if (list == null) {
				return false;
			}
			for (WebSocket ws : list) {
				try {
					ws.send(frame.toString());
				} catch (WebsocketNotConnectedException e) {
					// closing; onClose removes it
				}
			}
			return true;
		}
	}

	/** Stores a message, sends it to the receiver and echoes it to the sender (opt 1). */
	void deliver(Message m) {
		synchronized (store) {
			store.messages.add(m);
			JsonObject frame = Server.obj("opt", 1, "status", 1, "msg", Server.msgJson(m));
			m.delivered = send(m.address, frame);
			send(m.from, frame);
		}
	}

	private void presence(String id, boolean active) {
		JsonObject frame = Server.obj("opt", 4, "data", Server.obj("uid", id, "active", active));
		for (String other : new ArrayList<String>(sockets.keySet())) {
			if (!other.equals(id)) {
				send(other, frame);
			}
		}
	}

	@Override
	public void onOpen(WebSocket conn, ClientHandshake handshake) {
		String desc = handshake.getResourceDescriptor();
		Map<String, String> q = new HashMap<String, String>();
		Server.parseForm(desc.contains("?") ? desc.substring(desc.indexOf('?') + 1) : "", q);
		synchronized (store) {
			User me = store.byToken(q.get("token"));
			if (me == null) {
				conn.close(1008, "bad token");
				return;
			}
			conn.setAttachment(me.id);
			boolean first = !sockets.containsKey(me.id);
			if (first) {
				sockets.put(me.id, new ArrayList<WebSocket>());
			}
			sockets.get(me.id).add(conn);
			JsonArray active = new JsonArray(), msg = new JsonArray();
			for (String id : sockets.keySet()) {
				active.add(id);
			}
			for (Message m : store.messages) {
				if (m.address.equals(me.id) && !m.delivered) {
					msg.add(Server.msgJson(m));
					m.delivered = true;
				}
			}
			conn.send(Server.obj("opt", 0, "status", 1, "active", active, "msg", msg).toString());
			if (first) {
				presence(me.id, true);
			}
		}
	}

	@Override
	public void onClose(WebSocket conn, int code, String reason, boolean remote) {
		String id = conn.getAttachment();
		synchronized (store) {
			List<WebSocket> list = id == null ? null : sockets.get(id);
			if (list != null && list.remove(conn) && list.isEmpty()) {
				sockets.remove(id);
				presence(id, false);
			}
		}
	}

	@Override
	public void onMessage(WebSocket conn, String text) {
		synchronized (store) {
			User me = store.users.get((String) conn.getAttachment());
			if (me == null) {
				return;
			}
			if (text == null || text.trim().isEmpty()) {
				conn.send(server.opt100(me).toString());
				return;
			}
			JsonObject o = JsonParser.parseString(text).getAsJsonObject();
			int opt = o.has("opt") ? o.get("opt").getAsInt() : -1;
			String address = str(o, "address");
			switch (opt) {
			case 0: {
				JsonArray data = new JsonArray();
				for (Message m : store.conversation(me.id, address)) {
					data.add(Server.msgJson(m));
					if (m.address.equals(me.id)) {
						m.delivered = true;
					}
				}
				conn.send(Server.obj("opt", 3, "status", 1, "data", data).toString());
				break;
			}
			case 1: {
				if (!store.users.containsKey(address)) {
					break;
				}
				Message m = new Message();
				m.id = store.nextId();
				m.from = me.id;
				m.address = address;
				m.txt = str(o, "txt") == null ? "" : str(o, "txt");
				m.msgType = o.has("msgType") ? o.get("msgType").getAsInt() : 0;
				m.url = str(o, "url");
				m.time = System.currentTimeMillis();
				if (store.blocked(address, me.id)) {
					conn.send(Server.obj("opt", 1, "status", 2, "msg", Server.msgJson(m)).toString());
					break;
				}
				if (o.has("tl") && !m.txt.isEmpty()) {
					m.transType = str(o, "transType");
					if (server.charge(me, m.txt.length(), "2".equals(m.transType) ? Server.PRICE_HUMAN : Server.PRICE_GOOGLE)) {
						m.trans = Server.translate(m.txt, str(o, "tl"));
					}
				}
				deliver(m);
				break;
			}
			case 2: {
				String txt = str(o, "txt") == null ? "" : str(o, "txt");
				String transType = str(o, "transType");
				if (!server.charge(me, txt.length(), "2".equals(transType) ? Server.PRICE_HUMAN : Server.PRICE_GOOGLE)) {
					break;
				}
				String result = Server.translate(txt, str(o, "tl"));
				for (Message m : store.messages) {
					if (m.id.equals(str(o, "id")) && (m.address.equals(me.id) || m.from.equals(me.id))) {
						m.trans = result;
						m.transType = transType;
					}
				}
				conn.send(Server.obj("opt", 2, "msgId", str(o, "id"), "transResult", result, "transType",
						Integer.parseInt(transType == null ? "1" : transType), "from", str(o, "from"), "address", address)
						.toString());
				break;
			}
			case 4: {
				User u = store.users.get(address);
				if (u != null) {
					conn.send(Server.obj("opt", 5, "data", server.userRecord(me, u)).toString());
				}
				break;
			}
			case 5:
				for (Iterator<Message> it = store.messages.iterator(); it.hasNext();) {
					Message m = it.next();
					if ((m.from.equals(me.id) && m.address.equals(address)) || (m.from.equals(address) && m.address.equals(me.id))) {
						it.remove();
					}
				}
				break;
			case 100:
				conn.send(server.opt100(me).toString());
				break;
			default:
				break;
			}
		}
	}

	private static String str(JsonObject o, String key) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
	}

	@Override
	public void onError(WebSocket conn, Exception ex) {
		ex.printStackTrace();
	}
}
