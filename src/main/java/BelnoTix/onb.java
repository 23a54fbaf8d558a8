package BelnoTix;

/**
 * The kinds of statement.
 */
enum onb {
	SELECT
}
