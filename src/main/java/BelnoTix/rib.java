package BelnoTix;

import java.math.BigDecimal;

/**
 * Converts values; a value that can't be converted gives the default.
 */
class rib {
	String a(Object value, String defaultValue) {
		return value == null ? defaultValue : value.toString();
	}

	long a(Object value, long defaultValue) {
		try {
			return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	double a(Object value, double defaultValue) {
		try {
			return value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(value.toString().trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	BigDecimal a(Object value, BigDecimal defaultValue) {
		try {
			return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}
}
