/*
 * Null-tolerant string equality, plus extraction of the src value from an iframe tag.
 */
package com.dorvoto.toolbox;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {
	private static final Pattern IFRAME_SRC_REGEX = Pattern.compile("(<iframe .*src=(['\"]?))([^>\\s'\"]+)['\"]?",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	public static boolean equals(String str1, String str2) {
		return (str1 == null && str2 == null) ? true : (str1 != null) ? str1.equals(str2) : false;
	}

	/**
	 * Group 3 is the src value without quotes. A null content or no match makes the call throw,
	 * which is caught, so null is returned.
	 */
	public static String parseIFrameSrc(String content) {
		String r = null;
		try {
			Matcher m = IFRAME_SRC_REGEX.matcher(content);
			m.find();
			r = m.group(3);
		} catch (Exception e) {
		}
		return r;
	}
}
