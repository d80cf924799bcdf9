/*
 * Formats the time since a date as a localized plural string, using the largest whole unit among
 * years, 30-day months, days, hours and minutes. Under one minute it gives the "now" string.
 * shortened picks the second resource of each pair.
 */
package com.dorvoto.toolbox;

import android.content.Context;
import android.content.res.Resources;

import com.dorvoto.R;

import java.util.Date;

public class TimeSince {
	public final static long MINS_MILLIS = 1000L * 60;
	public final static long HOURS_MILLIS = 1000L * 60 * 60;
	public final static long DAYS_MILLIS = 1000L * 60 * 60 * 24;
	public final static long MONTHS_MILLIS = 1000L * 60 * 60 * 24 * 30;
	public final static long YEARS_MILLIS = 1000L * 60 * 60 * 24 * 365;

	public static String get(Context context, Date date, boolean shortened) {
		Resources res = context.getResources();
		String r = "";
		// Any exception, such as a null date, leaves the result "".
		try {
			int index = shortened ? 1 : 0;
			// Example: a dt of 90 minutes gives 0 years, 0 months and 0 days, then 1 hour, so
			// hourResId is used with quantity 1. A future date makes dt negative, every quotient
			// is 0, and "now" is used.
			long dt = (new Date()).getTime() - date.getTime();

			int x = (int) (dt / YEARS_MILLIS);
			if (x > 0)
				r = res.getQuantityString(yearResId[index], x, x);
			else {
				x = (int) (dt / MONTHS_MILLIS);
				if (x > 0)
					r = res.getQuantityString(monthResId[index], x, x);
				else {
					x = (int) (dt / DAYS_MILLIS);
					if (x > 0)
						r = res.getQuantityString(dayResId[index], x, x);
					else {
						x = (int) (dt / HOURS_MILLIS);
						if (x > 0)
							r = res.getQuantityString(hourResId[index], x, x);
						else {
							x = (int) (dt / MINS_MILLIS);
							r = x > 0 ? res.getQuantityString(minResId[index], x, x) : res
									.getString(R.string.time_now);
						}
					}
				}
			}
		} catch (Exception e) {
		}
		return r;
	}

	/**
	 * In each pair, index 0 is the long form and index 1 the short form, matching index in get.
	 */
	private static final int[] yearResId = new int[] { R.plurals.time_years_ago_long, R.plurals.time_years_ago_short, };
	private static final int[] monthResId = new int[] { R.plurals.time_months_ago_long,
			R.plurals.time_months_ago_short, };
	private static final int[] dayResId = new int[] { R.plurals.time_days_ago_long, R.plurals.time_days_ago_short, };
	private static final int[] hourResId = new int[] { R.plurals.time_hours_ago_long, R.plurals.time_hours_ago_short, };
	private static final int[] minResId = new int[] { R.plurals.time_mins_ago_long, R.plurals.time_mins_ago_short, };

}
