/*
 * Null-tolerant string helpers: emptiness tests, defaults for empty or unparsable text,
 * path-segment encoding, name filtering, and a walk down an exception's cause chain.
 */
package BelnoTix;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Small string helpers.
 */
class StringHelpers {
	static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	static String ifEmpty(String a, String b) {
		return isEmpty(a) ? b : a;
	}

	static boolean equalsIgnoreCase(String a, String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	static boolean parseBoolean(String text, boolean defaultValue) {
		// Only "true" in any case, after trimming, gives true; "yes" or "1" gives false, not the
		// default.
		return isEmpty(text) ? defaultValue : text.trim().equalsIgnoreCase("true");
	}

	static int parseInt(String text, int defaultValue) {
		try {
			// A null text throws NullPointerException here, and the catch turns it into the
			// default like any bad number.
			return Integer.parseInt(text.trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/**
	 * URL-encodes one path segment; a space becomes %20.
	 */
	static String encodePathSegment(String segment) {
		return URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20");
	}

	/**
	 * The simple name: only letters, digits and _.
	 */
	static String simpleName(String name) {
		return name == null ? null : name.replaceAll("[^A-Za-z0-9_]", "");
	}

	static boolean hasCause(Throwable t, Class<?> type) {
		for (; t != null; t = t.getCause()) {
			if (type.isInstance(t)) {
				return true;
			}
		}
		return false;
	}
}
