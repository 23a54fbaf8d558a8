package cdata.jdbc.msteams;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import graph.GraphStandIn;

/**
 * The jobs as a JDBC host runs them, against the Graph stand-in.
 */
class MSTeamsDriverTest {
	private static final String TEAM = "7b1e2c9a-4f3d-4a8e-b6c1-2d5f8e9a0c31";
	private static HttpServer graph;
	private static String base;

	@BeforeAll
	static void startGraph() throws Exception {
		graph = GraphStandIn.start(0, Path.of("stubs/graph/graph-data.json"));
		base = "http://127.0.0.1:" + graph.getAddress().getPort() + "/";
	}

	@AfterAll
	static void stopGraph() {
		graph.stop(0);
	}

	private static List<List<Object>> query(String settings, String sql) throws SQLException {
		// An empty settings string leaves a trailing ";", which the driver's split drops. A later
		// AzureEnvironment pair in settings is expected to win over this first one, as the
		// environment test relies on.
		try (Connection connection = DriverManager.getConnection("jdbc:msteams:AzureEnvironment=" + base + ";" + settings)) {
			ResultSet rs = connection.createStatement().executeQuery(sql);
			List<List<Object>> rows = new ArrayList<List<Object>>();
			while (rs.next()) {
				List<Object> row = new ArrayList<Object>();
				// The column count is read through getMetaData again for each column and each row.
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					row.add(rs.getObject(i));
				}
				rows.add(row);
			}
			return rows;
		}
	}

	private static String href(String settings, String table) throws SQLException {
		// The table name is pasted into an SQL literal, so a name passed here must not contain a
		// quote.
		return (String) query(settings, "SELECT other:TableHref FROM sys_tables WHERE TableName = '" + table + "'").get(0).get(0);
	}

	@Test
	void connectsAndMakesStatements() throws SQLException {
		try (Connection connection = DriverManager.getConnection("jdbc:msteams:")) {
			Statement statement = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
					ResultSet.CONCUR_UPDATABLE, ResultSet.CLOSE_CURSORS_AT_COMMIT);
			assertInstanceOf(MSTeamsStatement.class, statement);
			assertEquals(ResultSet.TYPE_SCROLL_INSENSITIVE, statement.getResultSetType());
			assertEquals(ResultSet.CONCUR_UPDATABLE, statement.getResultSetConcurrency());
			assertEquals(ResultSet.CLOSE_CURSORS_AT_COMMIT, statement.getResultSetHoldability());
			assertInstanceOf(MSTeamsStatement.class, connection.createStatement());
		}
		// No registered driver accepts jdbc:other:, so DriverManager throws instead of returning a
		// connection.
		assertThrows(SQLException.class, () -> DriverManager.getConnection("jdbc:other:"));
	}

	@Test
	void listsTheTeamsTables() throws SQLException {
		List<List<Object>> tables = query("", "SELECT TableName, other:TableHref FROM sys_tables");
		assertEquals(14, tables.size());
		for (List<Object> table : tables) {
			assertTrue(((String) table.get(1)).startsWith(base), table.toString());
		}
		assertEquals(base + "v1.0/teams/{teamid}/channels", href("", "Channels"));
		// By default Groups reads the joined teams under me. IncludeAllGroups=true or
		// OAuthEndpointVersion=1.0 each switch it to the groups collection.
		assertEquals(base + "v1.0/me/joinedTeams", href("", "Groups"));
		assertEquals(base + "v1.0/groups", href("IncludeAllGroups=true", "Groups"));
		assertEquals(base + "v1.0/groups", href("OAuthEndpointVersion=1.0", "Groups"));
	}

	@Test
	void mapsTheAzureEnvironmentToTheGraphBaseUrl() throws SQLException {
		// An empty AzureEnvironment falls back to the global Graph host, and USGOVT maps to the US
		// government host.
		assertEquals("https://graph.microsoft.com/v1.0/appCatalogs/teamsApps", href("AzureEnvironment=", "Apps"));
		assertEquals("https://graph.microsoft.us/v1.0/appCatalogs/teamsApps", href("AzureEnvironment=USGOVT", "Apps"));
	}

	@Test
	void queriesATeamsTableOverSeveralPages() throws SQLException {
		// With PageSize=2 the five channels span three pages (2 + 2 + 1), so the next links must
		// be followed to the end.
		List<List<Object>> channels = query("PageSize=2", "SELECT Id, DisplayName, TeamId FROM Channels WHERE TeamId = '" + TEAM + "'");
		assertEquals(5, channels.size());
		assertEquals(List.of("19:ha-general@thread.tacv2", "General", TEAM), channels.get(0));
		assertEquals("Announcements", channels.get(4).get(1));
		assertEquals(3, query("", "SELECT Id, DisplayName FROM Apps").size());
		assertEquals(List.of(List.of("Harbor Ops")), query("", "SELECT DisplayName FROM Teams WHERE GroupId = '" + TEAM + "'"));
		assertEquals(1, query("", "SELECT Id FROM Channels WHERE TeamId = '" + TEAM + "' AND DisplayName = 'Fleet'").size());
	}

	@Test
	void reportsMissingKeysAndUnknownIds() throws SQLException {
		// Channels needs TeamId in the WHERE clause, and the error must name that key.
		SQLException missing = assertThrows(SQLException.class, () -> query("", "SELECT * FROM Channels"));
		assertTrue(missing.getMessage().contains("TeamId"), missing.getMessage());
		// An unknown team id gives no rows by default, but an SQLException once
		// ThrowsKeyNotFound=true.
		assertEquals(0, query("", "SELECT * FROM Channels WHERE TeamId = 'unknown'").size());
		assertThrows(SQLException.class, () -> query("ThrowsKeyNotFound=true", "SELECT * FROM Channels WHERE TeamId = 'unknown'"));
		assertThrows(SQLException.class, () -> query("", "SELECT Nothing FROM Apps"));
		SQLException pageSize = assertThrows(SQLException.class, () -> query("PageSize=abc", "SELECT * FROM Apps"));
		assertTrue(pageSize.getMessage().contains("PageSize"), pageSize.getMessage());
		assertThrows(SQLException.class, () -> query("", "SELECT * FROM Nothing"));
		SQLException misspelt = assertThrows(SQLException.class, () -> query("", "SELECT * FORM sys_tables"));
		// The misspelt keyword must appear in the error message.
		assertTrue(misspelt.getMessage().contains("FORM"), misspelt.getMessage());
	}

	@Test
	void computesArithmetic() throws SQLException {
		try (Connection connection = DriverManager.getConnection("jdbc:msteams:")) {
			ResultSet rs = connection.createStatement()
					.executeQuery("SELECT 100 + 100, 7 / 2, 7 % 2, 1.5 * 2, 'a' || 'b', 'Team ' + 1, (1 + 2) * 3 AS nine");
			assertTrue(rs.next());
			// 100 + 100 stays INTEGER at 200, and 7 / 2 is integer division giving 3. 1.5 * 2
			// stays DECIMAL with scale one, giving 3.0, and 'Team ' + 1 concatenates because
			// VARCHAR outranks INTEGER.
			assertEquals(List.of(200, 3, 1, new BigDecimal("3.0"), "ab", "Team 1", 9),
					List.of(rs.getObject(1), rs.getObject(2), rs.getObject(3), rs.getObject(4), rs.getObject(5),
							rs.getObject(6), rs.getObject(7)));
			ResultSetMetaData metadata = rs.getMetaData();
			assertEquals(Types.INTEGER, metadata.getColumnType(1));
			assertEquals(Types.DECIMAL, metadata.getColumnType(4));
			assertEquals(Types.VARCHAR, metadata.getColumnType(6));
			assertEquals("nine", metadata.getColumnLabel(7));
			assertFalse(rs.next());
			// Division by zero must raise SQLException rather than return null or infinity.
			assertThrows(SQLException.class, () -> connection.createStatement().executeQuery("SELECT 1 / 0"));
		}
		assertEquals(List.of(List.of("General!")),
				query("", "SELECT DisplayName || '!' FROM Channels WHERE TeamId = '" + TEAM + "' AND DisplayName = 'General'"));
	}
}
