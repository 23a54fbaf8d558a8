package BelnoTix;

/**
 * Base of the expression nodes.
 */
abstract class ExpressionNode implements Expression {
}
