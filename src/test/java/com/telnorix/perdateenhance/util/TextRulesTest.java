/*
 * Checks the string helpers on fixed inputs: paged image names, encoded query parameters, and the
 * relative time and date texts. Time checks work from the current clock and set
 * Contants.appContext first, because the text comes from app resources.
 */
package com.telnorix.perdateenhance.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/** The naming, query and time-text rules that requests, lists, avatars and chat rows rest on. */
@RunWith(RobolectricTestRunner.class)
public class TextRulesTest {

	private static final long DAY = 24L * 60 * 60 * 1000;

	@Test
	public void pagedFileNameGoesBeforeTheExtension() {
		assertEquals("http://h/u/a/b_P80.jpg", ImageUtil.getPagedFileName("http://h/u/a/b.jpg", 80));
		assertEquals("", ImageUtil.getPagedFileName("nodot", 80));
	}

	@Test
	public void queryValuesAreEncodedSoASpaceOrAmpersandKeepsTheQueryWhole() {
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("page", 2);
		params.put("q", "fish & chips=ok");
		// Values are percent-encoded with a space as %20, & as %26 and = as %3D, and joined with &
		// because the base already holds a query. LinkedHashMap keeps page before q.
		assertEquals("list?a=1&page=2&q=fish%20%26%20chips%3Dok", HttpRequestHelper.appendParams("list?a=1", params));
	}

	@Test
	public void relativeTimeTexts() {
		Contants.appContext = RuntimeEnvironment.getApplication();
		long now = System.currentTimeMillis();
		// A moment ago this instant shows as a 24-hour clock time.
		assertEquals(new SimpleDateFormat("HH:mm").format(new Date(now)), TimeFormatUtils.formatRelativeTime(now));
		assertEquals("Today", TimeFormatUtils.formatRelativeDate(now));
		assertEquals("A year ago", TimeFormatUtils.formatRelativeDate(now - 400 * DAY));
		String threeDays = TimeFormatUtils.formatRelativeDate(now - 3 * DAY);
		// Only the ending is checked, not the count.
		assertEquals(threeDays.endsWith("days ago"), true);
		// An RFC 1123 GMT date becomes epoch milliseconds as text: 1 h 30 min gives 5400000.
		assertEquals(60000 * 90 + "", TimeFormatUtils.parseDateMillis("Thu, 01 Jan 1970 01:30:00 GMT"));
		// 179999 ms is just under three minutes, and the result truncates to 2.
		assertEquals(2, TimeFormatUtils.minutesBetween(now, now - 179999));
	}

	@Test
	public void aMinuteAgoIsJustNowAndTheSameDayLastMonthIsNotToday() {
		Contants.appContext = RuntimeEnvironment.getApplication();
		long now = System.currentTimeMillis();
		assertEquals(Contants.appContext.getString(R.string.just), TimeFormatUtils.formatRelativeTime(now - 60000));
		Calendar lastMonth = Calendar.getInstance();
		lastMonth.add(Calendar.MONTH, -1);
		// The same day of the month one month back must not count as today, so the day number
		// alone cannot decide it.
		assertNotEquals("Today", TimeFormatUtils.formatRelativeDate(lastMonth.getTimeInMillis()));
	}
}
