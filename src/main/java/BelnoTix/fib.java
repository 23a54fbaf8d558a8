package BelnoTix;

/**
 * The values of the current row.
 */
class fib {
	private final dde row;

	fib(dde row) {
		this.row = row;
	}

	String get(String name) {
		return row.get(name);
	}
}
