package com.telnevia.talk.util;

import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** Times as the lists show them: relative ("5分钟前"), class start times and clip lengths. */
public class DateFormatter {
	private static final String[] WEEKDAYS = { "周日", "周一", "周二", "周三", "周四", "周五", "周六" };
	private final SimpleDateFormat dayFormat = new SimpleDateFormat("MM-dd", Locale.CHINA);
	private final SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);

	/** time in ms (a value in seconds is taken as such): 刚刚, N分钟前, N小时前, 昨天, MM-dd, yyyy-MM-dd. */
	public void setRelativeTime(TextView view, long time) {
		if (view != null)
			view.setText(relativeTime(time, System.currentTimeMillis()));
	}

	public String relativeTime(long time, long now) {
		if (time < 100000000000L)
			time *= 1000;
		long ago = (now - time) / 1000;
		if (ago < 60)
			return "刚刚";
		if (ago < 3600)
			return ago / 60 + "分钟前";
		int days = dayIndex(now) - dayIndex(time);
		if (days == 0)
			return ago / 3600 + "小时前";
		if (days == 1)
			return "昨天";
		Calendar then = Calendar.getInstance(), today = Calendar.getInstance();
		then.setTimeInMillis(time);
		today.setTimeInMillis(now);
		Date date = new Date(time);
		return then.get(Calendar.YEAR) == today.get(Calendar.YEAR) ? dayFormat.format(date) : yearFormat.format(date);
	}

	private static int dayIndex(long ms) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(ms);
		return (int) ((ms + c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET)) / 86400000L);
	}

	/** Three parts split by spaces: the day (今天, 明天, 昨天 or MM月dd日), the weekday, HH:mm. */
	public static String formatChatTime(long time, long now) {
		String day;
		switch (dayIndex(time) - dayIndex(now)) {
		case 0:
			day = "今天";
			break;
		case 1:
			day = "明天";
			break;
		case -1:
			day = "昨天";
			break;
		default:
			day = new SimpleDateFormat("MM月dd日", Locale.CHINA).format(new Date(time));
		}
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		return day + " " + WEEKDAYS[c.get(Calendar.DAY_OF_WEEK) - 1] + " "
				+ new SimpleDateFormat("HH:mm", Locale.CHINA).format(new Date(time));
	}

	/** A clip length in seconds as 45'' or 1'05''; below 0 shows nothing. */
	public static void setDuration(TextView view, int seconds) {
		if (view == null)
			return;
		if (seconds < 0)
			view.setText("");
		else
			view.setText(seconds < 60 ? seconds + "''" : seconds / 60 + "'" + String.format(Locale.US, "%02d", seconds % 60) + "''");
	}
}
