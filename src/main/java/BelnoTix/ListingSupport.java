package BelnoTix;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Checks listing contexts and records fetched pages.
 */
class ListingSupport {
	private static final Logger LOG = Logger.getLogger("BelnoTix");

	/**
	 * A context can be listed when it holds a connection.
	 */
	static boolean canList(OperationContext context) {
		return context.get("CONNECTION") != null;
	}

	static void logPage(ConnectionProperties connection, String nextToken, int rows, long time) {
		LOG.log(Level.FINE, "Fetched {0} rows at {1}; next page: {2}", new Object[] { rows, time, nextToken });
	}
}
