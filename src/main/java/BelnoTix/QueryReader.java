package BelnoTix;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

/**
 * Base of query readers: the engine, the options and context it is run with, and the queue of
 * page tokens.
 */
abstract class QueryReader {
	protected PageFetcher engine;
	protected Hashtable options;
	protected OperationContext context;
	/** What the engine is handed: the statement. */
	protected Object query;
	/** Rows read so far. */
	protected int rowCount;
	/** The time of the last page, 0 before the first. */
	protected long lastPageTime;
	/** An error kept back from the reader. */
	protected Exception suppressedError;
	protected LinkedList pageTokens = new LinkedList();

	protected QueryReader(PageFetcher engine, ConnectionProperties connection, OperationContext context,
			Hashtable options, ErrorLogger errorLogger, SelectStatement statement, Object owner, int maxRows)
			throws DriverException {
		this.engine = engine;
		this.options = options;
		this.context = context;
		query = statement;
	}

	public abstract boolean c() throws Exception;

	public abstract String lastPageToken() throws Exception;

	public abstract void queuePageToken(String pageToken);

	protected abstract List<Item> k() throws Exception;

	/**
	 * Closes the reader: no more pages are asked for.
	 */
	public void close() throws Exception {
		pageTokens.clear();
	}

	protected Hashtable copyOptions(Hashtable options) {
		return (Hashtable) options.clone();
	}

	/**
	 * Checks a fetched page.
	 */
	protected void checkPage(ConnectionProperties connection, FetchedPage page) throws DriverException {
		if (page == null) {
			throw new DriverException("", "The service returned no page.");
		}
	}
}
