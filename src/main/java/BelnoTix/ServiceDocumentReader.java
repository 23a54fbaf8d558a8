/*
 * Fetches an OData service root and turns each entry of its JSON value array into a row passed to
 * the callback. Request headers come from input keys starting header:name, each paired with the
 * value under the same key with header:value in its place.
 */
package BelnoTix;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Reads an OData service document into rows: name, kind, title, href, contenttype,
 * _odataserviceurl, and the response headers as header:... when the input asks addHeadersToOutput.
 */
class ServiceDocumentReader {
	void read(OperationContext context, Item input, RowCallback callback) throws DriverException {
		String root = input.get("url");
		List<String> headers = new ArrayList<String>();
		for (Map.Entry<String, String> value : input.values.entrySet()) {
			if (value.getKey().startsWith("header:name")) {
				headers.add(value.getValue());
				headers.add(input.get(value.getKey().replace("header:name", "header:value")));
			}
		}
		HttpResponse<String> response = PageFetcher.get((ConnectionProperties) context.get("CONNECTION"), root, headers);
		for (JsonElement item : JsonParser.parseString(response.body()).getAsJsonObject().getAsJsonArray("value")) {
			JsonObject set = item.getAsJsonObject();
			Item row = new Item();
			row.set("name", text(set, "name"));
			// kind defaults to EntitySet when the entry has none.
			row.set("kind", set.has("kind") ? text(set, "kind") : "EntitySet");
			row.set("title", text(set, "title"));
			String url = text(set, "url");
			// A relative url is joined to root with one slash: root .../svc and People give
			// .../svc/People; urls starting with http stay.
			row.set("href", url == null || url.startsWith("http") ? url : (root.endsWith("/") ? root : root + "/") + url);
			row.set("contenttype", "JSON");
			row.set("_odataserviceurl", root);
			if (StringHelpers.parseBoolean(input.get("addHeadersToOutput"), false)) {
				for (Map.Entry<String, List<String>> header : response.headers().map().entrySet()) {
					row.set("header:" + header.getKey(), String.join(",", header.getValue()));
				}
			}
			callback.a(row);
		}
	}

	/**
	 * null when the field is absent or JSON null.
	 */
	private static String text(JsonObject object, String name) {
		return object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : null;
	}
}
