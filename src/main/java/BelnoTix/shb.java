package BelnoTix;

/**
 * An SQL expression: its value in a row, its SQL type, and whether it is constant.
 */
interface shb {
	Object a(ihb context, fib vars) throws Exception;

	pjb a(ihb context) throws Exception;

	boolean a() throws Exception;
}
