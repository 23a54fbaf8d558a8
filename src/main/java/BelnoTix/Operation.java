package BelnoTix;

/**
 * An operation that runs in a context and writes its rows there.
 */
interface Operation {
	void a(OperationContext context) throws DriverException;

	String a();
}
