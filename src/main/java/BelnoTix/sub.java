package BelnoTix;

/**
 * Builds the driver's error messages and the errors that carry them.
 */
class sub {
	static String a(String message) {
		return message;
	}

	static zce a(String area, String message) {
		return new zce(area, a(message));
	}
}
