/*
 * Fills a SessionHeader with fixed values, writes it with FixedWidthWriter, reads the bytes into a
 * fresh header and compares all getters in pairs. Each write must give exactly 61 bytes, the last
 * one being 13. A 25-character remote code must still fit, and a 26-character one must throw
 * IllegalArgumentException.
 */
package BelnoTix;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Round trips SessionHeader through writeTo and readFrom. */
class SessionHeaderTest {
	@Test
	void roundTripsTypeBelowFive() {
		SessionHeader header = header("REMOTE01", 2, 1);
		SessionHeader read = roundTrip(header);
		assertSameFields(header, read);
		// setSecure is not called here, so the header must read back as not secure.
		assertFalse(read.isSecure());
	}

	@Test
	void roundTripsSecureTypeFive() {
		SessionHeader header = header("R".repeat(25), 1, 3);
		header.setSecure(true);
		SessionHeader read = roundTrip(header);
		assertSameFields(header, read);
		assertTrue(read.isSecure());
		// No setter for the high type is called, so this value must follow from the other fields
		// and survive the round trip.
		assertTrue(read.isHighType());
	}

	@Test
	void rejectsLongRemoteCode() {
		SessionHeader header = header("R".repeat(26), 0, 0);
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
				() -> header.writeTo(new FixedWidthWriter()));
		// The message must name the field, so a caller can tell which value was too long.
		assertTrue(e.getMessage().contains("Remote SSID code"), e.getMessage());
	}

	private static SessionHeader header(String remoteCode, int capability, int messageType) {
		SessionHeader header = new SessionHeader();
		header.setRemoteCode(remoteCode);
		header.setRemotePassword("secret");
		header.setSessionFlag("N");
		header.setCapability(capability);
		header.setBufferSize(4096);
		header.setCredit(7);
		header.setMessageType(messageType);
		return header;
	}

	private static SessionHeader roundTrip(SessionHeader header) {
		FixedWidthWriter out = new FixedWidthWriter();
		header.writeTo(out);
		byte[] bytes = out.toByteArray();
		assertEquals(61, bytes.length);
		// Index 60 is the last of the 61 bytes, and it must hold 13, the carriage-return code.
		assertEquals(13, bytes[60]);
		SessionHeader read = new SessionHeader();
		// Offset 0 makes readFrom start at the first written byte.
		read.readFrom(bytes, 0);
		return read;
	}

	private static void assertSameFields(SessionHeader expected, SessionHeader actual) {
		// assertAll runs every comparison and reports all the mismatches together, instead of
		// stopping at the first one.
		assertAll(() -> assertEquals(expected.getRemoteCode(), actual.getRemoteCode()),
				() -> assertEquals(expected.getRemotePassword(), actual.getRemotePassword()),
				() -> assertEquals(expected.getSessionFlag(), actual.getSessionFlag()),
				() -> assertEquals(expected.getCapabilityIndex(), actual.getCapabilityIndex()),
				() -> assertEquals(expected.getBufferSize(), actual.getBufferSize()),
				() -> assertEquals(expected.getCredit(), actual.getCredit()),
				() -> assertEquals(expected.getMessageTypeIndex(), actual.getMessageTypeIndex()),
				() -> assertEquals(expected.isSecure(), actual.isSecure()),
				() -> assertEquals(expected.isHighType(), actual.isHighType()),
				() -> assertEquals(expected.isSendCapable(), actual.isSendCapable()));
	}
}
