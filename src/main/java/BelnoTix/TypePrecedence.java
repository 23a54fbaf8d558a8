package BelnoTix;

import java.sql.Types;

/**
 * Type precedence of SQL expressions.
 */
class TypePrecedence {
	/**
	 * True when the right type takes precedence: numbers widen TINYINT < SMALLINT < INTEGER < BIGINT
	 * < DECIMAL/NUMERIC < FLOAT < DOUBLE, and a character type wins over them.
	 */
	static boolean rightTakesPrecedence(int left, int right) {
		return rank(right) > rank(left);
	}

	private static int rank(int type) {
		switch (type) {
		case Types.TINYINT:
			return 1;
		case Types.SMALLINT:
			return 2;
		case Types.INTEGER:
			return 3;
		case Types.BIGINT:
			return 4;
		case Types.DECIMAL:
		case Types.NUMERIC:
			return 5;
		case Types.FLOAT:
			return 6;
		case Types.DOUBLE:
			return 7;
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.LONGVARCHAR:
			return 8;
		default:
			return 0;
		}
	}
}
