package BelnoTix;

/**
 * The context expressions are evaluated in.
 */
class EvaluationContext {
	private final ValueConverter converter = new ValueConverter();

	ValueConverter converter() {
		return converter;
	}
}
