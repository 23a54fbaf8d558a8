package BelnoTix;

import java.sql.Types;

/**
 * A table column; its values are text.
 */
final class ColumnExpression extends hhb {
	final String name;

	ColumnExpression(String name) {
		this.name = name;
	}

	@Override
	public Object evaluate(ihb context, fib vars) {
		return vars.get(name);
	}

	@Override
	public pjb getType(ihb context) {
		return new pjb(Types.VARCHAR);
	}

	@Override
	public boolean isConstant() {
		return false;
	}
}
