package BelnoTix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * The context an operation runs in: its objects and values, and the rows it writes.
 */
public class OperationContext {
	private final Map<String, Object> objects = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
	private final RowLayout layout = new RowLayout();
	private Item row = new Item();
	/** The rows ended by endRow(), in order. */
	public final List<Item> rows = new ArrayList<Item>();

	public OperationContext(ConnectionProperties connection) {
		objects.put("CONNECTION", connection);
	}

	public Object get(String name) {
		return objects.get(name);
	}

	/**
	 * A context value such as schemaname: one of the context's objects that is text.
	 */
	public String getText(String name) {
		Object value = objects.get(name);
		return value instanceof String ? (String) value : null;
	}

	/**
	 * Sets a value of the row being written.
	 */
	public void set(String name, String value) {
		row.set(name, value);
	}

	public RowLayout layout() {
		return layout;
	}

	/**
	 * Ends the row: the positional values first, in their columns' order, then the named ones.
	 */
	public void endRow() {
		Item ended = new Item();
		if (layout.positional && layout.columns != null) {
			String[] names = new String[layout.columns.size()];
			for (Map.Entry<?, ?> column : layout.columns.entrySet()) {
				int index = ((Number) column.getValue()).intValue();
				if (index < names.length) {
					names[index] = (String) column.getKey();
				}
			}
			for (int i = 0; i < names.length; i++) {
				if (names[i] != null) {
					Object value = layout.values != null && i < layout.values.size() ? layout.values.get(i) : null;
					ended.set(names[i], value == null ? null : value.toString());
				}
			}
		}
		for (Map.Entry<String, String> named : row.values.entrySet()) {
			ended.set(named.getKey(), named.getValue());
		}
		rows.add(ended);
		row = new Item();
		layout.values = null;
	}

	/**
	 * Runs the operation on the input and calls back once per row.
	 */
	public void run(ServiceDocumentReader operation, Item input, RowCallback callback) throws DriverException {
		operation.read(this, input, callback);
	}

	/**
	 * The positional form of the row being written.
	 */
	public static class RowLayout {
		private boolean positional;
		private HashMap<?, ?> columns;
		private Vector<?> values;

		public void setPositional(boolean positional) {
			this.positional = positional;
		}

		public void setColumns(HashMap<?, ?> columns) {
			this.columns = columns;
		}

		public void setValues(Vector<?> values) {
			this.values = values;
		}
	}
}
