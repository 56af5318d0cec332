package stubserver;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * In-memory state of the replacement server: users and sessions, likes, favourites, visitors,
 * blocks, albums and photos, notes with comments and praise, gifts, sticker packs, chat messages
 * and the files served back over HTTP. Every field is public so tests can read the state; lock
 * on the store while touching it (the server does).
 */
public class Store {

	/** One account. Profile enumerations are indexes into the app's arrays, -1 = unset. */
	public static class User {
		public String id, account, email, password, name, phone = "", birth = "", country = "", city = "";
		public String icon = "", simpleId, about = "", work = "", language = "";
		public int gender, membership, role = 1, status = 1, amount;
		public int height = -1, weight = -1, sexuality = -1, education = -1, income = -1, relationship = -1;
		public long gold;
		/** Unseen counters sent in socket opt 100 "interact". */
		public int newGift, newVisitor, newComment, newPraise, newMatch, newPassive;

		/** Whole years since {@code birth} (yyyy-M-d), 0 when unknown. */
		public int age() {
			String[] p = birth.split("-");
			try {
				Calendar now = Calendar.getInstance();
				int y = Integer.parseInt(p[0]), m = Integer.parseInt(p[1]), d = Integer.parseInt(p[2]);
				int age = now.get(Calendar.YEAR) - y;
				int md = (now.get(Calendar.MONTH) + 1) * 100 + now.get(Calendar.DAY_OF_MONTH);
				return md < m * 100 + d ? age - 1 : age;
			} catch (RuntimeException e) {
				return 0;
			}
		}
	}

	/** A directed link between two things: a like, favourite, visit, block, praise or owned pack. */
	public static class Link {
		public String id, from, to;
		public long time;
	}

	public static class Album {
		public String id, userId, name;
	}

	public static class Photo {
		public String id, userId, albumId, url;
	}

	/** A moment ("dynamic"); urls is the text the app sent (a comma list), "" for none. */
	public static class Note {
		public String id, userId, content, urls;
		public long time;
	}

	public static class Comment {
		public String id, noteId, posterId, replyId, words;
		public long time;
	}

	/** A catalogue gift: virtual (type 1-5) or a real flower gift (type -1). */
	public static class Gift {
		public String id, name, url, introduce = "", words = "", describe = "", material = "";
		public int type;
		public long price;
	}

	/** A gift in a user's box. kind 0 virtual, 1 real. */
	public static class BoxItem {
		public String id, giftId, senderId, receiverId, words, url;
		public int kind;
		public long time;
	}

	public static class Pack {
		public String id, name, des;
		public int capacity, price;
	}

	public static class Message {
		public String id, from, address, txt = "", trans, transType, url;
		public int msgType;
		public long time;
		/** Sent to an open socket of the receiver (else it waits for the next connect). */
		public boolean delivered;
	}

	public static class Report {
		public String reporterId, reportedId, type, content;
	}

	public static class Feedback {
		public String uid, content, email, urls;
	}

	public final Map<String, User> users = new LinkedHashMap<String, User>();
	/** token -> user id */
	public final Map<String, String> tokens = new LinkedHashMap<String, String>();
	/** "auth:oid" (qq, wx, vk, fb) -> user id */
	public final Map<String, String> outside = new LinkedHashMap<String, String>();
	/** phone -> registration code sent by reg/code/phone */
	public final Map<String, String> codes = new LinkedHashMap<String, String>();
	public final List<Link> likes = new ArrayList<Link>();
	public final List<Link> favourites = new ArrayList<Link>();
	public final List<Link> visits = new ArrayList<Link>();
	public final List<Link> blocks = new ArrayList<Link>();
	/** from = user, to = note id */
	public final List<Link> praises = new ArrayList<Link>();
	/** from = user, to = pack id */
	public final List<Link> ownedPacks = new ArrayList<Link>();
	public final List<Album> albums = new ArrayList<Album>();
	public final List<Photo> photos = new ArrayList<Photo>();
	public final List<Note> notes = new ArrayList<Note>();
	public final List<Comment> comments = new ArrayList<Comment>();
	public final Map<String, Gift> virtualGifts = new LinkedHashMap<String, Gift>();
	public final Map<String, Gift> flowers = new LinkedHashMap<String, Gift>();
	public final List<BoxItem> box = new ArrayList<BoxItem>();
	public final Map<String, Pack> packs = new LinkedHashMap<String, Pack>();
	public final List<Message> messages = new ArrayList<Message>();
	public final List<Report> reports = new ArrayList<Report>();
	public final List<Feedback> feedback = new ArrayList<Feedback>();
	/** Addresses that asked for a password mail (forgot/mail). */
	public final List<String> resetMails = new ArrayList<String>();
	/** Lottery draws: "userId:prize". */
	public final List<String> draws = new ArrayList<String>();
	/** Query parameters of each opened payment page (nothing is ever paid). */
	public final List<Map<String, String>> payPages = new ArrayList<Map<String, String>>();
	/** User ids whose gold the pay check (pay/check) was asked for. */
	public final List<String> payChecks = new ArrayList<String>();
	/** Files served by GET, by path without the leading '/': uploads, catalogue art, the APK. */
	public final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();

	private int nextUser = 10001;
	private int nextId = 1000;

	public String nextId() {
		return String.valueOf(nextId++);
	}

	/** Creates a user with a fresh id and short public id. */
	public User createUser(String account, String password, String name, int gender) {
		User u = new User();
		u.id = String.valueOf(nextUser++);
		u.simpleId = String.valueOf(Integer.parseInt(u.id) + 500000);
		u.account = account;
		u.email = account;
		u.password = password;
		u.name = name;
		u.gender = gender;
		users.put(u.id, u);
		return u;
	}

	public String newToken(String userId) {
		String t = UUID.randomUUID().toString().replace("-", "");
		tokens.put(t, userId);
		return t;
	}

	public User byToken(String token) {
		return token == null ? null : users.get(tokens.get(token));
	}

	/** The user whose account or e-mail is {@code name}. */
	public User byAccount(String name) {
		for (User u : users.values()) {
			if (name != null && (name.equals(u.account) || name.equalsIgnoreCase(u.email))) {
				return u;
			}
		}
		return null;
	}

	public static Link find(List<Link> list, String from, String to) {
		for (Link l : list) {
			if (l.from.equals(from) && l.to.equals(to)) {
				return l;
			}
		}
		return null;
	}

	public static Link byId(List<Link> list, String id) {
		for (Link l : list) {
			if (l.id.equals(id)) {
				return l;
			}
		}
		return null;
	}

	/** Adds from->to unless present; returns the link. */
	public Link link(List<Link> list, String from, String to) {
		Link l = find(list, from, to);
		if (l == null) {
			l = new Link();
			l.id = nextId();
			l.from = from;
			l.to = to;
			list.add(l);
		}
		l.time = System.currentTimeMillis();
		return l;
	}

	/** True when either user blocked the other. */
	public boolean blocked(String a, String b) {
		return find(blocks, a, b) != null || find(blocks, b, a) != null;
	}

	public Note note(String id) {
		for (Note n : notes) {
			if (n.id.equals(id)) {
				return n;
			}
		}
		return null;
	}

	public Album album(String id) {
		for (Album a : albums) {
			if (a.id.equals(id)) {
				return a;
			}
		}
		return null;
	}

	public boolean owns(String userId, String packId) {
		return find(ownedPacks, userId, packId) != null;
	}

	/** Messages between two users, oldest first. */
	public List<Message> conversation(String a, String b) {
		List<Message> list = new ArrayList<Message>();
		for (Message m : messages) {
			if ((m.from.equals(a) && m.address.equals(b)) || (m.from.equals(b) && m.address.equals(a))) {
				list.add(m);
			}
		}
		return list;
	}
}
