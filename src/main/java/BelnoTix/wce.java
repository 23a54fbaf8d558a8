package BelnoTix;

/**
 * Called back once for each row that an operation gives.
 */
interface wce {
	void a(dde row) throws zce;
}
