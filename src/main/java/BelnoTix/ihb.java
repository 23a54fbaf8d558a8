package BelnoTix;

/**
 * The context expressions are evaluated in.
 */
class ihb {
	private final rib converter = new rib();

	rib converter() {
		return converter;
	}
}
