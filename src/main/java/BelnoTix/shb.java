package BelnoTix;

/**
 * An SQL expression: its value in a row, its SQL type, and whether it is constant.
 */
interface shb {
	Object evaluate(ihb context, fib vars) throws Exception;

	pjb getType(ihb context) throws Exception;

	boolean isConstant() throws Exception;
}
