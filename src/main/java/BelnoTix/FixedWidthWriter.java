package BelnoTix;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/** Writes fixed-width ASCII fields; a value too long for its field is an error naming the field. */
class FixedWidthWriter {
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	public void write(String value) {
		write(value.getBytes(StandardCharsets.US_ASCII));
	}

	/** Left-justified and padded with spaces. */
	public void write(String value, int width, String field) {
		check(value, width, field);
		write(value + " ".repeat(width - value.length()));
	}

	/** Right-justified and padded with zeros. */
	public void write(int value, int width, String field) {
		String text = String.format("%0" + width + "d", value);
		check(text, width, field);
		write(text);
	}

	public void write(byte[] b) {
		out.writeBytes(b);
	}

	public byte[] toByteArray() {
		return out.toByteArray();
	}

	private static void check(String value, int width, String field) {
		if (value.length() > width)
			throw new IllegalArgumentException(field + " is longer than " + width + " characters");
	}
}
