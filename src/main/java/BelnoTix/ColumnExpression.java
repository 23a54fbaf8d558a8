/*
 * Yields a row's value for one column name. It is always typed VARCHAR and never constant, because
 * the value changes from row to row.
 */
package BelnoTix;

import java.sql.Types;

/**
 * A table column; its values are text.
 */
final class ColumnExpression extends ExpressionNode {
	final String name;

	ColumnExpression(String name) {
		this.name = name;
	}

	@Override
	public Object evaluate(EvaluationContext context, RowValues vars) {
		return vars.get(name);
	}

	@Override
	public SqlType getType(EvaluationContext context) {
		return new SqlType(Types.VARCHAR);
	}

	@Override
	public boolean isConstant() {
		return false;
	}
}
