/*
 * Evaluates ArithmeticExpression over two LiteralExpressions with one shared EvaluationContext and
 * row. It checks that the result takes the type of the higher-ranked operand, that operations the
 * code cannot compute throw DriverException, and that a null operand gives null.
 */
package BelnoTix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.sql.Types;

import org.junit.jupiter.api.Test;

class ArithmeticExpressionTest {
	private final EvaluationContext context = new EvaluationContext();
	private final RowValues row = new RowValues(new Item());

	private Object eval(Object left, int leftType, Operator op, Object right, int rightType) throws Exception {
		return new ArithmeticExpression(new LiteralExpression(left, leftType), op, new LiteralExpression(right, rightType))
				.evaluate(context, row);
	}

	@Test
	void followsTheTypeRules() throws Exception {
		// Two TINYINTs stay TINYINT and wrap around: 100 + 100 = 200, and 200 - 256 = -56.
		assertEquals((byte) -56, eval((byte) 100, Types.TINYINT, Operator.PLUS, (byte) 100, Types.TINYINT));
		assertEquals(5000000000L, eval(5, Types.INTEGER, Operator.MULTIPLY, 1000000000L, Types.BIGINT));
		assertEquals(3.5, eval(7, Types.INTEGER, Operator.DIVIDE, 2.0, Types.DOUBLE));
		// DOUBLE outranks DECIMAL, so 1.0 - 0.5 is computed as a Double, 0.5.
		assertEquals(0.5, eval(new BigDecimal("1.0"), Types.DECIMAL, Operator.MINUS, 0.5, Types.DOUBLE));
		// The quotient 1/3 is expected rounded to 34 significant digits.
		assertEquals(new BigDecimal("0.3333333333333333333333333333333333"),
				eval(new BigDecimal("1.0"), Types.DECIMAL, Operator.DIVIDE, new BigDecimal("3"), Types.DECIMAL));
		// VARCHAR outranks every number, so PLUS concatenates: "x" + 1 gives "x1".
		assertEquals("x1", eval("x", Types.VARCHAR, Operator.PLUS, 1, Types.INTEGER));
		assertEquals("12", eval(1, Types.INTEGER, Operator.CONCAT, 2, Types.INTEGER));
	}

	@Test
	void rejectsWhatItCannotCompute() {
		// MODULUS on a DECIMAL and PLUS on two DATEs must both throw rather than return a value.
		assertThrows(DriverException.class, () -> eval(new BigDecimal("7"), Types.DECIMAL, Operator.MODULUS, 2, Types.INTEGER));
		assertThrows(DriverException.class, () -> eval("2026-01-01", Types.DATE, Operator.PLUS, "2026-01-02", Types.DATE));
	}

	@Test
	void givesNullForANullOperand() throws Exception {
		assertNull(eval(null, Types.INTEGER, Operator.PLUS, 1, Types.INTEGER));
		assertNull(eval("a", Types.VARCHAR, Operator.CONCAT, null, Types.VARCHAR));
	}
}
