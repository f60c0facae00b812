/*
 * Unit tests of ExpressionEvaluator's precedence and associativity, its built-in functions and
 * constants, and variable names that contain commas. fails asserts the message of the thrown
 * RuntimeException, using the expression as the assertion label. Expected messages are built from
 * the same localization keys the evaluator uses.
 */
package cn.altevel

import cn.altevel.service.ExpressionEvaluator
import cn.altevel.service.LocalizationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The evaluator's rules: precedence, functions, comma names and the error messages. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ExpressionEvaluatorTest {
    private fun eval(expr: String, vars: Map<String, Double> = emptyMap()) = ExpressionEvaluator.evaluate(expr, vars)

    private fun fails(expr: String, message: String, vars: Map<String, Double> = emptyMap()) =
        assertEquals(expr, message, assertThrows(RuntimeException::class.java) { eval(expr, vars) }.message)

    @Test
    fun precedenceUnaryAndFunctions() {
        // ^ binds tighter than *, and * tighter than +: 3·16 = 48, plus 2 gives 50.
        assertEquals(50.0, eval("2 + 3*4^2"), 0.0)
        // ^ is right-associative: 3^2 = 9, then 2^9 = 512.
        assertEquals(512.0, eval("2^3^2"), 0.0)
        // Unary minus binds tighter than ^, so this is (-2)^2.
        assertEquals(4.0, eval("-2^2"), 0.0)
        assertEquals(1024.0, eval("pow(2, 10)"), 0.0)
        // The first argument is the value and the second the base: log base 2 of 8 is 3.
        assertEquals(3.0, eval("log(8, 2)"), 1e-12)
        assertEquals(7.0, eval("max(3, min(7, 9))"), 0.0)
        // Function names are matched regardless of case here; ROOT(27, 3) is the cube root of 27.
        assertEquals(3.0, eval("ROOT(27, 3)"), 1e-12)
        assertEquals(Math.PI, eval("pi") , 0.0)
        // A supplied variable named e takes precedence over the built-in constant.
        assertEquals(2.0, eval("e", mapOf("e" to 2.0)), 0.0)
    }

    @Test
    fun nameGoesOnThroughCommaToTheLongestSuppliedVariable() {
        val vars = mapOf("q,lp" to 2.0, "q,lp,recycle" to 5.0, "x" to 3.0)
        // The longest supplied name is taken, so this is 2 + 5.
        assertEquals(7.0, eval("q,lp+q,lp,recycle", vars), 0.0)
        // 1·99/99 gives 1.
        assertEquals(1.0, eval("kln,cl*(100-L1)/(100-LSM)", mapOf("kln,cl" to 1.0, "L1" to 1.0, "LSM" to 1.0)), 0.0)
        // A comma that forms no supplied name still separates arguments, spaced or not.
        assertEquals(9.0, eval("pow(x,2)", vars), 0.0)
        assertEquals(3.0, eval("max(x,q,lp)", vars), 0.0)
        assertEquals(2.0, eval("min(x, q,lp)", vars), 0.0)
        // Edge: when "a,b" is itself supplied, the longest match swallows the second argument.
        fails("max(a,b)", LocalizationManager.format("FunctionArgCount", "max", 2), mapOf("a" to 1.0, "b" to 2.0, "a,b" to 3.0))
        // Only q is supplied, so ",in" is left over and reported as an unknown part.
        fails("q,in", LocalizationManager.format("UnknownExpressionPart", ",in"), mapOf("q" to 1.0))
    }

    @Test
    fun errorsNameTheirCause() {
        fails("1/(2-2)", LocalizationManager.t("DivideByZero"))
        fails("y+1", LocalizationManager.format("UnknownVariable", "y"))
        fails("foo(1)", LocalizationManager.format("UnknownFunction", "foo"))
        fails("pow(1)", LocalizationManager.format("FunctionArgCount", "pow", 2))
        fails("sqrt(-1)", LocalizationManager.format("FunctionDomain", "sqrt"))
        // An unclosed parenthesis reports the missing ')'.
        fails("(1+2", LocalizationManager.format("MissingCharacter", ')'))
        fails("2 3", LocalizationManager.format("UnknownExpressionPart", "3"))
        // An expression that ends after an operator reports the position 3.
        fails("2*", LocalizationManager.format("InvalidExpressionPosition", 3))
    }
}
