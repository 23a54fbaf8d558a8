/*
 * Feeds PPMd-packed resources from /ppmd/ to PpmdDecoder and checks the output length, its SHA-256
 * and the decoder's state. It also checks that a short input is refused with an error code and
 * that input cut in half still decodes a correct prefix.
 */
package BelnoTix;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Decodes raw ZIP entries that 7-Zip packed with PPMd (method 98), and input that is bad or cut
 * short.
 */
class PpmdDecoderTest {
	@ParameterizedTest
	@CsvSource({ "text.ppmd, 2968, e76fd3abcaf59bd498ec7855797a733e263105838377e3db7e6e952ee559ad6d",
			"binary.ppmd, 2992, 6bbb90799e63805673da655e038f715b0fdaff686d90d3e00d4b0a1a03ed0406" })
	void decodesEntriesFrom7Zip(String name, int size, String sha256) throws Exception {
		byte[] packed = resource(name);
		// The constructor gets the same length as the array passed to decompress.
		PpmdDecoder decoder = new PpmdDecoder(packed.length);
		byte[] out = decoder.decompress(packed);
		// The test expects state 7 after a full decode and any other state after truncated input.
		assertEquals(7, decoder.state);
		assertEquals(size, out.length);
		assertEquals(sha256, HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(out)));
	}

	@Test
	void rejectsOrderOneAndStopsEarlyOnTruncatedInput() throws IOException {
		DecompressionException e = assertThrows(DecompressionException.class,
				() -> new PpmdDecoder(6).decompress(new byte[] { 0x70, 0, 0, 0, 0, 0 }));
		assertEquals(101, e.getCode());

		byte[] packed = resource("text.ppmd");
		byte[] full = new PpmdDecoder(packed.length).decompress(packed);
		PpmdDecoder decoder = new PpmdDecoder(packed.length / 2);
		byte[] out = decoder.decompress(Arrays.copyOf(packed, packed.length / 2));
		assertNotEquals(7, decoder.state);
		assertTrue(out.length > 0 && out.length < full.length, "decoded " + out.length);
		// Cut input must give a prefix of the full output: every byte decoded so far equals the
		// byte at the same place in the full decode.
		assertArrayEquals(Arrays.copyOf(full, out.length), out);
	}

	private static byte[] resource(String name) throws IOException {
		try (InputStream in = PpmdDecoderTest.class.getResourceAsStream("/ppmd/" + name)) {
			// getResourceAsStream returns null for a missing resource, so a wrong name fails here
			// with NullPointerException.
			return in.readAllBytes();
		}
	}
}
