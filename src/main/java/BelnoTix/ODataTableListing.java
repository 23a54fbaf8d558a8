/*
 * a(OperationContext) runs init and then loadODataMetadata. That does nothing unless
 * ListingSupport.canList accepts the context and no FeedURL is set. A Url ending in $metadata is
 * parsed at once, and emitTableRows writes every entity set of every schema. Otherwise a
 * ServiceDocumentReader runs with this object as its RowCallback, and a(Item) turns each accepted
 * row into a positional row through addRowValues. fillTypeMap sets the column positions both paths
 * share, and across callbacks the instance keeps firstRow, the detected contentType and the names
 * already emitted.
 */
package BelnoTix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Lists OData entity sets and singletons as tables, either from a $metadata document or from
 * service-document rows passed to a(Item).
 */
public class ODataTableListing extends ODataOperation implements Operation, RowCallback {
	/**
	 * Real names already emitted, so a service row that repeats a name adds no second table.
	 */
	protected List<String> tableNames = new ArrayList<String>();

	private boolean useSimpleNames = false;
	/**
	 * True until the first callback row, which sets up the positional layout once.
	 */
	private boolean firstRow = true;
	/**
	 * Stays empty until a row supplies a content type; the first one found is kept for every later
	 * row.
	 */
	protected String contentType = "";
	protected String baseUrl;
	protected HashMap typeMap = new HashMap();

	@Override
	public String a() {
		return "";
	}

	@Override
	public void a(OperationContext context) throws DriverException {
		init(context);
		loadODataMetadata(context);
	}

	public void loadODataMetadata(OperationContext context) throws DriverException {
		if (ListingSupport.canList(context) && StringHelpers.isEmpty(connection.get("FeedURL"))) {
			useSimpleNames = connection.getBoolean("UseSimpleNames", false);

			baseUrl = input.get("url");

			// Adds a slash so set names can be appended: a url of a/b becomes a/b/, and a set
			// named Orders then gets a/b/Orders.
			if (!StringHelpers.isEmpty(baseUrl) && !baseUrl.endsWith("/")) {
				baseUrl = baseUrl + "/";
			}

			// A Url ending in $metadata (case-insensitive) is parsed directly. Any other Url is
			// fetched, and its rows arrive in a(Item).
			if (!StringHelpers.isEmpty(connection.get("Url"))
					&& (connection.get("Url").toLowerCase().endsWith("$metadata")) ) {
				ODataMetadata metadata = ODataOperation.readMetadata(context, input);

				// Fills the version only when none is stored yet, so a version already on the
				// connection wins over metadata.version.
				if (StringHelpers.isEmpty(connection.get("_DetectedODataVersion"))) {
					connection.set("_DetectedODataVersion", "" + metadata.version);
				}

				emitTableRows(metadata, this.context, connection, baseUrl);
			} else {
				// Response headers are requested as output, and each returned row is later passed
				// to keepCsrfToken.
				input.set("addHeadersToOutput", "true");

				// Asks for a token by sending X-CSRF-Token: Fetch, but only when wantsCsrfToken is
				// set and no _sapcsrftoken is stored yet.
				if (wantsCsrfToken
						&& StringHelpers.isEmpty(connection.get("_sapcsrftoken"))) {
					input.add("header:name", "X-CSRF-Token");
					input.add("header:value", "Fetch");
				}

				context.run(new ServiceDocumentReader(), input, this);
			}
		}
	}

	public static void emitTableRows(ODataMetadata metadata, OperationContext context, ConnectionProperties props,
			String feedUrl) throws DriverException {
		// Builds its own column map, because this static path has no instance typeMap to use.
		HashMap typeMap = new HashMap();

		fillTypeMap(typeMap);

		context.layout().setPositional(true);
		context.layout().setColumns(typeMap);

		for (Iterator schemaIter = metadata.schemas.iterator(); schemaIter.hasNext();) {
			ODataSchema schema = (ODataSchema) schemaIter.next();

			for (Iterator iter = schema.entitySets.iterator(); iter.hasNext();) {
				EntitySet et = (EntitySet) iter.next();

				// Values go in fillTypeMap positions 0 to 7: schema, catalog, table name, real
				// name, href, kind, a null content type and TABLE; the OData version is set by
				// name instead.
				Vector values = new Vector();

				values.add(StringHelpers.ifEmpty(props.schema(), context.getText("schemaname")));
				values.add(props.catalog());
				values.add(et.name);
				values.add(et.name);
				values.add(feedUrl + et.name);
				values.add(et.singleton ? "Singleton" : "EntitySet");
				// ContentType
				values.add(null);
				values.add("TABLE");
				context.layout().setValues(values);
				context.set("other:odataversion", props.get("_DetectedODataVersion"));
				context.endRow();
			}
		}
	}

	/**
	 * Maps each lower-cased column name to its position in a row's value vector; emitTableRows and
	 * addRowValues add their values in this order.
	 */
	public static void fillTypeMap(HashMap typeMap) {
		typeMap.put("BaseSchemaName".toLowerCase(), 0);
		typeMap.put("BaseCatalogName".toLowerCase(), 1);
		typeMap.put("TableName".toLowerCase(), 2);
		typeMap.put("TableType".toLowerCase(), 7);
		typeMap.put("other:TableRealName".toLowerCase(), 3);
		typeMap.put("other:TableHref".toLowerCase(), 4);
		typeMap.put("other:TableKind".toLowerCase(), 5);
		typeMap.put("other:ContentType".toLowerCase(), 6);
		typeMap.put("Description".toLowerCase(), 8);
		typeMap.put("other:odataversion", 9);
	}

	protected void initTypeMap() {
		fillTypeMap(typeMap);
	}

	@Override
	public void a(Item row) throws DriverException {
		if (firstRow) {
			initTypeMap();

			context.layout().setPositional(true);
			context.layout().setColumns(typeMap);

			firstRow = false;
		}
		
		// A content type is taken only while none is stored and only when DataFormat is empty or
		// AUTO, so any other DataFormat leaves contentType empty.
		if (StringHelpers.isEmpty(contentType) && !StringHelpers.isEmpty(row.get("contenttype"))
				&& (StringHelpers.isEmpty(connection.get("DataFormat"))
						|| StringHelpers.equalsIgnoreCase(connection.get("DataFormat"), "AUTO"))) {
			contentType = row.get("contenttype");
		}
		
		String ekind = row.get("kind");
		String setName = row.get("name");
		String realName = row.get("title");

		if (StringHelpers.isEmpty(realName)) {
			realName = setName;
		}

		// A row is skipped when its real name was emitted already or its kind is neither EntitySet
		// nor Singleton; the service URL and CSRF steps below still run for skipped rows.
		if (!tableNames.contains(realName)
				&& !StringHelpers.isEmpty(ekind)
				&& (ekind.equals("EntitySet") || ekind.equals("Singleton"))) {
			Vector values = new Vector();

			// The layout receives the vector while it is still empty; addRowValues fills that same
			// vector before endRow closes the row.
			context.layout().setValues(values);

			if (values.capacity() < 10) {
				values.ensureCapacity(10);
			}
			
			addRowValues(values, row, realName, setName);

			tableNames.add(realName);
			context.endRow();
		}

		if (!StringHelpers.isEmpty(row.get("_odataserviceurl"))) {
			connection.set("_odataserviceurl", row.get("_odataserviceurl"));
		}

		keepCsrfToken(wantsCsrfToken, connection, row);
	}

	/**
	 * Adds the ten values in fillTypeMap order. A row without href gets baseUrl plus
	 * StringHelpers.encodePathSegment(setName).
	 */
	protected void addRowValues(Vector values, Item row, String realName, String setName)
			throws DriverException {
		values.add(StringHelpers.ifEmpty(connection.schema(), row.get("schemaname")));
		values.add(connection.catalog());
		// With UseSimpleNames the real name goes through StringHelpers.simpleName before
		// listedName; the next position always gets the raw set name.
		if (useSimpleNames) {
			values.add(listedName(StringHelpers.simpleName(realName)));
		} else {
			values.add(listedName(realName));
		}
		values.add(setName);

		String href = row.get("href");
		if (StringHelpers.isEmpty(href)) {
			href = baseUrl + StringHelpers.encodePathSegment(setName);
		}

		values.add(href);
		values.add(row.get("kind"));
		values.add(contentType);
		values.add("TABLE");
		values.add(row.get("Description"));
		values.add(connection.get("_DetectedODataVersion"));
	}
}
