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
	public Object a(ihb context, fib vars) {
		return value;
	}

	@Override
	public pjb a(ihb context) {
		return type;
	}

	@Override
	public boolean a() {
		return true;
	}
}
