package BelnoTix;

/**
 * An SQL type.
 */
class pjb {
	/** The java.sql.Types code. */
	final int b;

	pjb(int b) {
		this.b = b;
	}
}
