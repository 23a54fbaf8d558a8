package BelnoTix;

/**
 * A number or text literal with its SQL type.
 */
final class LiteralExpression extends hhb {
	private final Object value;
	private final pjb type;

	LiteralExpression(Object value, int type) {
		this.value = value;
		this.type = new pjb(type);
	}

	@Override
	public Object evaluate(ihb context, fib vars) {
		return value;
	}

	@Override
	public pjb getType(ihb context) {
		return type;
	}

	@Override
	public boolean isConstant() {
		return true;
	}
}
