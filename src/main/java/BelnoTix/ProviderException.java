package BelnoTix;

/**
 * A checked error of the schema provider.
 */
public class ProviderException extends Exception {
	public ProviderException(String message) {
		super(message);
	}
}
