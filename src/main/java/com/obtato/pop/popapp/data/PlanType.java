/*
 * Maps subscription plan constants to lowercase strings and back.
 */
package com.obtato.pop.popapp.data;

import java.util.HashMap;
import java.util.Map;

public enum PlanType {

	FREE, BASIC, PRO, PREMIUM_FREE;

	private static Map<PlanType, String> table = null;

	static {
		table = new HashMap<PlanType, String>();
		table.put(FREE, "free");
		table.put(BASIC, "basic");
		table.put(PRO, "pro");
		table.put(PREMIUM_FREE, "premium_free");
	}

	@Override
	public String toString() {
		return table.get(this);
	}

	/**
	 * Unlike the other string enums, this never throws: null or an unknown string such as "gold"
	 * falls back to FREE.
	 */
	public static PlanType getEnum(String str) {
		for (PlanType key : table.keySet()) {
			if (table.get(key).equals(str))
				return key;
		}
		return FREE;
	}

}
