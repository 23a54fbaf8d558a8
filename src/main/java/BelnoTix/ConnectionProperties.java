/*
 * Holds connection settings as strings in a case-insensitive map, so PageSize and pagesize are one
 * entry. getBoolean and getInt parse through StringHelpers with a fallback.
 */
package BelnoTix;

import java.util.Map;
import java.util.TreeMap;

/**
 * Connection properties; names match ignoring case.
 */
public class ConnectionProperties {
	private final Map<String, String> values = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

	public ConnectionProperties() {
		// PageSize starts at 100, which PageFetcher sends as the $top of a table's first page
		// unless the value is changed.
		values.put("PageSize", "100");
	}

	public String get(String name) {
		return values.get(name);
	}

	public boolean getBoolean(String name, boolean defaultValue) {
		return StringHelpers.parseBoolean(get(name), defaultValue);
	}

	public int getInt(String name, int defaultValue) {
		return StringHelpers.parseInt(get(name), defaultValue);
	}

	public void set(String name, String value) {
		values.put(name, value);
	}

	/**
	 * The catalog: MSTeams, the one that MSTeamsSchemas knows.
	 */
	public String catalog() {
		return "MSTeams";
	}

	public String schema() {
		return "MSTeams";
	}
}
