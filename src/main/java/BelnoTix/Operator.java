package BelnoTix;

/**
 * The binary operators of SQL expressions.
 */
enum Operator {
	CONCAT, PLUS, MINUS, MULTIPLY, DIVIDE, MODULUS
}
