package BelnoTix;

/**
 * The binary operators of SQL expressions.
 */
enum gmb {
	CONCAT, PLUS, MINUS, MULTIPLY, DIVIDE, MODULUS
}
