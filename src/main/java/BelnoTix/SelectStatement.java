package BelnoTix;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A parsed SELECT: its items (null for *) with their labels, its table and WHERE conditions.
 */
class SelectStatement {
	final List<Expression> items = new ArrayList<Expression>();
	final List<String> labels = new ArrayList<String>();
	/** The column names that the items and conditions use. */
	final List<String> names = new ArrayList<String>();
	/** The WHERE conditions: column name and value, each column = value. */
	final List<String[]> where = new ArrayList<String[]>();
	String from;
	private final Table table = new Table();

	SelectStatement query() {
		return this;
	}

	StatementKind kind() {
		return StatementKind.SELECT;
	}

	Table table() {
		return table;
	}

	/**
	 * The value that the WHERE conditions give a column, or null.
	 */
	String whereValue(String column) {
		for (String[] condition : where) {
			if (condition[0].equalsIgnoreCase(column)) {
				return condition[1];
			}
		}
		return null;
	}

	/**
	 * The table read: its href, kind and columns, the JSON field of each column, and the values of
	 * the columns that the href reflects.
	 */
	static class Table {
		String href;
		String kind;
		final ColumnList columns = new ColumnList();
		final Map<String, String> fields = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		final Map<String, String> reflected = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

		ColumnList getColumns() {
			return columns;
		}
	}
}
