package BelnoTix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Lists OData entity sets and singletons as tables, either from a $metadata document or from
 * service-document rows passed to a(dde).
 */
public class ODataTableListing extends epe implements ide, wce {
	protected List<String> tableNames = new ArrayList<String>();

	private boolean useSimpleNames = false;
	private boolean firstRow = true;
	protected String contentType = "";
	protected String baseUrl;
	protected HashMap typeMap = new HashMap();

	@Override
	public String a() {
		return "";
	}

	@Override
	public void a(yce vtl) throws zce {
		c(vtl);
		loadODataMetadata(vtl);
	}

	public void loadODataMetadata(yce vtl) throws zce {
		if (pob.a(vtl) && mse.H(l.a("FeedURL"))) {
			useSimpleNames = l.a("UseSimpleNames", false);

			baseUrl = c.a("url");

			// The trailing slash lets set names be appended directly; for example, "api" becomes
			// "api/".
			if (!mse.H(baseUrl) && !baseUrl.endsWith("/")) {
				baseUrl = baseUrl + "/";
			}

			// A Url ending in $metadata (case-insensitive) is parsed directly. Any other Url is
			// fetched, and its rows arrive in a(dde).
			if (!mse.H(l.a("Url"))
					&& (l.a("Url").toLowerCase().endsWith("$metadata")) ) {
				sue metadata = epe.a(vtl, c);

				// Only the first detected OData version is stored.
				if (mse.H(l.a("_DetectedODataVersion"))) {
					l.a("_DetectedODataVersion", "" + metadata.c);
				}

				emitTableRows(metadata, b, l, baseUrl);
			} else {
				c.a("addHeadersToOutput", "true");

				if (v
						&& mse.H(l.a("_sapcsrftoken"))) {
					c.b("header:name", "X-CSRF-Token");
					c.b("header:value", "Fetch");
				}

				vtl.a(new bqe(), c, this);
			}
		}
	}

	/**
	 * Values are positional and must follow fillTypeMap indices 0 to 7. Index 6 (ContentType) is
	 * left null, and odataversion is set by name afterwards.
	 */
	public static void emitTableRows(sue metadata, yce vtl, qqb props, String feedUrl) throws zce {
		HashMap typeMap = new HashMap();

		fillTypeMap(typeMap);

		vtl.e().a(true);
		vtl.e().a(typeMap);

		for (Iterator schemaIter = metadata.b.iterator(); schemaIter.hasNext();) {
			dve schema = (dve) schemaIter.next();

			for (Iterator iter = schema.f.iterator(); iter.hasNext();) {
				lue et = (lue) iter.next();

				Vector values = new Vector();

				values.add(mse.h(props.b(), vtl.c("schemaname")));
				values.add(props.a());
				values.add(et.c);
				values.add(et.c);
				values.add(feedUrl + et.c);
				values.add(et.d ? "Singleton" : "EntitySet");
				// ContentType
				values.add(null);
				values.add("TABLE");
				vtl.e().a(values);
				vtl.b("other:odataversion", props.a("_DetectedODataVersion"));
				vtl.f();
			}
		}
	}

	/**
	 * The numbers are column positions. Keys are lowercased so that lookups can match them.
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
	public void a(dde row) throws zce {
		// The type map is installed once, on the first row.
		if (firstRow) {
			initTypeMap();

			b.e().a(true);
			b.e().a(typeMap);

			firstRow = false;
		}
		
		// The content type comes from the first row that has one, and only when DataFormat is
		// empty or AUTO.
		if (mse.H(contentType) && !mse.H(row.a("contenttype"))
				&& (mse.H(l.a("DataFormat")) || mse.j(l.a("DataFormat"), "AUTO"))) {
			contentType = row.a("contenttype");
		}
		
		String ekind = row.a("kind");
		String setName = row.a("name");
		String realName = row.a("title");

		if (mse.H(realName)) {
			realName = setName;
		}

		if (!tableNames.contains(realName)
				&& !mse.H(ekind)
				&& (ekind.equals("EntitySet") || ekind.equals("Singleton"))) {
			Vector values = new Vector();

			// The vector is registered before it is filled; ten slots match indices 0 to 9.
			b.e().a(values);

			if (values.capacity() < 10) {
				values.ensureCapacity(10);
			}
			
			addRowValues(values, row, realName, setName);

			tableNames.add(realName);
			b.f();
		}

		if (!mse.H(row.a("_odataserviceurl"))) {
			l.a("_odataserviceurl", row.a("_odataserviceurl"));
		}

		a(v, l, row);
	}

	/**
	 * Adds the ten values in fillTypeMap order. A row without href gets baseUrl plus
	 * mse.I(setName).
	 */
	protected void addRowValues(Vector values, dde row, String realName, String setName)
			throws zce {
		values.add(mse.h(l.b(), row.a("schemaname")));
		values.add(l.a());
		if (useSimpleNames) {
			values.add(e(mse.M(realName)));
		} else {
			values.add(e(realName));
		}
		values.add(setName);

		String href = row.a("href");
		if (mse.H(href)) {
			href = baseUrl + mse.I(setName);
		}

		values.add(href);
		values.add(row.a("kind"));
		values.add(contentType);
		values.add("TABLE");
		values.add(row.a("Description"));
		values.add(l.a("_DetectedODataVersion"));
	}
}
