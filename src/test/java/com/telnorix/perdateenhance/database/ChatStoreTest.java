/*
 * Checks the local chat tables against Robolectric's application context. setUp puts "1209" in
 * Contants.genderMaleValue, and the tests use that value as the table-prefix source and as the own
 * side of every message. ChatDao and MessageDao are filled through message(), read back per peer,
 * and ChatDao is also trimmed.
 */
package com.telnorix.perdateenhance.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.model.Moment;
import com.telnorix.perdateenhance.util.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The per-user chat store: table prefix, messages read back, and the trim kept at login. */
@RunWith(RobolectricTestRunner.class)
public class ChatStoreTest {

	private Context context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		Contants.appContext = context;
		// Set before each test so that a change made in one test does not leak into the next.
		Contants.genderMaleValue = "1209";
	}

	/**
	 * Builds one message with peer; fromPeer puts the peer in the fourth argument, which
	 * getAuthorName reads back. getTitle returns id and getCreatedAt returns the text.
	 */
	private static Moment message(String peer, String id, boolean fromPeer, String isNew, long time) {
		return new Moment(peer, id, fromPeer ? "1209" : peer, fromPeer ? peer : "1209", "text " + id, "",
				isNew, String.valueOf(time), "0", "");
	}

	@Test
	public void tablePrefixSwapsDigitsForLettersAndIsKeptPerUser() {
		// The same value is also stored on the UserDao row for user "1209", and a different value
		// gives a different prefix.
		assertEquals("BCAI", AppUtils.getUserToken(context));
		assertEquals("BCAI", new UserDao(context).findUser("1209").getToken());
		Contants.genderMaleValue = "4567";
		assertEquals("JEFG", AppUtils.getUserToken(context));
	}

	@Test
	public void messagesReadBackOldestFirstAndTrimKeepsNewestThousandAndUnread() {
		ChatDao dao = new ChatDao(context);
		List<Moment> batch = new ArrayList<Moment>();
		for (int i = 0; i < 1005; i++) {
			// Sender alternates from the peer at even i, only m0 and m1 are unread, and time is
			// 1000+i.
			batch.add(message("77", "m" + i, i % 2 == 0, i < 2 ? "1" : "0", 1000L + i));
		}
		batch.add(message("88", "x", true, "0", 5));
		dao.insertMessages(batch);
		List<Moment> talk = dao.getMessagesWithUser("77");
		// Read back oldest first: m0 (sent by the peer) and then m1 (sent by "1209").
		assertEquals(1005, talk.size());
		assertEquals("m0", talk.get(0).getTitle());
		assertEquals("text m0", talk.get(0).getCreatedAt());
		assertEquals("77", talk.get(0).getAuthorName());
		assertEquals("1209", talk.get(1).getAuthorName());
		dao.trimMessages();
		talk = dao.getMessagesWithUser("77");
		// The trim keeps 1002 rows with peer 77: unread m0 and m1, plus the thousand newest, m5 to
		// m1004 (times 1005 to 2004). m2 to m4 are dropped.
		assertEquals(1002, talk.size());
		assertEquals("m0", talk.get(0).getTitle());
		assertEquals("m1", talk.get(1).getTitle());
		assertEquals("m5", talk.get(2).getTitle());
		// "x", at time 5, is older than everything with peer 77 yet survives, so the thousand is
		// counted per peer, not across all talks.
		assertTrue(dao.messageExists("x"));
	}

	@Test
	public void messageTableReadsBackATalkAndItsUnreadRows() {
		MessageDao dao = new MessageDao(context);
		dao.insertMessages(Arrays.asList(message("77", "a", true, "1", 1), message("77", "b", false, "0", 2),
				message("88", "c", true, "1", 3)));
		List<Moment> talk = dao.getChatMessages("77");
		assertEquals(2, talk.size());
		assertEquals("a", talk.get(0).getTitle());
		assertEquals("77", talk.get(0).getAuthorName());
		assertEquals("text b", talk.get(1).getCreatedAt());
		// "1" matches the isNew value, so a and c come back from both peers, in time order.
		List<Moment> unread = dao.getUnreadMessages("1");
		assertEquals(2, unread.size());
		assertEquals("c", unread.get(1).getTitle());
	}
}
