package BelnoTix;

/** Unchecked error of the decompressors, carrying a numeric code that getCode() returns. */
public class uaa extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private final int code;

	public uaa(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
