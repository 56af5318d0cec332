/*
 * Formats epoch-millisecond times as fixed-pattern strings or as localized relative labels, and
 * builds a date-time string for 365 days ago. The relative formatters compare now and the record
 * field by field (two-digit year, month, day of month) and read their texts through
 * Contants.appContext, which must already be set, for instance by CommonUtils.getAppString.
 */
package com.telnorix.perdateenhance.util;

import android.annotation.SuppressLint;

import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class TimeFormatUtils {
	
	/**
	 * Two-digit year with a 24-hour clock in the default time zone; formatFullDateTime is the
	 * four-digit-year variant.
	 */
	public static String formatShortDateTime(long time){  
		SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd HH:mm");  
        String timeStr = sdf.format(new Date(time));  
        return timeStr;
	}

	public static String formatHourMinute(long time) {
		SimpleDateFormat pastTimeFormat = new SimpleDateFormat("HH:mm");
		return pastTimeFormat.format(new Date(time));
	}

	/**
	 * Returns only the minute of the hour, zero-padded to two digits.
	 */
	public static String formatMinuteOfHour(long time) {
		SimpleDateFormat pastTimeFormat = new SimpleDateFormat("mm");
		return pastTimeFormat.format(new Date(time));
	}

	/**
	 * <b>将日期字符串解析成毫秒<br></b> 
	 * 
	 * @return
	 */
	public static String parseDateMillis(String dateStr) {
		// Uses the deprecated Date.parse and returns its millisecond result as a decimal string;
		// input it cannot parse throws IllegalArgumentException.
		return Date.parse(dateStr) + "";
	}

	/**
	 * <b>根据毫秒返回字符串<br></b>
	 * 
	 * @param time
	 * @return
	 */
	public static String formatRelativeTime(long time) {

		String relativeDatetime = null;

		SimpleDateFormat sdfDay = new SimpleDateFormat("dd");
		SimpleDateFormat sdfMonth = new SimpleDateFormat("MM");
		SimpleDateFormat sdfYear = new SimpleDateFormat("yy");
		Date nowDate = new Date(System.currentTimeMillis());
		Date copyDate = new Date(time);

		// These are differences of calendar fields, not of elapsed time; they are combined below
		// into an approximate day count.
		int diffDay = Integer.parseInt(sdfDay.format(nowDate))
				- Integer.parseInt(sdfDay.format(copyDate));
		int diffMonth = Integer.parseInt(sdfMonth.format(nowDate))
				- Integer.parseInt(sdfMonth.format(copyDate));
		int diffYear = Integer.parseInt(sdfYear.format(nowDate))
				- Integer.parseInt(sdfYear.format(copyDate));
		int diffMinute = Integer.parseInt(TimeFormatUtils
				.formatMinuteOfHour(System.currentTimeMillis()))
				- Integer.parseInt(TimeFormatUtils.formatMinuteOfHour(time));

		// Only a record on the same year, month and day of month takes case 0; every other
		// combination is forced to -1 and falls into the day-count branch.
		switch (diffYear == 0 && diffMonth == 0 ? diffDay : -1) {
		case 0:
			// Whole elapsed minutes: 0 leaves the text null, 1 to 3 give the "just" text, 4 to 59
			// give the number followed by the minutes-ago text, and negative or 60-plus values
			// also leave it null.
			int elapsedMinute = (int) TimeFormatUtils.minutesBetween(System.currentTimeMillis(), time);
			switch (elapsedMinute) {
			case 0:
				break;
			case 1:
				relativeDatetime = Contants.appContext.getResources().getString(R.string.just);
				break;
			case 2:
				relativeDatetime = Contants.appContext.getResources().getString(R.string.just);
				break;
			case 3:
				relativeDatetime = Contants.appContext.getResources().getString(R.string.just);
				break;
			default:
				if (elapsedMinute > 0 && elapsedMinute < 60) {
					relativeDatetime = elapsedMinute
							+ Contants.appContext.getResources().getString(
									R.string.minutesago);
				}
				break;
			}
			// On the same date, when no minute text applies, the result is the record's HH:mm.
			if (relativeDatetime == null) {
				relativeDatetime = TimeFormatUtils.formatHourMinute(time);
			}
			break;
		default:
			// Counts 365 days per year and 30 per month. Day 5 of month 1 against day 30 of month
			// 12 of the previous year gives 1*365 + (1-12)*30 + (5-30) = 10.
			int diffDays = diffYear * 365 + diffMonth * 30 + diffDay;
			if (diffDays >= 365) {
				relativeDatetime = Contants.appContext.getResources()
						.getString(R.string.yearago);
			} else {
				if (diffDays >= 2) {
					relativeDatetime = diffDays
							+ " "
							+ Contants.appContext.getResources().getString(
									R.string.daysago);
				} else {
					// Values below 2, including 0 or negatives from future times, take the
					// singular text with the number in front.
					relativeDatetime = diffDays
							+ " "
							+ Contants.appContext.getResources().getString(
									R.string.dayago);
				}
			}
			break;
		}
		return relativeDatetime;
	}

	/**
	 * 格式为日期
	 * 
	 * @param time
	 * @return
	 */
	public static String formatRelativeDate(long time) {

		String relativeDatetime = null;

		SimpleDateFormat sdfDay = new SimpleDateFormat("dd");
		SimpleDateFormat sdfMonth = new SimpleDateFormat("MM");
		SimpleDateFormat sdfYear = new SimpleDateFormat("yy");
		Date nowDate = new Date(System.currentTimeMillis());
		Date copyDate = new Date(time);

		int diffDay = Integer.parseInt(sdfDay.format(nowDate))
				- Integer.parseInt(sdfDay.format(copyDate));
		int diffMonth = Integer.parseInt(sdfMonth.format(nowDate))
				- Integer.parseInt(sdfMonth.format(copyDate));
		int diffYear = Integer.parseInt(sdfYear.format(nowDate))
				- Integer.parseInt(sdfYear.format(copyDate));
		int diffMinute = Integer.parseInt(TimeFormatUtils
				.formatMinuteOfHour(System.currentTimeMillis()))
				- Integer.parseInt(TimeFormatUtils.formatMinuteOfHour(time));

		// The "today" text is given only when the year, month and day-of-month all match.
		switch (diffYear == 0 && diffMonth == 0 ? diffDay : -1) {
		case 0:
			relativeDatetime = Contants.appContext.getResources().getString(R.string.today);
			break;
		default:
			// Same day approximation and thresholds as in formatRelativeTime.
			int diffDays = diffYear * 365 + diffMonth * 30 + diffDay;
			if (diffDays >= 365) {
				relativeDatetime = Contants.appContext.getResources().getString(R.string.yearago);
			} else {
				if (diffDays >= 2) {
					relativeDatetime = diffDays + " " + Contants.appContext.getResources().getString(R.string.daysago);
				} else {
					relativeDatetime = diffDays + " " + Contants.appContext.getResources().getString(R.string.dayago);
				}
			}
			break;
		}
		return relativeDatetime;
	}

	/**
	 * Steps back 365 days rather than one calendar year, so across a leap day it lands one day off
	 * the same date; MONTH is zero-based, hence the +1, and no field is zero-padded, giving for
	 * example 9:5:3 for the time.
	 */
	public static String getOneYearAgoDateTime() {
		String dateTime = "";
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, -365);
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		int second = cal.get(Calendar.SECOND);
		dateTime = year + "-" + (month + 1) + "-" + day + " " + hour + ":"
				+ minute + ":" + second;
		return dateTime;
	}

	/**
	 * Produces the same string as getOneYearAgoDateTime.
	 */
	public static String getDateTimeMinusYear() {
		String dateTime = "";
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, -365);
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		int second = cal.get(Calendar.SECOND);
		dateTime = year + "-" + (month + 1) + "-" + day + " " + hour + ":"
				+ minute + ":" + second;
		return dateTime;
	}
	
	
	public static String formatFullDateTime(long dataMillis){ 
        SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm");  
        return s.format(new Date(dataMillis));  
	}
	
	/**
	 * Integer division truncates toward zero: 119999 ms gives 1, and a start later than current
	 * gives a negative count.
	 */
	public static long minutesBetween(long currentTimeMillis,long startTimeMillis){
		return (currentTimeMillis-startTimeMillis)/60/1000;
	}

}
