/*
 * Parses a small SELECT statement into a SelectStatement. The constructor splits the whole string
 * into tokens, keeping each token's start and end in sql; parse then reads them by recursive
 * descent with next as the cursor. Each item's label is the source text between its first and last
 * token unless AS gives one. Keywords match in any case, and every syntax error is an SQLException
 * naming the token met or the end.
 */
package BelnoTix;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads SELECT item[, item...] [FROM table [WHERE col = literal [AND ...]]]. An item is * or an
 * expression with an optional AS alias; * / % bind before + - ||, left to right.
 */
class SqlParser {
	/**
	 * Leading spaces belong to each match; identifiers may hold colons, and a doubled quote stays
	 * inside a string.
	 */
	private static final Pattern TOKEN = Pattern
			.compile("\\s*(?:([A-Za-z_][A-Za-z0-9_:]*)|(\\d+(?:\\.\\d*)?|\\.\\d+)|('(?:[^']|'')*')|(\\|\\||[-+*/%(),=;]))");

	private final String sql;
	private final List<String> tokens = new ArrayList<String>();
	private final List<int[]> spans = new ArrayList<int[]>();
	private int next;

	SqlParser(String sql) throws SQLException {
		this.sql = sql;
		Matcher m = TOKEN.matcher(sql);
		int at = 0;
		// Only trailing whitespace may be left over; a match that does not begin at at means an
		// unknown character.
		while (at < sql.length() && !sql.substring(at).isBlank()) {
			if (!m.find(at) || m.start() != at) {
				throw new SQLException("Unexpected character at " + at + " in: " + sql);
			}
			// The span starts after the leading spaces: in "SELECT  a" the match "  a" ends at 9,
			// so a starts at 8.
			int start = m.end() - m.group().trim().length();
			tokens.add(m.group().trim());
			spans.add(new int[] { start, m.end() });
			at = m.end();
		}
	}

	SelectStatement parse() throws SQLException {
		SelectStatement statement = new SelectStatement();
		expect("SELECT");
		do {
			int start = next;
			if (accept("*")) {
				statement.items.add(null);
				statement.labels.add("*");
				// continue still checks for a comma, so * can be followed by more items.
				continue;
			}
			statement.items.add(additive(statement));
			// a + 1 keeps its spacing as written in its label.
			String label = sql.substring(spans.get(start)[0], spans.get(next - 1)[1]);
			statement.labels.add(accept("AS") ? identifier() : label);
		} while (accept(","));
		if (accept("FROM")) {
			statement.from = identifier();
			if (accept("WHERE")) {
				// Only column = literal conditions joined by AND; their columns also go into
				// names.
				do {
					String column = identifier();
					expect("=");
					statement.names.add(column);
					statement.where.add(new String[] { column, literalText() });
				} while (accept("AND"));
			}
		}
		// An optional semicolon; any token left after it is an error.
		accept(";");
		if (next < tokens.size()) {
			throw error();
		}
		return statement;
	}

	private Expression additive(SelectStatement statement) throws SQLException {
		Expression left = multiplicative(statement);
		// The loop keeps operators left-associative: a - b - c is (a - b) - c.
		for (Operator op; (op = accept("+") ? Operator.PLUS : accept("-") ? Operator.MINUS : accept("||") ? Operator.CONCAT : null) != null;) {
			left = new ArithmeticExpression(left, op, multiplicative(statement));
		}
		return left;
	}

	private Expression multiplicative(SelectStatement statement) throws SQLException {
		Expression left = primary(statement);
		for (Operator op; (op = accept("*") ? Operator.MULTIPLY : accept("/") ? Operator.DIVIDE : accept("%") ? Operator.MODULUS : null) != null;) {
			left = new ArithmeticExpression(left, op, primary(statement));
		}
		return left;
	}

	private Expression primary(SelectStatement statement) throws SQLException {
		String token = peek();
		if (accept("(")) {
			Expression inner = additive(statement);
			expect(")");
			return inner;
		}
		if (token != null && token.startsWith("'")) {
			return new LiteralExpression(literalText(), Types.VARCHAR);
		}
		if (token != null && (Character.isDigit(token.charAt(0)) || token.startsWith("."))) {
			next++;
			// A point makes a DECIMAL; whole numbers are INTEGER if they fit an int, else BIGINT,
			// so 3000000000 is BIGINT.
			if (token.contains(".")) {
				return new LiteralExpression(new BigDecimal(token), Types.DECIMAL);
			}
			long value = Long.parseLong(token);
			return value == (int) value ? new LiteralExpression((int) value, Types.INTEGER)
					: new LiteralExpression(value, Types.BIGINT);
		}
		String name = identifier();
		statement.names.add(name);
		return new ColumnExpression(name);
	}

	private String literalText() throws SQLException {
		String token = peek();
		if (token == null || !(token.startsWith("'") || Character.isDigit(token.charAt(0)) || token.startsWith("."))) {
			throw error();
		}
		next++;
		// Quotes are stripped and doubled quotes undone, so 'it''s' gives it's; numbers come back
		// as written.
		return token.startsWith("'") ? token.substring(1, token.length() - 1).replace("''", "'") : token;
	}

	private String identifier() throws SQLException {
		String token = peek();
		// A name must start with a letter or underscore and may not be a keyword.
		if (token == null || !Character.isLetter(token.charAt(0)) && token.charAt(0) != '_'
				|| token.matches("(?i)SELECT|FROM|WHERE|AND|AS")) {
			throw error();
		}
		next++;
		return token;
	}

	private String peek() {
		return next < tokens.size() ? tokens.get(next) : null;
	}

	private boolean accept(String token) {
		// At the end peek is null, so the test fails and the cursor stays.
		if (token.equalsIgnoreCase(peek())) {
			next++;
			return true;
		}
		return false;
	}

	private void expect(String token) throws SQLException {
		if (!accept(token)) {
			throw error();
		}
	}

	private SQLException error() {
		return new SQLException(next < tokens.size() ? "Unexpected '" + tokens.get(next) + "' in: " + sql
				: "Unexpected end of: " + sql);
	}
}
