package BelnoTix;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One schema of an OData service's $metadata document.
 */
class ODataSchema {
	/** Its entity sets and singletons. */
	List<EntitySet> entitySets = new ArrayList<EntitySet>();
	/** Each entity type's properties, name to Edm type, in document order. */
	Map<String, Map<String, String>> types = new LinkedHashMap<String, Map<String, String>>();
}
