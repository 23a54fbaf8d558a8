package BelnoTix;

/**
 * An SQL expression: its value in a row, its SQL type, and whether it is constant.
 */
interface Expression {
	Object evaluate(EvaluationContext context, RowValues vars) throws Exception;

	SqlType getType(EvaluationContext context) throws Exception;

	boolean isConstant() throws Exception;
}
