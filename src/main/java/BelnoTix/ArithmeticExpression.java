/*
 * Evaluates a binary arithmetic or concatenation node over two child expressions. evaluate
 * computes the left operand, then the right, and returns null if either is null. It then asks
 * getType for the result type and sends the work to applyLong, applyDecimal or applyDouble. The
 * result is cast down to the Java type that matches the SQL type code. getType fixes the result
 * type once per node from the two operand types, so later evaluations reuse it.
 */
package BelnoTix;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.Types;

final class ArithmeticExpression extends ExpressionNode {
	private final Expression leftOperand;
	private final Expression rightOperand;
	private final Operator operator;

	/**
	 * Null until getType first runs; after that it holds the type chosen from the two operand
	 * types.
	 */
	private SqlType resultType;

	public ArithmeticExpression(Expression leftOperand, Operator operator, Expression rightOperand) {
		this.leftOperand = leftOperand;
		this.operator = operator;
		this.rightOperand = rightOperand;
	}

	@Override
	public Object evaluate(EvaluationContext context, RowValues vars) throws Exception {
		// The left side is evaluated first; when it yields null the right side is never evaluated
		// and the whole result is null.
		Object left = leftOperand.evaluate(context, vars);

		if (left == null) {
			return null;
		}

		Object right = rightOperand.evaluate(context, vars);

		if (right == null) {
			return null;
		}

		ValueConverter c = context.converter();

		if (Operator.CONCAT == operator) {
			// CONCAT ignores the operand types: both sides are converted to strings, so 1 CONCAT 2
			// gives "12".
			return c.convert(left, "") + c.convert(right, "");
		}

		SqlType type = getType(context);

		// A VARCHAR type turns PLUS into concatenation, the same as CONCAT.
		if (Operator.PLUS == operator && Types.VARCHAR == type.code) {
			return c.convert(left, "") + c.convert(right, "");
		}

		// All integer types compute in long and are then narrowed, so overflow wraps: TINYINT 100
		// + 100 gives 200 as a long, which the byte cast turns into -56.
		switch (type.code) {
		case Types.TINYINT:
			return (byte) applyLong(context, left, right, operator);

		case Types.BIGINT:
			return applyLong(context, left, right, operator);

		case Types.INTEGER:
			return (int) applyLong(context, left, right, operator);

		case Types.SMALLINT:
			return (short) applyLong(context, left, right, operator);

		case Types.NUMERIC:
		case Types.DECIMAL:
			return applyDecimal(context, left, right, operator);

		case Types.DOUBLE:
			return applyDouble(context, left, right, operator);

		case Types.FLOAT:
			return (float) applyDouble(context, left, right, operator);
		}

		// Reached for any type code not listed in the switch.
		throw ErrorMessages.error("Formula",
				"Unable to evaluate the expression.");
	}

	@Override
	public SqlType getType(EvaluationContext context) throws Exception {
		// The type is cached on first use, and later contexts reuse it. The right type replaces
		// the left one when TypePrecedence.rightTakesPrecedence says so.
		if (resultType == null) {
			resultType = leftOperand.getType(context);

			SqlType right = rightOperand.getType(context);

			if (TypePrecedence.rightTakesPrecedence(resultType.code, right.code)) {
				resultType = right;
			}
		}

		return resultType;
	}

	@Override
	public boolean isConstant() throws Exception {
		return leftOperand.isConstant() && rightOperand.isConstant();
	}

	/**
	 * Both operands are converted with 0L as the converter's fallback. A zero right operand makes
	 * MODULUS and DIVIDE throw ArithmeticException from the JVM rather than the Formula error.
	 * Division truncates toward zero, so 7 / 2 is 3 and -7 / 2 is -3.
	 */
	private long applyLong(EvaluationContext context, Object l, Object r, Operator operator) throws Exception {
		ValueConverter c = context.converter();

		long left = c.convert(l, 0L);
		long right = c.convert(r, 0L);

		if (Operator.PLUS == operator) {
			return right + left;
		} else if (Operator.MINUS == operator) {
			return left - right;
		} else if (Operator.MODULUS == operator) {
			return left % right;
		} else if (Operator.MULTIPLY == operator) {
			return left * right;
		} else if (Operator.DIVIDE == operator) {
			return left / right;
		}

		throw ErrorMessages.error("Formula",
				"Unable to evaluate the expression.");
	}

	/**
	 * Uses IEEE 754 rules, so dividing by zero yields Infinity or NaN instead of throwing, and %
	 * keeps the sign of the left operand: -7.5 % 2 is -1.5.
	 */
	private double applyDouble(EvaluationContext context, Object l, Object r, Operator operator) throws Exception {
		ValueConverter c = context.converter();

		double left = c.convert(l, 0.0);
		double right = c.convert(r, 0.0);

		if (Operator.PLUS == operator) {
			return right + left;
		} else if (Operator.MINUS == operator) {
			return left - right;
		} else if (Operator.MODULUS == operator) {
			return left % right;
		} else if (Operator.MULTIPLY == operator) {
			return left * right;
		} else if (Operator.DIVIDE == operator) {
			return left / right;
		}

		throw ErrorMessages.error("Formula",
				"Unable to evaluate the expression.");
	}

	/**
	 * There is no MODULUS branch here, so it throws. A quotient that does not terminate, such as
	 * 1/3, is rounded to 34 significant digits.
	 */
	private BigDecimal applyDecimal(EvaluationContext context, Object l, Object r, Operator operator) throws Exception {
		ValueConverter c = context.converter();

		BigDecimal left = c.convert(l, (BigDecimal) null);
		BigDecimal right = c.convert(r, (BigDecimal) null);

		if (Operator.PLUS == operator) {
			return left.add(right);
		} else if (Operator.MINUS == operator) {
			return left.subtract(right);
		} else if (Operator.MULTIPLY == operator) {
			return left.multiply(right);
		} else if (Operator.DIVIDE == operator) {
			return left.divide(right, MathContext.DECIMAL128);
		}

		throw ErrorMessages.error("Formula",
				"Unable to evaluate the expression.");
	}
}
