package BelnoTix;

/**
 * An SQL type.
 */
class pjb {
	/** The java.sql.Types code. */
	final int code;

	pjb(int b) {
		this.code = b;
	}
}
