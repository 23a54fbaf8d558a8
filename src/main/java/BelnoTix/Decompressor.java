package BelnoTix;

import java.io.ByteArrayOutputStream;

/**
 * Base of the decompressors: a state machine held in state (0 at the start, 7 when finished) that
 * step() advances, reading the compressed bits from input and writing the decoded bytes to output.
 */
abstract class Decompressor {
	protected int state;
	protected BitInput input;
	protected ByteArrayOutputStream output;

	/** Advances the state machine; returns false when it can go no further for now. */
	protected abstract boolean step();

	/** Asks the decompressor to start over; subclasses that can do so override this. */
	public void restart() {
	}

	/** Runs all of the data through step() and returns what was decoded, short if the input ends early. */
	public byte[] decompress(byte[] data) {
		input = new BitInput(data);
		output = new ByteArrayOutputStream();
		while (state != 7 && step()) {
		}
		return output.toByteArray();
	}

	/** Reads a byte array as a stream of bits, least-significant bit first. */
	static final class BitInput {
		private final byte[] data;
		private long pos;

		BitInput(byte[] data) {
			this.data = data;
		}

		/** Reads bits (at most 31) as a number whose first bit read is bit 0, or -1 at the end. */
		int read(int bits) {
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
