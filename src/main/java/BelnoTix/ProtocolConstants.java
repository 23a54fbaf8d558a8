package BelnoTix;

/** Shared protocol constants. */
class ProtocolConstants {
	/** The default payload: one carriage return, which ends the command. */
	static final byte[] DEFAULT_PAYLOAD = { 13 };
}
