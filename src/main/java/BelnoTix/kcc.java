package BelnoTix;

import java.util.ArrayList;
import java.util.List;

/**
 * A fetched page.
 */
class kcc {
	final List<dde> rows = new ArrayList<dde>();

	List<dde> getRows() {
		return rows;
	}
}
