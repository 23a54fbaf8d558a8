package BelnoTix;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An OData service's $metadata document: its schemas and OData version.
 */
class ODataMetadata {
	List<ODataSchema> schemas = new ArrayList<ODataSchema>();
	String version;

	/**
	 * The properties of the named entity type, or null when no schema declares it.
	 */
	Map<String, String> type(String name) {
		for (ODataSchema schema : schemas) {
			if (schema.types.containsKey(name)) {
				return schema.types.get(name);
			}
		}
		return null;
	}
}
