package BelnoTix;

/**
 * The kinds of statement.
 */
enum StatementKind {
	SELECT
}
