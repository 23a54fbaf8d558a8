package BelnoTix;

import java.nio.charset.StandardCharsets;

/** Reads ASCII text and raw byte ranges out of a buffer. */
class ByteRanges {
	static String ascii(byte[] b, int offset, int length) {
		return new String(b, offset, length, StandardCharsets.US_ASCII);
	}

	static byte[] copy(byte[] b, int offset, int length) {
		byte[] copy = new byte[length];
		System.arraycopy(b, offset, copy, 0, length);
		return copy;
	}
}
