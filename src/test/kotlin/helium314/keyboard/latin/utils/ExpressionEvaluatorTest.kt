package helium314.keyboard.latin.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** Arithmetic evaluation: precedence, associativity, signs; bad expressions are rejected. */
class ExpressionEvaluatorTest {
    private fun eval(text: String) = ExpressionEvaluator().apply { this.text = text; position = 0 }.parse()

    @Test
    fun evaluatesWithPrecedenceAndAssociativity() {
        assertEquals(3.0, eval("8-3-2"), 0.0)
        assertEquals(14.0, eval(" 2 + 3 * 4 "), 0.0)
        assertEquals(512.0, eval("2^3^2"), 0.0)
        assertEquals(4.0, eval("-2^2"), 0.0)
        assertEquals(1.5, eval("(1+2)/2 % 4"), 0.0)
    }

    @Test
    fun badExpressionsThrow() {
        for (bad in listOf("2 3", "1/0", "(1+2", "", "4*", "x"))
            assertThrows(bad, IllegalArgumentException::class.java) { eval(bad) }
    }
}
