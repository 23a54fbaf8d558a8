package BelnoTix;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * Fetches pages on a daemon worker thread into pageBuffer, driven by the page tokens queued in q.
 */
class PageQueryReader extends dqc {

	private String nextToken;
	private String lastToken = null;
	private boolean hasMore;
	private xrc pageBuffer;
	private qqb connection;
	private int timeoutMillis;
	private sjb statement;
	private String[] columnNames;
	private Thread worker = null;
	private Exception error;

	public PageQueryReader(ltc engine, qqb p, yce s, Hashtable httpOptions, phb errorLogger,
			sjb statement, Object owner, int maxRows) throws zce {
		super(engine, p, s, httpOptions, errorLogger, statement, owner, maxRows);

		this.statement = statement;

		connection = p;
		pageBuffer = new xrc(connection.a(bhb.PageBufferMaxPages, 15), connection);
		// Timeout is in seconds; for example, 30 gives 30000 ms. Zero, negative or unset values
		// become -1.
		timeoutMillis = mse.a(connection.a("Timeout"), -1) * 1000;
		timeoutMillis = timeoutMillis <= 0 ? -1 : timeoutMillis;
		hasMore = true;
		initPageSize();
	}

	@Override
	public boolean c() throws Exception {
		throw new zce("", sub.a("Feature is not supported."));
	}

	public xrc getPageBuffer() {
		return pageBuffer;
	}

	@Override
	public String d() throws Exception {
		return lastToken;
	}

	@Override
	public void a(String pageToken) {
		// Empty tokens and a repeat of the last queued token are ignored.
		if (mse.H(pageToken)) {
			return;
		}

		if (!mse.H(nextToken) && nextToken.equals(pageToken)) {
			return;
		}

		q.add(pageToken);
		nextToken = pageToken;
	}

	@Override
	public void a() throws Exception {
		try {
			// The finally block makes super.a() run even if the interrupt throws.
			if (worker != null) {
				worker.interrupt();
			}
		} finally {
			super.a();
		}
	}

	public void startWorker() {
		// Only one worker is ever started; later calls do nothing.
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
	protected List<dde> k() throws Exception {
		throw new zce("", sub.a("Feature is not supported."));
	}

	class PageFetchThread extends Thread {
		@Override
		public void run() {
			try {
				// fetchPage clears hasMore, so after the first page the loop continues only while
				// tokens are queued.
				while (hasMore || hasQueuedTokens()) {
					fetchPage();
				}
			} catch (Exception e) {
				// rgc failures go to l unless ThrowsKeyNotFound is set; everything else is exposed
				// through getError(). pageBuffer.b() runs on every exit.
				if (mse.b(e, rgc.class)
						&& !connection.a("ThrowsKeyNotFound", false)) {
					l = e;
				} else {
					error = e;
				}
			} finally {
				pageBuffer.b();
			}
		}
	}
	private boolean hasQueuedTokens() {
		if (q.size() > 0) {
			return true;
		}

		return false;
	}

	private void fetchPage() throws Exception {
		String pageToken = null;

		if (q.size() > 0) {
			pageToken = (String) q.removeFirst();
		}

		Hashtable map;

		if (!mse.H(pageToken)) {
			map = a(c);
			map.put("rows@next", pageToken);
			lastToken = pageToken;
		} else {
			map = c;
		}

		// j == 0 marks the first page, which starts the timer and the row count i.
		if (j == 0) {
			j = System.currentTimeMillis();
			i = 0;
		}

		kcc result = a.a(d, e, map);
		a(connection, result);

		List rows = result.b();
		i += rows.size();

		if (rows.size() > 0) {
			fillPage(pageBuffer, rows);

			String nextToken = ((dde) rows.get(rows.size() - 1)).a("rows@next");

			// A next token equal to lastToken is not queued again, so the same page is not
			// refetched endlessly.
			if (!mse.H(nextToken) && (mse.H(lastToken) || !lastToken.equals(nextToken))) {
				q.add(nextToken);
			}
		}

		// Tokens from the state store's token list are appended after the page's own next token.
		if (d.g("statestore") != null) {
			oec ss = (oec) d.g("statestore");
			eqc l = (eqc) ss.a("tokenlist");

			if (l != null) {
				String[] tk = l.b();

				for (int j = 0; j < tk.length; j++) {
					q.add(tk[j]);
				}
			}
		}

		// This assigns the field; the nextToken declared above is a local that shadows it.
		if (q.size() > 0) {
			nextToken = (String) q.get(0);
		} else {
			nextToken = null;
		}

		recordProgress(nextToken, rows.size());

		j = System.currentTimeMillis();
		hasMore = false;
	}

	private void initPageSize() throws zce {
		String size = connection.a("PageSize");

		try {
			// Without a PageSize no room is set aside; a PageSize that is not numeric, or column
			// names that can't be read, are an error.
			int sz = size == null ? 0 : new Integer(size).intValue();

			if (statement.a().d() == onb.SELECT) {
				columnNames = getColumnNames();
			} else {
				columnNames = new String[] { "AffectRows" };
			}

			// Capacity is counted in cells, for example PageSize 100 × 4 columns = 400.
			pageBuffer.a(sz * columnNames.length, columnNames);
		} catch (Exception e) {
			throw new zce("", sub.a("Unable to set up pages of PageSize ") + size + ": " + e);
		}
	}

	private String[] getColumnNames() {
		ikb metadata = statement.a().b().D();
		String[] n = new String[metadata.size()];

		for (int i = 0; i < metadata.size(); i++) {
			n[i] = (String) metadata.get(i);
		}

		return n;
	}

	private void fillPage(xrc buf, List<dde> rows) throws zce {
		wdc w = buf.c();

		for (Iterator iter = rows.iterator(); iter.hasNext();) {
			dde row = (dde) iter.next();

			w.c();

			for (int j = 0; j < columnNames.length; j++) {
				String value = row.a(columnNames[j]);
				w.a(j, value == null ? null : value.toString());
			}
		}

		buf.a(w);
	}

	private void recordProgress(String pageToken, int rowCount) {
		pob.a(connection, pageToken, rowCount, j);
	}
}
