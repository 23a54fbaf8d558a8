/*
 * The overload is picked by the default's type, and each overload falls back to that default for
 * null or for text that will not parse.
 */
package BelnoTix;

import java.math.BigDecimal;

/**
 * Converts values; a value that can't be converted gives the default.
 */
class ValueConverter {
	String convert(Object value, String defaultValue) {
		return value == null ? defaultValue : value.toString();
	}

	long convert(Object value, long defaultValue) {
		try {
			// A Number is narrowed with longValue, so 2.9 gives 2 and not the default; " 42 "
			// parses to 42 after trimming.
			return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	double convert(Object value, double defaultValue) {
		try {
			return value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(value.toString().trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	BigDecimal convert(Object value, BigDecimal defaultValue) {
		try {
			return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}
}
