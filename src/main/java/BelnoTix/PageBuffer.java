package BelnoTix;

import java.util.LinkedList;

/**
 * Bounded buffer of pages between the worker that fetches them and the reader.
 */
class PageBuffer {
	private final int maxPages;
	private final LinkedList<BufferedPage> pages = new LinkedList<BufferedPage>();
	private boolean done;
	private int cells;
	String[] columns = new String[0];

	PageBuffer(int maxPages, ConnectionProperties connection) {
		this.maxPages = Math.max(1, maxPages);
	}

	/**
	 * Sets a page's capacity in cells and the columns of its rows.
	 */
	void setLayout(int cells, String[] columns) {
		this.cells = cells;
		this.columns = columns;
	}

	BufferedPage newPage() {
		return new BufferedPage(columns.length, cells);
	}

	/**
	 * Hands a page on, waiting while the buffer is full.
	 */
	synchronized void put(BufferedPage page) throws DriverException {
		try {
			while (pages.size() >= maxPages && !done) {
				wait();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new DriverException("", "Interrupted while waiting for the page buffer.");
		}
		pages.add(page);
		notifyAll();
	}

	/**
	 * No more pages will come.
	 */
	synchronized void finish() {
		done = true;
		notifyAll();
	}

	/**
	 * The next page, waiting for it; null when no more will come.
	 */
	synchronized BufferedPage take() throws InterruptedException {
		while (pages.isEmpty() && !done) {
			wait();
		}
		BufferedPage page = pages.poll();
		notifyAll();
		return page;
	}
}
