package BelnoTix;

/**
 * Builds the driver's error messages and the errors that carry them.
 */
class ErrorMessages {
	static String message(String message) {
		return message;
	}

	static DriverException error(String area, String message) {
		return new DriverException(area, message(message));
	}
}
