package BelnoTix;

/**
 * An operation that runs in a context and writes its rows there.
 */
interface ide {
	void a(yce context) throws zce;

	String a();
}
