package BelnoTix;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The engine that fetches a table's pages from the service, one GET a page.
 */
class PageFetcher {
	private static final HttpClient CLIENT = HttpClient.newHttpClient();

	/**
	 * Fetches the first page of the statement's table (with $top = PageSize), or the next link given
	 * as option rows@next. The last row carries rows@next when the service sends @odata.nextLink.
	 */
	FetchedPage fetch(OperationContext context, Object query, Hashtable options) throws DriverException {
		ConnectionProperties connection = (ConnectionProperties) context.get("CONNECTION");
		SelectStatement.Table table = ((SelectStatement) query).table();
		String url = (String) options.get("rows@next");
		if (StringHelpers.isEmpty(url)) {
			url = "Singleton".equals(table.kind) ? table.href : table.href + "?$top=" + connection.get("PageSize");
		}
		JsonObject page = JsonParser.parseString(get(connection, url, null).body()).getAsJsonObject();
		List<JsonElement> items = new ArrayList<JsonElement>();
		if (page.has("value") && page.get("value").isJsonArray()) {
			page.getAsJsonArray("value").forEach(items::add);
		} else {
			items.add(page);
		}
		FetchedPage result = new FetchedPage();
		for (JsonElement item : items) {
			Item row = new Item();
			for (String column : table.getColumns()) {
				String reflected = table.reflected.get(column);
				row.set(column, reflected != null ? reflected : field(item, table.fields.get(column)));
			}
			result.rows.add(row);
		}
		if (page.has("@odata.nextLink") && !result.rows.isEmpty()) {
			result.rows.get(result.rows.size() - 1).set("rows@next", page.get("@odata.nextLink").getAsString());
		}
		return result;
	}

	/**
	 * The text of a field, a dotted path naming a nested one; names match ignoring case. Objects
	 * and arrays give their JSON text.
	 */
	private static String field(JsonElement item, String path) {
		for (String name : path.split("\\.")) {
			JsonElement next = null;
			if (item != null && item.isJsonObject()) {
				for (Map.Entry<String, JsonElement> member : item.getAsJsonObject().entrySet()) {
					if (member.getKey().equalsIgnoreCase(name)) {
						next = member.getValue();
					}
				}
			}
			item = next;
		}
		if (item == null || item.isJsonNull()) {
			return null;
		}
		return item.isJsonPrimitive() ? item.getAsString() : item.toString();
	}

	/**
	 * One GET. A 404 is KeyNotFoundException; another error status a DriverException with the service's message.
	 */
	static HttpResponse<String> get(ConnectionProperties connection, String url, List<String> headers) throws DriverException {
		HttpResponse<String> response;
		try {
			HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url));
			int timeout = connection.getInt("Timeout", 0);
			if (timeout > 0) {
				request.timeout(Duration.ofSeconds(timeout));
			}
			for (int i = 0; headers != null && i + 1 < headers.size(); i += 2) {
				request.header(headers.get(i), headers.get(i + 1));
			}
			response = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
		} catch (IOException | IllegalArgumentException e) {
			throw new DriverException("", "Unable to read " + url + ": " + e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new DriverException("", "Interrupted while reading " + url + ".");
		}
		if (response.statusCode() >= 400) {
			String message = response.body();
			try {
				message = JsonParser.parseString(message).getAsJsonObject().getAsJsonObject("error").get("message")
						.getAsString();
			} catch (RuntimeException notJson) {
			}
			if (response.statusCode() == 404) {
				throw new KeyNotFoundException(message);
			}
			throw new DriverException("HTTP " + response.statusCode(), message);
		}
		return response;
	}
}
