package BelnoTix;

/**
 * Builds the driver's error messages and the errors that carry them.
 */
class sub {
	static String message(String message) {
		return message;
	}

	static zce error(String area, String message) {
		return new zce(area, message(message));
	}
}
