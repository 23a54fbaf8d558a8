/*
 * Decodes PPMd data through step(), which is called repeatedly and returns true only on the call
 * that finishes the stream.
 */
package BelnoTix;

/**
 * State machine on state: 0 reads the header, 1 decodes, 7 is finished, and 14 re-runs the model
 * after restart().
 */
class PpmdDecoder extends Decompressor {
	private long inputSize = 0;
	private PpmdModel model;

	public PpmdDecoder(long size) {
		this.inputSize = size;
	}

	@Override
	protected boolean step() {
		try {
			switch (state) {
			case 0: {
				int header = input.read(16);

				if (header == -1) {
					throw new DecompressionException(130, "Out of input.");
				}

				// The low 4 bits plus one give the order, and the next 8 bits plus one give the
				// allocation size: header 0x0235 yields order 6 and size 36.
				int modelOrder = (header & 0x000f) + 1;
				int allocationSize = ((header >> 4) & 0x00ff) + 1;

				if ((modelOrder < 2) || (modelOrder > 16)) {
					throw new DecompressionException(101, "Bad model order.");
				}

				if ((allocationSize < 1) || (allocationSize > 256)) {
					throw new DecompressionException(101, "Bad allocation size.");
				}

				model = new PpmdModel(modelOrder, allocationSize);

				if (!model.allocate(inputSize - 2)) {
					throw new DecompressionException(153, "Memory allocation for PPMd failed!");
				}

				// No break follows, so the same call continues into case 1 and starts decoding.
				state = 1;
			}

			case 1: {
				// Only result 1 ends the stream; any other result returns false and leaves state
				// at 1, so the next call resumes decoding.
				switch (model.decodeAll(input, output)) {
				case 0:
					return false;

				case 1:
					state = 7;
					return true;

				case 2:
					return false;

				default:
					return false;
				}
			}

			case 7:
				return false;

			case 14: {
				model.reset(0);
				model.decodeAll(input, output);

				state = 7;

				return true;
			}

			default:
				throw new DecompressionException(199, "End of case statement!");
			}
		} catch (DecompressionException error) {
			// Running out of input (130) becomes a false return. Other DecompressionException codes are rethrown, and
			// any other exception becomes code 101.
			if (error.getCode() == 130) {
				return false;
			} else {
				throw error;
			}
		} catch (Exception e) {
			throw new DecompressionException(101, "Error decoding compressed data.");
		}
	}

	@Override
	public void restart() {
		this.state = 14;
	}
}
