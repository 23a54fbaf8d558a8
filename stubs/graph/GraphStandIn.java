// Stand-in for Microsoft Graph for the driver's runs and tests. It serves the Teams data held in
// graph-data.json over plain HTTP on 127.0.0.1: collections paged with $top/$skiptoken and an
// absolute @odata.nextLink, single entities, {version}/$metadata (CSDL), the service document
// {version}/, and Graph-style error bodies. Read-only; $select, $expand and $filter are ignored.
// Run: java -cp "target/lib/*" stubs/graph/GraphStandIn.java PORT [DATAFILE]
package graph;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class GraphStandIn implements HttpHandler {
	/** Page size when the request has no $top. */
	public static final int DEFAULT_PAGE_SIZE = 100;
	static final String NS = "microsoft.graph.";

	private final JsonObject types;
	private final JsonObject paths;

	private GraphStandIn(JsonObject root) {
		types = root.getAsJsonObject("types");
		paths = root.getAsJsonObject("paths");
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.err.println("usage: GraphStandIn PORT [DATAFILE]");
			System.exit(2);
		}
		Path data = Paths.get(args.length > 1 ? args[1] : "stubs/graph/graph-data.json");
		HttpServer server = start(Integer.parseInt(args[0]), data);
		System.out.println("Graph stand-in at http://127.0.0.1:" + server.getAddress().getPort() + "/ serving " + data);
	}

	/** Starts the stand-in on 127.0.0.1:port (0 = any free port) and returns the running server. */
	public static HttpServer start(int port, Path data) throws IOException {
		JsonObject root;
		try (Reader r = Files.newBufferedReader(data, StandardCharsets.UTF_8)) {
			root = JsonParser.parseReader(r).getAsJsonObject();
		} catch (RuntimeException e) {
			throw new IOException("cannot read Graph stand-in data " + data + ": " + e.getMessage(), e);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/", new GraphStandIn(root));
		server.start();
		return server;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		int status;
		try {
			status = serve(ex);
		} catch (RuntimeException e) {
			status = send(ex, 500, "application/json", error("InternalServerError", String.valueOf(e)));
		}
		System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + status);
		ex.close();
	}

	private int serve(HttpExchange ex) throws IOException {
		String p = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
		// Every method but GET gets 405 here, unlike Graph, which also takes POST, PATCH and
		// DELETE on many resources.
		if (!ex.getRequestMethod().equals("GET")) {
			return send(ex, 405, "application/json", error("MethodNotAllowed",
					ex.getRequestMethod() + " is not supported on '/" + p + "'; the Graph stand-in is read-only."));
		}
		String base = "http://127.0.0.1:" + ex.getLocalAddress().getPort() + "/";
		int slash = p.indexOf('/');
		String version = slash < 0 ? p : p.substring(0, slash);
		String rest = slash < 0 ? "" : p.substring(slash + 1);
		if (version.equals("v1.0") || version.equals("beta")) {
			if (rest.isEmpty()) {
				return send(ex, 200, "application/json", serviceDocument(version, base));
			}
			if (rest.equals("$metadata")) {
				return send(ex, 200, "application/xml", metadata(version));
			}
		}
		JsonObject entry = lookup(p);
		if (entry == null) {
			return send(ex, 404, "application/json",
					error("ResourceNotFound", "Resource not found for the segment '/" + p + "'."));
		}
		if (entry.has("item")) {
			return send(ex, 200, "application/json", entry.get("item").toString());
		}
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		int top, skip;
		try {
			top = q.containsKey("$top") ? Integer.parseInt(q.get("$top").trim()) : DEFAULT_PAGE_SIZE;
			// $skiptoken is read as a plain item offset, and a non-numeric one is refused with
			// 400. Graph's skip tokens, by contrast, are opaque strings that it issues itself.
			skip = q.containsKey("$skiptoken") ? Integer.parseInt(q.get("$skiptoken").trim()) : 0;
		} catch (NumberFormatException e) {
			return send(ex, 400, "application/json", error("BadRequest", "Invalid $top or $skiptoken: " + q));
		}
		if (top < 1 || skip < 0) {
			return send(ex, 400, "application/json", error("BadRequest", "$top must be positive: " + q));
		}
		JsonArray items = entry.getAsJsonArray("items");
		JsonArray page = new JsonArray();
		for (int i = skip; i < Math.min(items.size(), skip + top); i++) {
			page.add(items.get(i));
		}
		JsonObject out = new JsonObject();
		if (skip + top < items.size()) {
			out.addProperty("@odata.nextLink", base + p + "?$top=" + top + "&$skiptoken=" + (skip + top));
		}
		out.add("value", page);
		return send(ex, 200, "application/json", out.toString());
	}

	/** The data entry for a path: exact match first, then ignoring case (Graph paths are case-insensitive). */
	private JsonObject lookup(String p) {
		if (paths.has(p)) {
			return paths.getAsJsonObject(p);
		}
		for (Map.Entry<String, JsonElement> e : paths.entrySet()) {
			if (e.getKey().equalsIgnoreCase(p)) {
				return e.getValue().getAsJsonObject();
			}
		}
		return null;
	}

	/** Entity sets of a version: collections one segment below it, name -> entity type. */
	private Map<String, String> entitySets(String version) {
		Map<String, String> sets = new TreeMap<>();
		for (Map.Entry<String, JsonElement> e : paths.entrySet()) {
			String k = e.getKey();
			JsonObject v = e.getValue().getAsJsonObject();
			if (k.startsWith(version + "/") && k.indexOf('/', version.length() + 1) < 0 && v.has("items")) {
				sets.put(k.substring(version.length() + 1), v.get("type").getAsString());
			}
		}
		return sets;
	}

	private String serviceDocument(String version, String base) {
		JsonObject doc = new JsonObject();
		doc.addProperty("@odata.context", base + version + "/$metadata");
		JsonArray value = new JsonArray();
		for (String name : entitySets(version).keySet()) {
			JsonObject s = new JsonObject();
			s.addProperty("name", name);
			s.addProperty("kind", "EntitySet");
			s.addProperty("url", name);
			value.add(s);
		}
		doc.add("value", value);
		return doc.toString();
	}

	/**
	 * The CSDL is built only from the types and paths in the data file, unlike Graph's full
	 * schema.
	 */
	private String metadata(String version) {
		Set<String> entities = new TreeSet<>();
		Set<String> complex = new TreeSet<>();
		for (Map.Entry<String, JsonElement> e : paths.entrySet()) {
			if (e.getKey().startsWith(version + "/")) {
				entities.add(e.getValue().getAsJsonObject().get("type").getAsString());
			}
		}
		Deque<String> todo = new ArrayDeque<>(entities);
		while (!todo.isEmpty()) {
			for (Map.Entry<String, JsonElement> prop : properties(todo.pop()).entrySet()) {
				String t = prop.getValue().getAsString();
				if (types.has(t) && !entities.contains(t) && complex.add(t)) {
					todo.add(t);
				}
			}
		}
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n")
				.append("<edmx:Edmx Version=\"4.0\" xmlns:edmx=\"http://docs.oasis-open.org/odata/ns/edmx\">\n")
				.append("<edmx:DataServices>\n<Schema Namespace=\"microsoft.graph\" xmlns=\"http://docs.oasis-open.org/odata/ns/edm\">\n");
		for (String t : entities) {
			typeXml(x, "EntityType", t, entities);
		}
		for (String t : complex) {
			typeXml(x, "ComplexType", t, entities);
		}
		x.append("<EntityContainer Name=\"GraphService\">\n");
		for (Map.Entry<String, String> s : entitySets(version).entrySet()) {
			x.append("<EntitySet Name=\"").append(s.getKey()).append("\" EntityType=\"").append(NS)
					.append(s.getValue()).append("\"/>\n");
		}
		return x.append("</EntityContainer>\n</Schema>\n</edmx:DataServices>\n</edmx:Edmx>\n").toString();
	}

	private void typeXml(StringBuilder x, String kind, String name, Set<String> entities) {
		JsonObject props = properties(name);
		x.append('<').append(kind).append(" Name=\"").append(name).append("\">\n");
		if (kind.equals("EntityType") && props.has("id")) {
			x.append("\t<Key><PropertyRef Name=\"id\"/></Key>\n");
		}
		for (Map.Entry<String, JsonElement> p : props.entrySet()) {
			String t = p.getValue().getAsString();
			boolean nav = entities.contains(t);
			boolean edm = t.startsWith("Edm.") || t.startsWith("Collection(");
			x.append(nav ? "\t<NavigationProperty Name=\"" : "\t<Property Name=\"").append(p.getKey())
					.append("\" Type=\"").append(edm ? t : NS + t).append("\"/>\n");
		}
		x.append("</").append(kind).append(">\n");
	}

	private JsonObject properties(String type) {
		return types.has(type) ? types.getAsJsonObject(type) : new JsonObject();
	}

	/** Query options with decoded names and values (%24top is $top). */
	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw != null) {
			for (String kv : raw.split("&")) {
				int i = kv.indexOf('=');
				q.put(decode(i < 0 ? kv : kv.substring(0, i)).toLowerCase(), i < 0 ? "" : decode(kv.substring(i + 1)));
			}
		}
		return q;
	}

	private static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	private static String error(String code, String message) {
		JsonObject err = new JsonObject();
		err.addProperty("code", code);
		err.addProperty("message", message);
		JsonObject body = new JsonObject();
		body.add("error", err);
		return body.toString();
	}

	private static int send(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.getResponseHeaders().set("OData-Version", "4.0");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
		return status;
	}
}
