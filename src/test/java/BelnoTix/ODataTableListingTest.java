package BelnoTix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import graph.GraphStandIn;

class ODataTableListingTest {
	private static HttpServer graph;
	private static String root;

	@BeforeAll
	static void startGraph() throws Exception {
		// Port 0 lets the server take any free port, and root reads that port back.
		graph = GraphStandIn.start(0, Path.of("stubs/graph/graph-data.json"));
		root = "http://127.0.0.1:" + graph.getAddress().getPort() + "/v1.0/";
	}

	@AfterAll
	static void stopGraph() {
		graph.stop(0);
	}

	private static List<Item> list(ConnectionProperties connection) throws DriverException {
		OperationContext context = new OperationContext(connection);
		new ODataTableListing().a(context);
		return context.rows;
	}

	private static List<String> column(List<Item> rows, String name) {
		List<String> values = new ArrayList<String>();
		for (Item row : rows) {
			values.add(row.get(name));
		}
		return values;
	}

	@Test
	void listsTheSetsOfTheMetadataDocument() throws DriverException {
		ConnectionProperties connection = new ConnectionProperties();
		connection.set("Url", root + "$METADATA");
		List<Item> rows = list(connection);
		assertEquals(List.of("groups", "teams"), column(rows, "TableName"));
		assertEquals(List.of(root + "groups", root + "teams"), column(rows, "other:TableHref"));
		assertEquals(List.of("EntitySet", "EntitySet"), column(rows, "other:TableKind"));
		assertEquals("4.0", rows.get(0).get("other:odataversion"));
		// Keys are expected in lower case and in exactly this order, even though get is called
		// above with mixed-case names such as TableName.
		assertEquals(List.of("baseschemaname", "basecatalogname", "tablename", "other:tablerealname", "other:tablehref",
				"other:tablekind", "other:contenttype", "tabletype", "description", "other:odataversion"),
				new ArrayList<String>(rows.get(0).values.keySet()));
	}

	@Test
	void listsTheSetsOfTheServiceDocument() throws DriverException {
		ConnectionProperties connection = new ConnectionProperties();
		connection.set("Url", root);
		List<Item> rows = list(connection);
		assertEquals(List.of("groups", "teams"), column(rows, "TableName"));
		assertEquals(List.of(root + "groups", root + "teams"), column(rows, "other:TableHref"));
		// Rows read from the service document carry the content type JSON.
		assertEquals("JSON", rows.get(0).get("other:ContentType"));
		// A listing from the service document is expected to store that document's URL in the
		// connection under _odataserviceurl.
		assertEquals(root, connection.get("_odataserviceurl"));
	}
}
