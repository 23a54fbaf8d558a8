/*
 * Runs read-only SELECT queries and returns their rows as a cached, scrollable row set.
 * executeQuery parses the SQL and takes rows from one of three sources: a single empty row when
 * there is no FROM, the table listing for sys_tables, or readTable for any other name. It then
 * checks the named columns, expands * into every column, keeps only rows that pass matches, and
 * copies each kept row's evaluated expressions into a CachedRowSet. readTable resolves the table
 * through the same listing, builds its columns and href, then drains the pages that a
 * PageQueryReader worker pushes into a PageBuffer. Update, batch, cancel and cursor-name calls
 * throw, and setters other than setMaxRows do nothing.
 */
package BelnoTix;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetMetaDataImpl;
import javax.sql.rowset.RowSetProvider;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The statement: runs SELECTs over sys_tables, over the Teams tables, or without a table.
 */
public class BaseStatement implements Statement {
	private final BaseConnection connection;
	/**
	 * The three result-set settings are only stored and reported back; the rows are returned as a
	 * CachedRowSet whatever they ask.
	 */
	private final int resultSetType;
	private final int resultSetConcurrency;
	private final int resultSetHoldability;
	/**
	 * The last query's result for getResultSet; getMoreResults and close set it to null.
	 */
	private ResultSet resultSet;
	/**
	 * Zero until setMaxRows is called; only readTable passes it on, to the page reader, so
	 * sys_tables and FROM-less queries are not capped by it here.
	 */
	private int maxRows;
	/**
	 * Set by close and read only by isClosed.
	 */
	private boolean closed;

	public BaseStatement(BaseConnection connection, int kind, int resultSetType, int resultSetConcurrency,
			int resultSetHoldability) throws SQLException {
		this.connection = connection;
		this.resultSetType = resultSetType;
		this.resultSetConcurrency = resultSetConcurrency;
		this.resultSetHoldability = resultSetHoldability;
	}

	@Override
	public ResultSet executeQuery(String sql) throws SQLException {
		SelectStatement statement = new SqlParser(sql).parse();
		ConnectionProperties properties = connection.properties;
		List<Item> rows;
		List<String> columns = new ArrayList<String>();
		// With no FROM there is one empty row, so a SELECT of literals yields exactly one row.
		// Because columns stays empty, any column reference fails the check below.
		if (statement.from == null) {
			rows = new ArrayList<Item>();
			rows.add(new Item());
		} else if (statement.from.equalsIgnoreCase("sys_tables")) {
			rows = listTables(properties);
			Set<String> written = new LinkedHashSet<String>();
			for (Item row : rows) {
				written.addAll(row.values.keySet());
			}
			columns.addAll(written);
		} else {
			// readTable fills statement.table()'s columns as it goes, so the columns must be read
			// only after it returns.
			rows = readTable(properties, statement);
			columns.addAll(statement.table().getColumns());
		}
		// Each column the statement names must exist, ignoring case; e.g. naming foo against
		// sys_tables without such a key throws "Unknown column foo in table sys_tables."
		for (String name : statement.names) {
			if (columns.stream().noneMatch(name::equalsIgnoreCase)) {
				throw new SQLException("Unknown column " + name
						+ (statement.from == null ? "." : " in table " + statement.from + "."));
			}
		}

		List<Expression> items = new ArrayList<Expression>();
		List<String> labels = new ArrayList<String>();
		// A null item stands for * and is expanded in place into every column, in order, so SELECT
		// 1, * keeps the literal first.
		for (int i = 0; i < statement.items.size(); i++) {
			if (statement.items.get(i) == null) {
				for (String column : columns) {
					items.add(new ColumnExpression(column));
					labels.add(column);
				}
			} else {
				items.add(statement.items.get(i));
				labels.add(statement.labels.get(i));
			}
		}
		EvaluationContext context = new EvaluationContext();
		try {
			RowSetMetaDataImpl metadata = new RowSetMetaDataImpl();
			metadata.setColumnCount(items.size());
			for (int i = 0; i < items.size(); i++) {
				metadata.setColumnName(i + 1, labels.get(i));
				metadata.setColumnLabel(i + 1, labels.get(i));
				// The type comes from the expression alone, before any row is read: columns give
				// VARCHAR and literals give their own type.
				metadata.setColumnType(i + 1, items.get(i).getType(context).code);
			}
			CachedRowSet result = RowSetProvider.newFactory().createCachedRowSet();
			result.setMetaData(metadata);
			for (Item row : rows) {
				if (!matches(row, statement)) {
					continue;
				}
				RowValues vars = new RowValues(row);
				// insertRow puts the row before the cursor, so the cursor goes after the last row.
				result.afterLast();
				result.moveToInsertRow();
				for (int i = 0; i < items.size(); i++) {
					result.updateObject(i + 1, items.get(i).evaluate(context, vars));
				}
				result.insertRow();
				result.moveToCurrentRow();
			}
			// Rewinds the cursor so that the caller's first next() lands on the first row.
			result.beforeFirst();
			resultSet = result;
			return result;
		} catch (SQLException e) {
			throw e;
		} catch (Exception e) {
			throw new SQLException(e.getMessage() == null ? e.toString() : e.getMessage(), e);
		}
	}

	/**
	 * Each WHERE condition is a [column, value] pair, and all must hold. The value is compared
	 * exactly against the row's text, which is looked up ignoring column-name case. A missing
	 * column gives null, which never equals, so the row is dropped; with no conditions, every row
	 * passes.
	 */
	private static boolean matches(Item row, SelectStatement statement) {
		for (String[] condition : statement.where) {
			if (!condition[1].equals(row.get(condition[0]))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Builds the listing on a fresh context and returns the rows that context holds after the
	 * metadata source's a call.
	 */
	private static List<Item> listTables(ConnectionProperties properties) throws DriverException {
		OperationContext context = new OperationContext(properties);
		new TeamsMetadataSource().a(context);
		return context.rows;
	}

	/**
	 * Reads the rows of a Teams table through PageQueryReader. The table's columns are the
	 * properties of its entity type in the service's $metadata, then the attrs of its definition;
	 * the WHERE values of the reflected ones fill the href's braced segments.
	 */
	private List<Item> readTable(ConnectionProperties properties, SelectStatement statement) throws SQLException {
		// When several listing rows match the name ignoring case, the last one wins.
		Item listing = null;
		for (Item row : listTables(properties)) {
			if (row.get("TableName").equalsIgnoreCase(statement.from)) {
				listing = row;
			}
		}
		if (listing == null) {
			throw new SQLException("Unknown table " + statement.from + ".");
		}
		SelectStatement.Table table = statement.table();
		table.kind = listing.get("other:TableKind");
		String href = listing.get("other:TableHref");
		// An empty AzureEnvironment falls back to GLOBAL, which baseUrl maps to its default
		// endpoint.
		String base = GraphEndpoints.baseUrl(StringHelpers.ifEmpty(properties.get("AzureEnvironment"), "GLOBAL"));
		OperationContext context = new OperationContext(properties);
		Item input = new Item();
		input.set("url", base + href.substring(base.length()).split("/")[0] + "/");
		// Null when no schema declares the entity; the columns then come only from the
		// definition's attrs.
		Map<String, String> entity = ODataOperation.readMetadata(context, input).type(listing.get("entity"));
		if (entity != null) {
			for (String property : entity.keySet()) {
				table.columns.add(property);
				table.fields.put(property, property);
			}
		}
		try {
			// A missing definition leaves attrs null, which skips the loop, and any parse failure
			// is reported with the table name.
			String definition = MSTeamsSchemas.getDefault().getDefinition(listing.get("TableName") + "INTERNAL.RSD");
			NodeList attrs = definition == null ? null
					: DocumentBuilderFactory.newInstance().newDocumentBuilder()
							.parse(new InputSource(new StringReader(definition))).getElementsByTagName("attr");
			for (int i = 0; attrs != null && i < attrs.getLength(); i++) {
				Element attr = (Element) attrs.item(i);
				String name = attr.getAttribute("name");
				// $metadata properties come first and keep their own name as field, so an attr of
				// the same name is skipped: its internal name and reflection are not applied.
				if (table.fields.containsKey(name)) {
					continue;
				}
				table.columns.add(name);
				table.fields.put(name, StringHelpers.ifEmpty(attr.getAttribute("other:internalcolumnname"), name));
				String value = statement.whereValue(name);
				// A reflected column takes its value from WHERE, not from the JSON, and fills the
				// href's lower-cased braced segment after path encoding.
				if ("true".equals(attr.getAttribute("other:reflectvalue")) && value != null) {
					table.reflected.put(name, value);
					href = href.replace("{" + name.toLowerCase() + "}", StringHelpers.encodePathSegment(value));
				}
			}
		} catch (Exception e) {
			throw new SQLException("Unable to read the definition of " + statement.from + ": " + e, e);
		}
		// Any braced segment still left has no WHERE value. The error names the matching column as
		// declared, e.g. {teamid} with column TeamId gives TeamId; with no match, it names the
		// braced text as is.
		Matcher missing = Pattern.compile("\\{([^}]*)\\}").matcher(href);
		if (missing.find()) {
			String column = missing.group(1);
			for (String name : table.columns) {
				column = name.equalsIgnoreCase(column) ? name : column;
			}
			throw new SQLException("The WHERE clause must give a value for " + column + ".");
		}
		// Stored on the statement's table, because PageFetcher.fetch builds its first URL from the
		// table's href and kind.
		table.href = href;

		PageQueryReader reader = new PageQueryReader(new PageFetcher(), properties, context, new Hashtable(), new ErrorLogger(),
				statement, this, maxRows);
		reader.startWorker();
		PageBuffer buffer = reader.getPageBuffer();
		List<Item> rows = new ArrayList<Item>();
		try {
			// take blocks until a page arrives and returns null once the worker has finished and
			// the buffer is empty. Each row's cells map positionally onto buffer.columns.
			for (BufferedPage page; (page = buffer.take()) != null;) {
				for (String[] values : page.rows) {
					Item row = new Item();
					for (int i = 0; i < values.length; i++) {
						row.set(buffer.columns[i], values[i]);
					}
					rows.add(row);
				}
			}
			// Reached only when the loop ends normally; a failure in take skips it.
			reader.close();
		} catch (Exception e) {
			throw new SQLException(e.getMessage(), e);
		}
		// A worker error is raised only after the buffered rows are drained. It is rethrown as is
		// when it is already an SQLException, otherwise it is wrapped.
		Exception error = reader.getError();
		if (error instanceof SQLException) {
			throw (SQLException) error;
		} else if (error != null) {
			throw new SQLException(error.toString(), error);
		}
		return rows;
	}

	@Override
	public boolean execute(String sql) throws SQLException {
		executeQuery(sql);
		return true;
	}

	@Override
	public ResultSet getResultSet() {
		return resultSet;
	}

	@Override
	public int getUpdateCount() {
		return -1;
	}

	@Override
	public boolean getMoreResults() {
		resultSet = null;
		return false;
	}

	@Override
	public boolean getMoreResults(int current) {
		return getMoreResults();
	}

	@Override
	public int getResultSetType() {
		return resultSetType;
	}

	@Override
	public int getResultSetConcurrency() {
		return resultSetConcurrency;
	}

	@Override
	public int getResultSetHoldability() {
		return resultSetHoldability;
	}

	@Override
	public Connection getConnection() {
		return connection;
	}

	@Override
	public void close() {
		closed = true;
		resultSet = null;
	}

	@Override
	public boolean isClosed() {
		return closed;
	}

	@Override
	public int getMaxRows() {
		return maxRows;
	}

	@Override
	public void setMaxRows(int max) {
		maxRows = max;
	}

	@Override
	public int getMaxFieldSize() {
		return 0;
	}

	@Override
	public void setMaxFieldSize(int max) {
	}

	@Override
	public void setEscapeProcessing(boolean enable) {
	}

	@Override
	public int getQueryTimeout() {
		return 0;
	}

	@Override
	public void setQueryTimeout(int seconds) {
	}

	@Override
	public void cancel() throws SQLException {
		throw BaseConnection.unsupported();
	}

	@Override
	public SQLWarning getWarnings() {
		return null;
	}

	@Override
	public void clearWarnings() {
	}

	@Override
	public void setCursorName(String name) throws SQLException {
		throw BaseConnection.unsupported();
	}

	@Override
	public void setFetchDirection(int direction) {
	}

	@Override
	public int getFetchDirection() {
		return ResultSet.FETCH_FORWARD;
	}

	@Override
	public void setFetchSize(int rows) {
	}

	@Override
	public int getFetchSize() {
		return 0;
	}

	@Override
	public int executeUpdate(String sql) throws SQLException {
		throw BaseConnection.unsupported();
	}

	@Override
	public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
		throw BaseConnection.unsupported();
	}

	@Override
	public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
		throw BaseConnection.unsupported();
	}

	@Override
	public int executeUpdate(String sql, String[] columnNames) throws SQLException {
		throw BaseConnection.unsupported();
	}

	@Override
	public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
		return execute(sql);
	}

	@Override
	public boolean execute(String sql, int[] columnIndexes) throws SQLException {
		return execute(sql);
	}

	@Override
	public boolean execute(String sql, String[] columnNames) throws SQLException {
		return execute(sql);
	}

	@Override
	public void addBatch(String sql) throws SQLException {
		throw BaseConnection.unsupported();
	}

	@Override
	public void clearBatch() throws SQLException {
		throw BaseConnection.unsupported();
	}

	@Override
	public int[] executeBatch() throws SQLException {
		throw BaseConnection.unsupported();
	}

	@Override
	public ResultSet getGeneratedKeys() throws SQLException {
		throw BaseConnection.unsupported();
	}

	@Override
	public void setPoolable(boolean poolable) {
	}

	@Override
	public boolean isPoolable() {
		return false;
	}

	@Override
	public void closeOnCompletion() {
	}

	@Override
	public boolean isCloseOnCompletion() {
		return false;
	}

	@Override
	public <T> T unwrap(Class<T> type) throws SQLException {
		if (type.isInstance(this)) {
			return type.cast(this);
		}
		throw BaseConnection.unsupported();
	}

	@Override
	public boolean isWrapperFor(Class<?> type) {
		return type.isInstance(this);
	}
}
