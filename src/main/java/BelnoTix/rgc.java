package BelnoTix;

/**
 * The service answered that the requested key does not exist (HTTP 404).
 */
public class rgc extends zce {
	public rgc(String message) {
		super("", message);
	}
}
