package BelnoTix;

/**
 * The service answered that the requested key does not exist (HTTP 404).
 */
public class KeyNotFoundException extends DriverException {
	public KeyNotFoundException(String message) {
		super("", message);
	}
}
