package BelnoTix;

import java.util.HashMap;

/**
 * A state store: named objects kept across pages.
 */
class StateStore {
	private final HashMap<String, Object> objects = new HashMap<String, Object>();

	Object get(String name) {
		return objects.get(name);
	}
}
