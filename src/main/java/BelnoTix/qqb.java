package BelnoTix;

import java.util.Map;
import java.util.TreeMap;

/**
 * Connection properties; names match ignoring case.
 */
public class qqb {
	private final Map<String, String> values = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

	public qqb() {
		values.put("PageSize", "100");
	}

	public String a(String name) {
		return values.get(name);
	}

	public boolean a(String name, boolean defaultValue) {
		return mse.c(a(name), defaultValue);
	}

	public int a(String name, int defaultValue) {
		return mse.a(a(name), defaultValue);
	}

	public void a(String name, String value) {
		values.put(name, value);
	}

	/**
	 * The catalog: MSTeams, the one that MSTeamsSchemas knows.
	 */
	public String a() {
		return "MSTeams";
	}

	public String b() {
		return "MSTeams";
	}
}
