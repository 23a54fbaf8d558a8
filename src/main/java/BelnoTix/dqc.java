package BelnoTix;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

/**
 * Base of query readers: the engine, the options and context it is run with, and the queue of
 * page tokens.
 */
abstract class dqc {
	protected ltc a;
	protected Hashtable c;
	protected yce d;
	/** What the engine is handed: the statement. */
	protected Object e;
	/** Rows read so far. */
	protected int i;
	/** The time of the last page, 0 before the first. */
	protected long j;
	/** An error kept back from the reader. */
	protected Exception l;
	protected LinkedList q = new LinkedList();

	protected dqc(ltc engine, qqb connection, yce context, Hashtable options, phb errorLogger, sjb statement,
			Object owner, int maxRows) throws zce {
		a = engine;
		c = options;
		d = context;
		e = statement;
	}

	public abstract boolean c() throws Exception;

	public abstract String d() throws Exception;

	public abstract void a(String pageToken);

	protected abstract List<dde> k() throws Exception;

	/**
	 * Closes the reader: no more pages are asked for.
	 */
	public void a() throws Exception {
		q.clear();
	}

	protected Hashtable a(Hashtable options) {
		return (Hashtable) options.clone();
	}

	/**
	 * Checks a fetched page.
	 */
	protected void a(qqb connection, kcc page) throws zce {
		if (page == null) {
			throw new zce("", "The service returned no page.");
		}
	}
}
