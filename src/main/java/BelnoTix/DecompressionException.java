package BelnoTix;

/** Unchecked error of the decompressors, carrying a numeric code that getCode() returns. */
public class DecompressionException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private final int code;

	public DecompressionException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
