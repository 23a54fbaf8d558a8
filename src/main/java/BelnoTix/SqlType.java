package BelnoTix;

/**
 * An SQL type.
 */
class SqlType {
	/** The java.sql.Types code. */
	final int code;

	SqlType(int b) {
		this.code = b;
	}
}
