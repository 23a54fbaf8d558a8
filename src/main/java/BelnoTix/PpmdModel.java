/*
 * Decodes a PPMd stream into bytes. decodeAll fills the range decoder's 32-bit code from four
 * input bytes once, then calls decodeSymbol until it reports the end mark. decodeSymbol picks a
 * state in minCtx by frequency, or escapes down the suffix chain while masking symbols already
 * ruled out. advance then enters the successor context or calls updateModel, which adds the symbol
 * to higher contexts using units from free lists, the gap between loUnit and hiUnit, or the top of
 * the text area, and restarts the model when memory runs out. allocate or reset must run before
 * decodeAll.
 */
package BelnoTix;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * PPMd variant I, revision 1: the model and its range decoder as ZIP method 98 stores them, with
 * restore method 0 (the model restarts when its memory is used up). The model lives in a byte heap:
 * the text grows up from offset 0 and 12-byte units sit above it. A context unit holds the number
 * of states - 1, flags, the frequency sum, the state array and the suffix; a context with one state
 * keeps that state in place of the sum and array. A state is 6 bytes: symbol, frequency, successor.
 */
class PpmdModel {
	/**
	 * TOP and BOT are the decoder's renormalisation limits; DUMMY is the SEE entry kept for
	 * 256-symbol contexts.
	 */
	private static final int MAX_FREQ = 124, UNIT = 12, TOP = 1 << 24, BOT = 1 << 15, DUMMY = 768;
	private static final long MASK32 = 0xFFFFFFFFL;
	/** Units of each free list, free list of a unit count - 1, frequency class, suffix size class. */
	private static final int[] I2U = new int[38], U2I = new int[128], NS2I = new int[260];
	private static final int[] NS2BS = new int[256];
	private static final int[] EXP_ESC = { 25, 14, 9, 7, 5, 5, 4, 4, 4, 3, 3, 3, 2, 2, 2, 2 };
	private static final int[] BIN_ESC = { 0x3CDD, 0x1F3F, 0x59BF, 0x48F3, 0x64A1, 0x5ABC, 0x6632,
			0x6051 };

	static {
		// Units per free-list index grow in steps of 1, 2, 3 and then 4: 1, 2, 3, 4, 6, 8, 10, 12,
		// 15 ... 24, 28, up to 128 at index 37.
		for (int i = 0, u = 0; i < 38; i++) {
			I2U[i] = u += i < 4 ? 1 : i < 8 ? 2 : i < 12 ? 3 : 4;
		}
		// U2I[n - 1] is the smallest index with at least n units; for n = 5 the index moves from 3
		// (4 units) to 4 (6 units).
		for (int n = 1, i = 0; n <= 128; n++) {
			i += I2U[i] < n ? 1 : 0;
			U2I[n - 1] = i;
		}
		// Counts 0 to 4 map to themselves; after that class m covers m - 4 counts, so 5 gives 5, 6
		// and 7 give 6, and 8 to 10 give 7.
		for (int i = 0, m = 5, k = 1; i < 260; i++) {
			NS2I[i] = i < 5 ? i : m;
			if (i >= 5 && --k == 0) {
				k = ++m - 4;
			}
		}
		// Column offset in binSumm by the suffix's state count - 1: 0, 2, 4 for 2 to 10, else 6.
		for (int i = 0; i < 256; i++) {
			NS2BS[i] = i == 0 ? 0 : i == 1 ? 2 : i < 11 ? 4 : 6;
		}
	}

	private final int order, size;
	/**
	 * free holds each list's first block, 0 when empty; chain collects the states createSuccessors
	 * relinks; mask[sym] equals stamp while sym is excluded in the current escape sequence.
	 */
	private final int[] free = new int[38], chain = new int[65], mask = new int[256];
	/**
	 * candidates lists the unmasked states of the context tried after an escape; the see arrays
	 * hold, per SEE context, the escape sum, its shift and a countdown to the next shift rise.
	 */
	private final int[] candidates = new int[256], seeSumm = new int[DUMMY + 1];
	private final int[] seeShift = new int[DUMMY + 1], seeCount = new int[DUMMY + 1];
	/**
	 * Probabilities out of 1 << 14 for one-state contexts; row by frequency class, column from
	 * flags and recent history.
	 */
	private final int[][] binSumm = new int[25][64];
	private byte[] m;
	/**
	 * text is the next free text byte and unitsStart its limit; [loUnit, hiUnit) is the gap not
	 * yet handed out; minCtx is the context being decoded, maxCtx the highest-order one, found the
	 * last decoded state.
	 */
	private int text, unitsStart, loUnit, hiUnit, glueCount, minCtx, maxCtx, found;
	private int orderFall, runLength, initRL, initEsc, prevSuccess, stamp;
	/**
	 * 32-bit decoder registers kept in longs and masked after each update.
	 */
	private long low, code, range;
	private boolean started;
	private Decompressor.BitInput in;

	PpmdModel(int order, int memoryMB) {
		this.order = order;
		// Megabytes to bytes: 16 gives 16777216.
		this.size = memoryMB << 20;
	}

	/** Allocates the model's memory (the compressed size is not needed); false if it can't be had. */
	boolean allocate(long compressedSize) {
		try {
			m = new byte[size];
		} catch (OutOfMemoryError e) {
			return false;
		}
		restart();
		return true;
	}

	/** Starts the model and the range decoder afresh; only restore method 0 is supported. */
	void reset(int restoreMethod) {
		restart();
		// The next decodeAll reads the four priming bytes again.
		started = false;
	}

	/** Decodes into out until the end mark (returns 1) or the end of the input (returns 0). */
	int decodeAll(Decompressor.BitInput input, ByteArrayOutputStream out) {
		in = input;
		try {
			if (!started) {
				// code takes the first four bytes big-endian, with range covering all 32 bits.
				low = code = 0;
				range = MASK32;
				for (int i = 0; i < 4; i++) {
					code = code << 8 | next();
				}
				started = true;
			}
			for (int c; (c = decodeSymbol()) >= 0;) {
				out.write(c);
			}
			return 1;
		} catch (DecompressionException e) {
			// next() reports running out of input with code 130; started stays true, and other
			// errors pass on.
			if (e.getCode() == 130) {
				return 0;
			}
			throw e;
		}
	}

	private long next() {
		int b = in.read(8);
		if (b < 0) {
			throw new DecompressionException(130, "Out of input.");
		}
		return b;
	}

	/**
	 * Divides range by total and returns where code falls in those units, valid only below total;
	 * range keeps the quotient for decode. With range 0xFFFFFFFF, total 257 and code - low =
	 * 0x80000000, range becomes 16711935 and the count 128.
	 */
	private long threshold(int total) {
		range /= total;
		return ((code - low) & MASK32) / range;
	}

	/**
	 * Narrows the interval to [start, start + size) in the units threshold left, then shifts bytes
	 * in while low and low + range share their top byte.
	 */
	private void decode(long start, long size) {
		low = low + start * range & MASK32;
		range = range * size & MASK32;
		for (;;) {
			if (((low ^ (low + range)) & MASK32) >= TOP) {
				if (range >= BOT) {
					return;
				}
				// If the top bytes differ but range is below 2^15, range is cut to end at the next
				// 2^15 boundary above low so shifting can go on.
				range = -low & BOT - 1;
			}
			code = (code << 8 | next()) & MASK32;
			range = range << 8 & MASK32;
			low = low << 8 & MASK32;
		}
	}

	/**
	 * Heap accessors: unsigned bytes here, 16- and 32-bit little-endian values in w and d.
	 */
	private int b(int p) {
		return m[p] & 0xFF;
	}

	private void b(int p, int v) {
		m[p] = (byte) v;
	}

	private int w(int p) {
		return b(p) | b(p + 1) << 8;
	}

	private void w(int p, int v) {
		m[p] = (byte) v;
		m[p + 1] = (byte) (v >> 8);
	}

	private int d(int p) {
		return w(p) | w(p + 2) << 16;
	}

	private void d(int p, int v) {
		w(p, v);
		w(p + 2, v >>> 16);
	}

	/**
	 * Context unit: +0 state count - 1, +1 flags, +2 frequency sum, +4 state array, +8 suffix; a
	 * state's successor sits at +2.
	 */
	private int stats(int c) {
		return d(c + 4);
	}

	private int suffix(int c) {
		return d(c + 8);
	}

	private int successor(int s) {
		return d(s + 2);
	}

	/**
	 * Scans without a bound, so sym must be in c's array.
	 */
	private int find(int c, int sym) {
		int s = stats(c);
		while (b(s) != sym) {
			s += 6;
		}
		return s;
	}

	/** Moves the state at from down to to, shifting the states between them up by one. */
	private void moveState(int from, int to) {
		// The moved state is saved first because the shift overwrites it; to must not lie above
		// from.
		byte[] t = Arrays.copyOfRange(m, from, from + 6);
		System.arraycopy(m, to, m, to + 6, from - to);
		System.arraycopy(t, 0, m, to, 6);
	}

	private void restart() {
		Arrays.fill(free, 0);
		text = glueCount = prevSuccess = 0;
		hiUnit = size;
		// Units get 7/8 of memory in whole units and the text the rest: 1 MB gives 76454 units and
		// unitsStart 131128.
		loUnit = unitsStart = size - size / 8 / UNIT * 7 * UNIT;
		orderFall = order;
		// Order 6 gives -7.
		runLength = initRL = -Math.min(order, 12) - 1;
		// The root takes the top unit: no suffix, 256 states of frequency 1, sum 257, states at
		// loUnit.
		minCtx = maxCtx = hiUnit -= UNIT;
		d(minCtx + 8, 0);
		b(minCtx, 255);
		b(minCtx + 1, 0);
		w(minCtx + 2, 257);
		d(minCtx + 4, found = loUnit);
		// The 256 states take 1536 bytes, 128 units, from the bottom of the gap.
		for (int i = 0; i < 256; i++, loUnit += 6) {
			b(loUnit, i);
			b(loUnit + 1, 1);
			d(loUnit + 2, 0);
		}
		// For row i, j ends one past the last count of class i; for row 0 that is 1, so each entry
		// is 1 << 14 less half its BIN_ESC value.
		for (int i = 0, j = 0; i < 25; i++) {
			while (NS2I[j] == i) {
				j++;
			}
			for (int k = 0; k < 64; k++) {
				binSumm[i][k] = (1 << 14) - BIN_ESC[k & 7] / (j + 1);
			}
		}
		// Each SEE row of 32 shares one start sum; for i below 32, j stops at 1 and the sum is 56.
		for (int i = 0, j = 0; i < DUMMY; i++) {
			while (NS2I[j + 3] == (i >> 5) + 3) {
				j++;
			}
			seeShift[i] = 3;
			seeSumm[i] = (2 * j + 5) << 3;
			seeCount[i] = 7;
		}
		// Shift 7 keeps the DUMMY entry out of the shift rise on success.
		seeShift[DUMMY] = 7;
	}

	/** Decodes one symbol and updates the model; returns -1 at the end mark. */
	private int decodeSymbol() {
		int mc = minCtx, s, f, sym;
		// A count byte above 0 means a separate state array; 0 means one state stored inside the
		// unit.
		if (b(mc) != 0) {
			s = stats(mc);
			int total = w(mc + 2), hi = b(s + 1);
			long count = threshold(total);
			if (count < hi) {
				decode(0, hi);
				// The first state counts as a success when it holds at least half the total: 60 of
				// 100 does.
				prevSuccess = 2 * hi >= total ? 1 : 0;
				runLength += prevSuccess;
				w(mc + 2, total + 4);
				b(s + 1, hi + 4);
				sym = b(found = s);
				if (hi + 4 > MAX_FREQ) {
					rescale();
				}
				return advance(sym);
			}
			prevSuccess = 0;
			// The symbol is the first other state whose running frequency sum passes count.
			for (int n = b(mc); n > 0; n--) {
				f = b((s += 6) + 1);
				if ((hi += f) > count) {
					decode(hi - f, f);
					sym = b(found = s);
					b(s + 1, f += 4);
					w(mc + 2, total + 4);
					// s - 5 is the previous state's frequency; a state that outgrows it swaps
					// forward one place and found follows it.
					if (f > b(s - 5)) {
						moveState(s, found = s - 6);
						if (f > MAX_FREQ) {
							rescale();
						}
					}
					return advance(sym);
				}
			}
			// A count at or past total fits no interval, so the data is corrupt.
			if (count >= total) {
				throw new DecompressionException(101, "Bad PPMd data.");
			}
			decode(hi, total - hi);
			// A new stamp voids all earlier marks without clearing mask.
			stamp++;
			// s is at the last state; walking back marks every symbol of the context.
			for (int n = b(mc); n >= 0; n--, s -= 6) {
				mask[b(s)] = stamp;
			}
		} else {
			s = mc + 2;
			// Row from the state's frequency class; runLength >> 26 & 0x20 adds 32 while runLength
			// is negative.
			int[] row = binSumm[NS2I[b(s + 1) - 1]];
			int col = NS2BS[b(suffix(mc))] + prevSuccess + b(mc + 1) + (runLength >> 26 & 0x20);
			int p = row[col];
			// The probability is 14 bits wide, so range is split into 1 << 14 parts.
			range >>>= 14;
			if (((code - low) & MASK32) / range < p) {
				decode(0, p);
				// p rises by 128 less p / 128 rounded: 8192 becomes 8256.
				row[col] = p + 128 - (p + 32 >> 7);
				f = b(s + 1);
				// Frequency rises by 1 and stops at 196.
				b(s + 1, f + (f < 196 ? 1 : 0));
				prevSuccess = 1;
				runLength++;
				return advance(b(found = s));
			}
			decode(p, (1 << 14) - p);
			row[col] = p -= p + 32 >> 7;
			// p stays below 1 << 14, so p >> 10 picks one of the 16 EXP_ESC entries.
			initEsc = EXP_ESC[p >> 10];
			mask[b(s)] = ++stamp;
			prevSuccess = 0;
		}
		for (;;) {
			// masked is the count - 1 of the context just escaped from; suffixes with the same
			// count are passed over.
			int masked = b(minCtx);
			do {
				orderFall++;
				// Escaping from the root, which has no suffix, is the end mark.
				if (suffix(minCtx) == 0) {
					return -1;
				}
				minCtx = suffix(minCtx);
			} while (b(minCtx) == masked);
			mc = minCtx;
			int ns = b(mc), see, hi = 0, n = 0;
			// (ns + 1) - (masked + 1) states are unmasked; the loop stops once it has that many.
			for (s = stats(mc); n < ns - masked; s += 6) {
				if (mask[b(s)] != stamp) {
					hi += b(s + 1);
					candidates[n++] = s;
				}
			}
			if (ns != 255) {
				// The SEE index combines the count class, whether the sum exceeds 11 per state,
				// how this context's, its suffix's and the masked counts compare, and the flags.
				see = (NS2I[ns + 2] - 3) * 32 + (w(mc + 2) > 11 * (ns + 1) ? 1 : 0)
						+ (2 * ns < b(suffix(mc)) + masked ? 2 : 0) + b(mc + 1);
				int r = seeSumm[see] >> seeShift[see];
				seeSumm[see] -= r;
				// At least 1, so the escape interval is never empty.
				f = r + (r == 0 ? 1 : 0);
			} else {
				// A 256-state context gets fixed escape frequency 1.
				see = DUMMY;
				f = 1;
			}
			int total = f + hi;
			long count = threshold(total);
			if (count < hi) {
				int k = 0;
				// With frequencies 3 and 5 and count 4, 3 does not pass 4 but 8 does, so the
				// second state is chosen with interval [3, 8).
				for (hi = b(candidates[0] + 1); hi <= count; hi += b(candidates[++k] + 1)) {
				}
				s = candidates[k];
				f = b(s + 1);
				decode(hi - f, f);
				// After seeCount successes the sum doubles within 16 bits and the shift grows by
				// 1, up to 7.
				if (seeShift[see] < 7 && --seeCount[see] == 0) {
					seeSumm[see] = seeSumm[see] << 1 & 0xFFFF;
					seeCount[see] = 3 << seeShift[see]++;
				}
				sym = b(found = s);
				b(s + 1, f += 4);
				w(mc + 2, w(mc + 2) + 4);
				if (f > MAX_FREQ) {
					rescale();
				}
				// After an escape the run restarts from initRL.
				runLength = initRL;
				return advance(sym);
			}
			if (count >= total) {
				throw new DecompressionException(101, "Bad PPMd data.");
			}
			decode(hi, total - hi);
			// On escape the sum grows by total within 16 bits and this context's symbols join the
			// mask before the next suffix.
			seeSumm[see] = seeSumm[see] + total & 0xFFFF;
			while (n > 0) {
				mask[b(candidates[--n])] = stamp;
			}
		}
	}

	/** Moves to the found state's successor context, updating the model unless it is ready. */
	private int advance(int sym) {
		int next = successor(found);
		// Successors at or below text are text positions, not contexts; only a real context
		// reached at full order is entered directly.
		if (orderFall == 0 && next > text) {
			maxCtx = next;
		} else {
			updateModel();
		}
		minCtx = maxCtx;
		return sym;
	}

	/** Halves the frequencies of the current context, dropping states that reach 0. */
	private void rescale() {
		int mc = minCtx, first = stats(mc), s = first, n = b(mc);
		// found moves to the front first; adder keeps frequencies from reaching 0 below full
		// order.
		moveState(found, first);
		// esc starts as the sum less the first frequency and loses every other one, leaving the
		// escape share.
		int esc = w(mc + 2) - b(s + 1), adder = orderFall != 0 ? 1 : 0;
		int sum = (b(s + 1) + 4 + adder) >> 1;
		b(s + 1, sum);
		for (int i = 0; i < n; i++) {
			esc -= b((s += 6) + 1);
			int f = (b(s + 1) + adder) >> 1, t = s - 6;
			b(s + 1, f);
			sum += f;
			// Insertion sort keeps the array in falling frequency.
			if (f > b(t + 1)) {
				while (t != first && f > b(t - 5)) {
					t -= 6;
				}
				moveState(s, t);
			}
		}
		// Zero frequencies collect at the end; they are counted back from the last state and
		// dropped.
		if (b(s + 1) == 0) {
			int zeros = 0;
			do {
				zeros++;
			} while (b((s -= 6) + 1) == 0);
			esc += zeros;
			b(mc, n - zeros);
			if (n == zeros) {
				// With one state left the context becomes a one-state context; frequency is 2f /
				// esc rounded up, at most 41: f 20 and esc 10 give 4.
				int sym = b(first), f = Math.min((2 * b(first + 1) + esc - 1) / esc, MAX_FREQ / 3);
				int succ = successor(first);
				// (n + 2) >> 1 units hold the n + 1 six-byte states.
				insertNode(first, U2I[((n + 2) >> 1) - 1]);
				b(mc + 1, (b(mc + 1) & 0x10) + (sym >= 0x40 ? 8 : 0));
				b(mc + 2, sym);
				b(mc + 3, f);
				d(mc + 4, succ);
				found = mc + 2;
				return;
			}
			// The array shrinks to the units of the remaining states and may move.
			first = shrinkUnits(first, (n + 2) >> 1, (n - zeros + 2) >> 1);
			d(mc + 4, first);
			int flags = b(mc + 1) & ~8;
			for (s = first; s <= first + 6 * (n - zeros); s += 6) {
				flags |= b(s) >= 0x40 ? 8 : 0;
			}
			b(mc + 1, flags);
		}
		// The sum gains esc less half of it: sum 50 and esc 7 give 54.
		w(mc + 2, sum + esc - (esc >> 1));
		b(mc + 1, b(mc + 1) | 4);
		found = stats(mc);
	}

	/** Adds the found symbol to the contexts above the current one and finds the next context. */
	private void updateModel() {
		int fs = found, sym = b(fs), freq = b(fs + 1), fSucc = successor(fs), mc = minCtx;
		int s = 0, c = suffix(mc);
		// A rare symbol also gains frequency in the suffix, moving forward once it equals the
		// state before; s keeps that state for the successor builders.
		if (freq < MAX_FREQ / 4 && c != 0) {
			if (b(c) != 0) {
				s = stats(c);
				if (b(s) != sym) {
					s = find(c, sym);
					if (b(s + 1) >= b(s - 5)) {
						moveState(s, s -= 6);
					}
				}
				if (b(s + 1) < MAX_FREQ - 9) {
					b(s + 1, b(s + 1) + 2);
					w(c + 2, w(c + 2) + 2);
				}
			} else {
				s = c + 2;
				b(s + 1, b(s + 1) + (b(s + 1) < 32 ? 1 : 0));
			}
		}
		// At full order with a known successor, contexts are built for it; 0 means memory ran out.
		if (orderFall == 0 && fSucc != 0) {
			int cs = createSuccessors(true, s, mc);
			d(fs + 2, cs);
			if (cs == 0) {
				restart();
			} else {
				maxCtx = cs;
			}
			return;
		}
		// The symbol is appended to the text; succ points just past it.
		b(text++, sym);
		int succ = text;
		if (text >= unitsStart) {
			restart();
			return;
		}
		// A successor below unitsStart is a text position or 0, so a context must be built for it
		// first.
		if (fSucc < unitsStart) {
			fSucc = fSucc == 0 ? reduceOrder(s, mc) : createSuccessors(false, s, mc);
			if (fSucc == 0) {
				restart();
				return;
			}
		}
		// Once orderFall reaches 0 new states point at fSucc, and the byte just written is taken
		// back if maxCtx is not mc.
		if (--orderFall == 0) {
			succ = fSucc;
			text -= maxCtx != mc ? 1 : 0;
		}
		// s0 is mc's frequency mass less the found state and one per state.
		int ns = b(mc), s0 = w(mc + 2) - ns - freq;
		// Each context from maxCtx down to mc gets the symbol as a new last state.
		for (c = maxCtx; c != mc; c = suffix(c)) {
			int ns1 = b(c), cf, sf;
			if (ns1 != 0) {
				// An odd count - 1 means the array fills its units; it moves to a larger block
				// only when the size class changes.
				int nu = (ns1 + 1) >> 1, i = U2I[nu - 1];
				if ((ns1 & 1) != 0 && i != U2I[nu]) {
					int p = allocUnits(i + 1);
					if (p == 0) {
						restart();
						return;
					}
					System.arraycopy(m, stats(c), m, p, nu * UNIT);
					insertNode(stats(c), i);
					d(c + 4, p);
				}
				// The sum rises by 1 when this context has far fewer states than mc.
				w(c + 2, w(c + 2) + (3 * ns1 + 1 < ns ? 1 : 0));
			} else {
				// A one-state context gets a one-unit array; its state's frequency doubles, capped
				// at 120.
				int p = allocUnits(0);
				if (p == 0) {
					restart();
					return;
				}
				System.arraycopy(m, c + 2, m, p, 6);
				d(c + 4, p);
				int f = b(p + 1) < MAX_FREQ / 4 - 1 ? b(p + 1) * 2 : MAX_FREQ - 4;
				b(p + 1, f);
				w(c + 2, f + initEsc + (ns > 2 ? 1 : 0));
			}
			// Frequency scales freq by this context's share: freq 10, sum 20 and s0 30 give cf 520
			// and sf 50, so cf is 5 and the sum grows by 5.
			cf = 2 * freq * (w(c + 2) + 6);
			sf = s0 + w(c + 2);
			if (cf < 6 * sf) {
				cf = 1 + (cf > sf ? 1 : 0) + (cf >= 4 * sf ? 1 : 0);
				w(c + 2, w(c + 2) + 4);
			} else {
				cf = 4 + (cf > 9 * sf ? 1 : 0) + (cf > 12 * sf ? 1 : 0) + (cf > 15 * sf ? 1 : 0);
				w(c + 2, w(c + 2) + cf);
			}
			int p = stats(c) + (ns1 + 1) * 6;
			b(p, sym);
			b(p + 1, cf);
			d(p + 2, succ);
			b(c + 1, b(c + 1) | (sym >= 0x40 ? 8 : 0));
			b(c, ns1 + 1);
		}
		maxCtx = fSucc;
	}

	/**
	 * Gives the states on the path from c down its suffixes, up to the first one leading elsewhere
	 * than found's text position, new one-state contexts; s1, if set, is the state in c's suffix.
	 */
	private int createSuccessors(boolean skip, int s1, int c) {
		// up is the text position after the found symbol; without skip, found itself is relinked
		// too.
		int up = successor(found), sym = b(found), n = 0, s;
		if (!skip) {
			chain[n++] = found;
		}
		// Each suffix's state for sym gains frequency; states still pointing at up are collected,
		// and the first pointing elsewhere gives the context to build on.
		while (suffix(c) != 0) {
			c = suffix(c);
			if (s1 != 0) {
				s = s1;
				s1 = 0;
			} else if (b(c) != 0) {
				s = find(c, sym);
				if (b(s + 1) < MAX_FREQ - 9) {
					b(s + 1, b(s + 1) + 1);
					w(c + 2, w(c + 2) + 1);
				}
			} else {
				s = c + 2;
				b(s + 1, b(s + 1) + (b(suffix(c)) == 0 && b(s + 1) < 24 ? 1 : 0));
			}
			if (successor(s) != up) {
				c = successor(s);
				if (n == 0) {
					return c;
				}
				break;
			}
			chain[n++] = s;
		}
		// New contexts hold one state for the byte at up; flag 0x10 marks sym and 8 marks upSym at
		// 0x40 or above.
		int upSym = b(up), flags = (sym >= 0x40 ? 0x10 : 0) + (upSym >= 0x40 ? 8 : 0), upFreq;
		if (b(c) == 0) {
			upFreq = b(c + 3);
		} else {
			int cf = b(find(c, upSym) + 1) - 1, s0 = w(c + 2) - b(c) - cf;
			// cf 9 and s0 30 give 2; cf 20 and s0 30 give 1 + 77 / 30 = 3.
			upFreq = 1 + (2 * cf <= s0 ? (5 * cf > s0 ? 1 : 0) : (cf + 2 * s0 - 3) / s0);
		}
		// Builds from the innermost collected state outwards, each new context taking the previous
		// as suffix and up + 1 as successor; 0 when no unit can be had.
		do {
			int c1 = allocContext();
			if (c1 == 0) {
				return 0;
			}
			b(c1, 0);
			b(c1 + 1, flags);
			b(c1 + 2, upSym);
			b(c1 + 3, upFreq);
			d(c1 + 4, up + 1);
			d(c1 + 8, c);
			d(chain[--n] + 2, c = c1);
		} while (n != 0);
		return c;
	}

	/** Links found and the states below it without a successor to the text; s1 as above. */
	private int reduceOrder(int s1, int c) {
		int c1 = c, up = text, sym = b(found), s;
		// found and each suffix state lacking a successor get the text position, orderFall rising
		// with each.
		d(found + 2, up);
		orderFall++;
		for (;;) {
			if (s1 != 0) {
				c = suffix(c);
				s = s1;
				s1 = 0;
			} else {
				if (suffix(c) == 0) {
					return c;
				}
				c = suffix(c);
				if (b(c) != 0) {
					s = find(c, sym);
					if (b(s + 1) < MAX_FREQ - 9) {
						b(s + 1, b(s + 1) + 2);
						w(c + 2, w(c + 2) + 2);
					}
				} else {
					s = c + 2;
					b(s + 1, b(s + 1) + (b(s + 1) < 32 ? 1 : 0));
				}
			}
			if (successor(s) != 0) {
				break;
			}
			d(s + 2, up);
			orderFall++;
		}
		// A successor at or below up is still text, so contexts are built for it with found
		// briefly set to s.
		if (successor(s) <= up) {
			int keep = found;
			found = s;
			d(s + 2, createSuccessors(false, 0, c));
			found = keep;
		}
		// If one order was dropped from maxCtx, found shares s's successor and the text byte is
		// taken back.
		if (orderFall == 1 && c1 == maxCtx) {
			d(found + 2, successor(s));
			text--;
		}
		return successor(s);
	}

	/**
	 * A free block holds -1 at +0, the next block at +4 and its unit count at +8.
	 */
	private void insertNode(int p, int index) {
		d(p, -1);
		d(p + 4, free[index]);
		d(p + 8, I2U[index]);
		free[index] = p;
	}

	/**
	 * Pops the list head; the list must not be empty.
	 */
	private int removeNode(int index) {
		int p = free[index];
		free[index] = d(p + 4);
		return p;
	}

	/**
	 * Files the units beyond the new size; a remainder with no exact class splits into the largest
	 * class below and the rest: 8 units cut to 1 leave 6 at p + 12 and 1 at p + 84.
	 */
	private void splitBlock(int p, int oldIndex, int newIndex) {
		int nu = I2U[oldIndex] - I2U[newIndex], i = U2I[nu - 1];
		p += I2U[newIndex] * UNIT;
		if (I2U[i] != nu) {
			int k = I2U[--i];
			insertNode(p + k * UNIT, nu - k - 1);
		}
		insertNode(p, i);
	}

	/**
	 * Same class keeps the block; with no free block of the smaller class the tail is freed in
	 * place; otherwise states move to a free block and the old one is freed.
	 */
	private int shrinkUnits(int p, int oldNU, int newNU) {
		int i0 = U2I[oldNU - 1], i1 = U2I[newNU - 1];
		if (i0 == i1) {
			return p;
		}
		if (free[i1] == 0) {
			splitBlock(p, i0, i1);
			return p;
		}
		int q = removeNode(i1);
		System.arraycopy(m, p, m, q, newNU * UNIT);
		insertNode(p, i0);
		return q;
	}

	/**
	 * Contexts come from the top of the gap, then list 0, then allocUnitsRare.
	 */
	private int allocContext() {
		if (hiUnit != loUnit) {
			return hiUnit -= UNIT;
		}
		return free[0] != 0 ? removeNode(0) : allocUnitsRare(0);
	}

	private int allocUnits(int index) {
		if (free[index] != 0) {
			return removeNode(index);
		}
		int bytes = I2U[index] * UNIT;
		if (bytes <= hiUnit - loUnit) {
			loUnit += bytes;
			return loUnit - bytes;
		}
		return allocUnitsRare(index);
	}

	/**
	 * Glues once glueCount is 0, then splits the smallest larger free block; with none, takes
	 * units from the top of the text area while text stays below, else 0, counting down to the
	 * next gluing.
	 */
	private int allocUnitsRare(int index) {
		if (glueCount == 0) {
			glueFreeBlocks();
			if (free[index] != 0) {
				return removeNode(index);
			}
		}
		int i = index;
		do {
			if (++i == 38) {
				glueCount--;
				int bytes = I2U[index] * UNIT;
				return unitsStart - text > bytes ? (unitsStart -= bytes) : 0;
			}
		} while (free[i] == 0);
		int p = removeNode(i);
		splitBlock(p, i, index);
		return p;
	}

	/** Merges adjacent free blocks and files them again by size. */
	private void glueFreeBlocks() {
		glueCount = 1 << 13;
		if (loUnit != hiUnit) {
			// The 0 at loUnit stops a free block just below the gap from merging into it.
			d(loUnit, 0);
		}
		int head = 0, tail = 0;
		for (int i = 0; i < 38; i++) {
			for (int p = free[i], next; p != 0; p = next) {
				next = d(p + 4);
				int nu = d(p + 8);
				if (nu == 0) {
					continue;
				}
				// Absorbs each following block marked -1, zeroing its count so the refiling pass
				// skips it.
				for (int q; d(q = p + nu * UNIT) == -1; d(q + 8, 0)) {
					nu += d(q + 8);
				}
				d(p + 8, nu);
				if (tail == 0) {
					head = p;
				} else {
					d(tail + 4, p);
				}
				tail = p;
			}
			free[i] = 0;
		}
		if (tail != 0) {
			d(tail + 4, 0);
		}
		for (int p = head, next; p != 0; p = next) {
			next = d(p + 4);
			int nu = d(p + 8);
			if (nu == 0) {
				continue;
			}
			// Refiles in pieces of at most 128 units: 300 units make two of 128 and one of 44.
			for (; nu > 128; nu -= 128, p += 128 * UNIT) {
				insertNode(p, 37);
			}
			int i = U2I[nu - 1];
			if (I2U[i] != nu) {
				int k = I2U[--i];
				insertNode(p + k * UNIT, nu - k - 1);
			}
			insertNode(p, i);
		}
	}
}
