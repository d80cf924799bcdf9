/*
 * Enumerates screen transitions and maps each to its wire string, so NEXT reads as "push", BACK as
 * "pop" and RISE as "modal"; toString and getEnum convert in each direction.
 */
package com.obtato.pop.popapp.data;

import java.util.HashMap;
import java.util.Map;

public enum MockupTransition {

	FADE, // 0
	NEXT, // 1
	BACK, // 2
	RISE, // 3
	DISMISS, // 4
	SCALE_UP, // 5
	SCALE_DOWN, // 6
	NONE; // 7

	private static Map<MockupTransition, String> table = null;

	static {
		table = new HashMap<MockupTransition, String>();
		table.put(FADE, "fade");
		table.put(NEXT, "push");
		table.put(BACK, "pop");
		table.put(RISE, "modal");
		table.put(DISMISS, "dismiss");
		table.put(SCALE_UP, "scale-up");
		table.put(SCALE_DOWN, "scale-down");
		table.put(NONE, "none");
	}

	@Override
	public String toString() {
		return table.get(this);
	}

	/**
	 * Matching is exact and case-sensitive; null or an unknown value throws
	 * IllegalArgumentException.
	 */
	public static MockupTransition getEnum(String str) {
		for (MockupTransition key : table.keySet()) {
			if (table.get(key).equals(str))
				return key;
		}
		throw new IllegalArgumentException("unknown string value:" + str);
	}
}
