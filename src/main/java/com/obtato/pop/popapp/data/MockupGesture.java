/*
 * Enumerates the gestures an element can react to and maps each to a lowercase wire string in both
 * directions: toString gives the string and getEnum finds the constant.
 */
package com.obtato.pop.popapp.data;

import java.util.HashMap;
import java.util.Map;

public enum MockupGesture {

	TAP, // 0
	SWIPE_LEFT, // 1
	SWIPE_RIGHT, // 2
	SWIPE_UP, // 3
	SWIPE_DOWN, // 4
	ZOOM_IN, // 5
	ZOOM_OUT, // 6
	/**
	 * These two take ordinals 7 and 8; only the table strings decide the text form.
	 */
	DOUBLE_TAP, LONG_TAP;

	private static Map<MockupGesture, String> table = null;

	static {
		table = new HashMap<MockupGesture, String>();
		table.put(TAP, "tap");
		table.put(DOUBLE_TAP, "double-tap");
		table.put(LONG_TAP, "long-tap");
		table.put(ZOOM_IN, "pinch-in");
		table.put(ZOOM_OUT, "pinch-out");
		table.put(SWIPE_UP, "swipe-up");
		table.put(SWIPE_DOWN, "swipe-down");
		table.put(SWIPE_LEFT, "swipe-left");
		table.put(SWIPE_RIGHT, "swipe-right");

	}

	@Override
	public String toString() {
		return table.get(this);
	}

	/**
	 * Exact, case-sensitive scan of the nine entries; null or a string such as "Tap" throws
	 * IllegalArgumentException.
	 */
	public static MockupGesture getEnum(String str) {
		for (MockupGesture key : table.keySet()) {
			if (table.get(key).equals(str))
				return key;
		}
		throw new IllegalArgumentException("unknown string value:" + str);
	}
}
