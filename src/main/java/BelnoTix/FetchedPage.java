/*
 * Holds one fetched page's rows in order; getRows returns the list itself.
 */
package BelnoTix;

import java.util.ArrayList;
import java.util.List;

/**
 * A fetched page.
 */
class FetchedPage {
	final List<Item> rows = new ArrayList<Item>();

	List<Item> getRows() {
		return rows;
	}
}
