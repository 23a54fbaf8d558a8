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
	public Object a(ihb context, fib vars) {
		return vars.a(name);
	}

	@Override
	public pjb a(ihb context) {
		return new pjb(Types.VARCHAR);
	}

	@Override
	public boolean a() {
		return false;
	}
}
