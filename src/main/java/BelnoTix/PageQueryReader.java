/*
 * Reads a paged query result in the background. The constructor sizes pageBuffer and its column
 * layout, and startWorker launches one daemon PageFetchThread that calls fetchPage in a loop. Each
 * fetchPage takes the head token from pageTokens, fetches that page through engine, copies its
 * rows into a new buffer page and queues the token found on the last row. The loop ends when the
 * queue is empty, and pageBuffer.finish() then marks the end for readers of getPageBuffer.
 * nextToken and lastToken record the queue head and the page last requested, and both feed the
 * duplicate checks.
 */
package BelnoTix;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * Fetches pages on a daemon worker thread into pageBuffer, driven by the page tokens queued in
 * pageTokens.
 */
class PageQueryReader extends QueryReader {

	private String nextToken;
	private String lastToken = null;
	private boolean hasMore;
	private PageBuffer pageBuffer;
	private ConnectionProperties connection;
	private int timeoutMillis;
	private SelectStatement statement;
	private String[] columnNames;
	private Thread worker = null;
	private Exception error;

	public PageQueryReader(PageFetcher engine, ConnectionProperties properties, OperationContext context,
			Hashtable httpOptions, ErrorLogger errorLogger, SelectStatement statement, Object owner, int maxRows)
			throws DriverException {
		super(engine, properties, context, httpOptions, errorLogger, statement, owner, maxRows);

		this.statement = statement;

		connection = properties;
		pageBuffer = new PageBuffer(connection.getInt(PropertyNames.PageBufferMaxPages, 15), connection);
		// Timeout is in seconds: "30" gives 30000 ms, while a missing, zero or negative value ends
		// up as -1.
		timeoutMillis = StringHelpers.parseInt(connection.get("Timeout"), -1) * 1000;
		timeoutMillis = timeoutMillis <= 0 ? -1 : timeoutMillis;
		// Set so the worker's loop fetches the first page even while the token queue is empty.
		hasMore = true;
		initPageSize();
	}

	@Override
	public boolean c() throws Exception {
		throw new DriverException("", ErrorMessages.message("Feature is not supported."));
	}

	public PageBuffer getPageBuffer() {
		return pageBuffer;
	}

	@Override
	public String lastPageToken() throws Exception {
		return lastToken;
	}

	@Override
	public void queuePageToken(String pageToken) {
		if (StringHelpers.isEmpty(pageToken)) {
			return;
		}

		// Only a token equal to nextToken is rejected, so the same token queued twice in a row is
		// kept once, but an older token can be queued again.
		if (!StringHelpers.isEmpty(nextToken) && nextToken.equals(pageToken)) {
			return;
		}

		pageTokens.add(pageToken);
		nextToken = pageToken;
	}

	@Override
	public void close() throws Exception {
		try {
			// The finally block makes super.close() run even if the interrupt throws.
			if (worker != null) {
				worker.interrupt();
			}
		} finally {
			super.close();
		}
	}

	public void startWorker() {
		// Repeated calls start no second thread, and as a daemon the worker does not keep the JVM
		// alive.
		if (worker == null) {
			worker = new PageFetchThread();
			worker.setDaemon(true);
			worker.start();
		}
	}

	public Exception getError() {
		return error;
	}

	@Override
	protected List<Item> k() throws Exception {
		throw new DriverException("", ErrorMessages.message("Feature is not supported."));
	}

	class PageFetchThread extends Thread {
		@Override
		public void run() {
			try {
				// fetchPage clears hasMore after the first page, so later rounds run only while
				// tokens remain in pageTokens.
				while (hasMore || hasQueuedTokens()) {
					fetchPage();
				}
			} catch (Exception e) {
				// KeyNotFoundException failures go to suppressedError unless ThrowsKeyNotFound is set; everything else
				// is exposed through getError(). pageBuffer.finish() runs on every exit.
				if (StringHelpers.hasCause(e, KeyNotFoundException.class)
						&& !connection.getBoolean("ThrowsKeyNotFound", false)) {
					suppressedError = e;
				} else {
					error = e;
				}
			} finally {
				pageBuffer.finish();
			}
		}
	}
	private boolean hasQueuedTokens() {
		if (pageTokens.size() > 0) {
			return true;
		}

		return false;
	}

	private void fetchPage() throws Exception {
		String pageToken = null;

		if (pageTokens.size() > 0) {
			pageToken = (String) pageTokens.removeFirst();
		}

		Hashtable map;

		if (!StringHelpers.isEmpty(pageToken)) {
			// The options are copied before rows@next is added, so the shared options table never
			// carries a page token into later calls.
			map = copyOptions(options);
			map.put("rows@next", pageToken);
			lastToken = pageToken;
		} else {
			map = options;
		}

		// lastPageTime == 0 marks the first page, which starts the timer and the row count.
		if (lastPageTime == 0) {
			lastPageTime = System.currentTimeMillis();
			rowCount = 0;
		}

		FetchedPage result = engine.fetch(context, query, map);
		checkPage(connection, result);

		List<Item> rows = result.getRows();
		rowCount += rows.size();

		if (rows.size() > 0) {
			fillPage(pageBuffer, rows);

			String pageNextToken = rows.get(rows.size() - 1).get("rows@next");

			// The last row's rows@next is queued unless it equals the token just fetched, which
			// keeps a page that names itself as next from being fetched again and again.
			if (!StringHelpers.isEmpty(pageNextToken) && (StringHelpers.isEmpty(lastToken) || !lastToken.equals(pageNextToken))) {
				pageTokens.add(pageNextToken);
			}
		}

		// Each fetch appends every token of the state store's tokenlist, when one is present, to
		// the queue.
		if (context.get("statestore") != null) {
			StateStore stateStore = (StateStore) context.get("statestore");
			TokenList tokenList = (TokenList) stateStore.get("tokenlist");

			if (tokenList != null) {
				String[] tokens = tokenList.getTokens();

				for (int j = 0; j < tokens.length; j++) {
					pageTokens.add(tokens[j]);
				}
			}
		}

		// nextToken mirrors the queue head after this page, or is null when nothing is left.
		if (pageTokens.size() > 0) {
			nextToken = (String) pageTokens.get(0);
		} else {
			nextToken = null;
		}

		recordProgress(nextToken, rows.size());

		lastPageTime = System.currentTimeMillis();
		hasMore = false;
	}

	private void initPageSize() throws DriverException {
		String size = connection.get("PageSize");

		try {
			// Without a PageSize no room is set aside; a PageSize that is not numeric, or column
			// names that can't be read, are an error.
			int pageSize = size == null ? 0 : Integer.parseInt(size);

			if (statement.query().kind() == StatementKind.SELECT) {
				columnNames = getColumnNames();
			} else {
				// Statements other than SELECT get a single column, AffectRows.
				columnNames = new String[] { "AffectRows" };
			}

			// The room set aside is pageSize times the column count: PageSize 100 with 5 columns
			// gives 500.
			pageBuffer.setLayout(pageSize * columnNames.length, columnNames);
		} catch (Exception e) {
			throw new DriverException("", ErrorMessages.message("Unable to set up pages of PageSize ") + size + ": " + e);
		}
	}

	private String[] getColumnNames() {
		ColumnList columns = statement.query().table().getColumns();
		String[] names = new String[columns.size()];

		for (int i = 0; i < columns.size(); i++) {
			names[i] = columns.get(i);
		}

		return names;
	}

	private void fillPage(PageBuffer buffer, List<Item> rows) throws DriverException {
		BufferedPage page = buffer.newPage();

		// Each row becomes one page row whose cells follow columnNames order; the page goes into
		// the buffer only after every row is copied.
		for (Iterator iter = rows.iterator(); iter.hasNext();) {
			Item row = (Item) iter.next();

			page.startRow();

			for (int j = 0; j < columnNames.length; j++) {
				page.set(j, row.get(columnNames[j]));
			}
		}

		buffer.put(page);
	}

	private void recordProgress(String pageToken, int rowCount) {
		ListingSupport.logPage(connection, pageToken, rowCount, lastPageTime);
	}
}
