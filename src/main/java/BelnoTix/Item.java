package BelnoTix;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A row or item of named string values, in the order they were set; names match ignoring case.
 */
public class Item {
	final LinkedHashMap<String, String> values = new LinkedHashMap<String, String>();

	public String get(String name) {
		for (Map.Entry<String, String> entry : values.entrySet()) {
			if (entry.getKey().equalsIgnoreCase(name)) {
				return entry.getValue();
			}
		}
		return null;
	}

	/**
	 * Sets a value, replacing one of the same name.
	 */
	public void set(String name, String value) {
		for (String key : values.keySet()) {
			if (key.equalsIgnoreCase(name)) {
				values.put(key, value);
				return;
			}
		}
		values.put(name, value);
	}

	/**
	 * Adds a further value of a name; an input's values of one name are kept apart by an index.
	 */
	public void add(String name, String value) {
		String key = name;
		for (int i = 1; values.containsKey(key); i++) {
			key = name + "#" + i;
		}
		values.put(key, value);
	}
}
