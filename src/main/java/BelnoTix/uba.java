package BelnoTix;

/** Shared protocol constants. */
class uba {
	/** The default payload: one carriage return, which ends the command. */
	static final byte[] DEFAULT_PAYLOAD = { 13 };
}
