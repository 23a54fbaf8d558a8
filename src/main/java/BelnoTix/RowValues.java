package BelnoTix;

/**
 * The values of the current row.
 */
class RowValues {
	private final Item row;

	RowValues(Item row) {
		this.row = row;
	}

	String get(String name) {
		return row.get(name);
	}
}
