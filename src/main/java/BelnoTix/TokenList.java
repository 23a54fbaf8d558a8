package BelnoTix;

import java.util.ArrayList;
import java.util.List;

/**
 * A state store's list of page tokens.
 */
class TokenList {
	private final List<String> tokens = new ArrayList<String>();

	String[] getTokens() {
		return tokens.toArray(new String[0]);
	}
}
