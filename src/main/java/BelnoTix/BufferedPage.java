package BelnoTix;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of rows in the page buffer.
 */
class BufferedPage {
	final List<String[]> rows;
	private final int columns;

	BufferedPage(int columns, int cells) {
		this.columns = columns;
		rows = new ArrayList<String[]>(columns == 0 ? 0 : cells / columns);
	}

	/**
	 * Starts a row.
	 */
	void startRow() {
		rows.add(new String[columns]);
	}

	void set(int column, String value) {
		rows.get(rows.size() - 1)[column] = value;
	}
}
