package BelnoTix;

import java.io.ByteArrayOutputStream;

/**
 * Base of the decompressors: a state machine held in e (0 at the start, 7 when finished) that e()
 * advances, reading the compressed bits from k and writing the decoded bytes to l.
 */
abstract class epa {
	protected int e;
	protected BitInput k;
	protected ByteArrayOutputStream l;

	/** Advances the state machine; returns false when it can go no further for now. */
	protected abstract boolean e();

	/** Asks the decompressor to start over; subclasses that can do so override this. */
	public void h() {
	}

	/** Runs all of input through e() and returns what was decoded, short if the input ends early. */
	public byte[] a(byte[] input) {
		k = new BitInput(input);
		l = new ByteArrayOutputStream();
		while (e != 7 && e()) {
		}
		return l.toByteArray();
	}

	/** Reads a byte array as a stream of bits, least-significant bit first. */
	static final class BitInput {
		private final byte[] data;
		private long pos;

		BitInput(byte[] data) {
			this.data = data;
		}

		/** Reads bits (at most 31) as a number whose first bit read is bit 0, or -1 at the end. */
		int c(int bits) {
			if (bits > ((long) data.length << 3) - pos) {
				return -1;
			}
			int value = 0;
			for (int done = 0; done < bits;) {
				int shift = (int) pos & 7, n = Math.min(8 - shift, bits - done);
				value |= (data[(int) (pos >> 3)] >> shift & (1 << n) - 1) << done;
				done += n;
				pos += n;
			}
			return value;
		}
	}
}
