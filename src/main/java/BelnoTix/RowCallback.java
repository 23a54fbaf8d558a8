package BelnoTix;

/**
 * Called back once for each row that an operation gives.
 */
interface RowCallback {
	void a(Item row) throws DriverException;
}
