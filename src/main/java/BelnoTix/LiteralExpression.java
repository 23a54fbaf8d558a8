/*
 * Holds a fixed value with the SQL type code given at construction. It ignores the row, so every
 * row gets the same value and isConstant is true.
 */
package BelnoTix;

/**
 * A number or text literal with its SQL type.
 */
final class LiteralExpression extends ExpressionNode {
	private final Object value;
	private final SqlType type;

	LiteralExpression(Object value, int type) {
		this.value = value;
		this.type = new SqlType(type);
	}

	@Override
	public Object evaluate(EvaluationContext context, RowValues vars) {
		return value;
	}

	@Override
	public SqlType getType(EvaluationContext context) {
		return type;
	}

	@Override
	public boolean isConstant() {
		return true;
	}
}
