/*
 * Turns an expression text into per-variable coefficients and a constant by recursive descent.
 * parse builds a Parser whose expression, term, power and factor methods call each other from
 * loosest to tightest binding, and each returns a LinearExpr. The private helpers constant,
 * isConstant, scale and plus combine these partial forms, so every operator works on whole linear
 * forms rather than on numbers. Any broken rule goes through Parser.fail, which always throws.
 */
package cn.altevel.service

import kotlin.math.E
import kotlin.math.PI
import kotlin.math.pow

/**
 * Reads an expression that is linear in the given variable names into its coefficients and
 * constant term. It accepts numbers, the variable names, pi and e, + - * / ^ and parentheses, with
 * the same precedence as ExpressionEvaluator. A product of two variable terms, a division by or a
 * power of a variable term, a function call, an unknown name or a syntax error throws
 * IllegalArgumentException.
 */
object LinearExprParser {

    /** The form sum(coeffs[name] * name) + constant; names whose coefficient is zero are left out. */
    data class LinearExpr(val coeffs: Map<String, Double>, val constant: Double)

    /** Parses [expression]; only names in [variableNames] may appear as variables. */
    fun parse(expression: String, variableNames: Set<String>): LinearExpr {
        val parser = Parser(expression, variableNames)
        val form = parser.expression()
        /**
         * Trailing whitespace is skipped first so "2*x " still reaches the end; any other
         * leftover, such as the ")" of "x)", leaves pos short and fails.
         */
        parser.skip()
        if (parser.pos != expression.length) parser.fail()
        /**
         * Zero coefficients can arise while parsing, for example "x - x" gives x:0, and they are
         * only dropped here.
         */
        return LinearExpr(form.coeffs.filterValues { it != 0.0 }, form.constant)
    }

    private fun constant(value: Double) = LinearExpr(emptyMap(), value)

    /**
     * A form counts as constant when every coefficient is zero, not only when the map is empty, so
     * "(x - x) * y" is accepted: the left side scales y by 0.
     */
    private fun LinearExpr.isConstant() = coeffs.values.all { it == 0.0 }

    private fun LinearExpr.scale(factor: Double) =
        LinearExpr(coeffs.mapValues { it.value * factor }, constant * factor)

    /**
     * Adds, or with sign -1 subtracts, over the union of both key sets: (2x + 1) - (x + 3) gives
     * x:1 and constant -2.
     */
    private fun LinearExpr.plus(other: LinearExpr, sign: Double) = LinearExpr(
        (coeffs.keys + other.coeffs.keys).associateWith { (coeffs[it] ?: 0.0) + sign * (other.coeffs[it] ?: 0.0) },
        constant + sign * other.constant
    )

    /** Recursive-descent reader over [text]; pos is the cursor. */
    private class Parser(private val text: String, private val names: Set<String>) {
        var pos = 0

        fun fail(): Nothing = throw IllegalArgumentException(LocalizationManager.t("SolverLogSimplexLinearOnly") + ": " + text)

        fun skip() { while (pos < text.length && text[pos].isWhitespace()) pos++ }

        private fun eat(c: Char): Boolean { skip(); return if (pos < text.length && text[pos] == c) { pos++; true } else false }

        fun expression(): LinearExpr {
            var value = term()
            while (true) {
                value = when {
                    eat('+') -> value.plus(term(), 1.0)
                    eat('-') -> value.plus(term(), -1.0)
                    else -> return value
                }
            }
        }

        private fun term(): LinearExpr {
            var value = power()
            while (true) {
                value = when {
                    eat('*') -> {
                        val right = power()
                        when {
                            // At least one side must be constant, and its constant becomes the
                            // factor, so "3 * (x + 1)" gives x:3 and constant 3.
                            value.isConstant() -> right.scale(value.constant)
                            right.isConstant() -> value.scale(right.constant)
                            else -> fail()
                        }
                    }
                    eat('/') -> {
                        val right = power()
                        if (!right.isConstant() || right.constant == 0.0) fail()
                        value.scale(1.0 / right.constant)
                    }
                    else -> return value
                }
            }
        }

        private fun power(): LinearExpr {
            val base = factor()
            if (!eat('^')) return base
            // Recursing for the exponent makes ^ right-associative: 2^3^2 reads as 2^9 = 512.
            val exponent = power()
            if (!base.isConstant() || !exponent.isConstant()) fail()
            return constant(base.constant.pow(exponent.constant))
        }

        private fun factor(): LinearExpr {
            if (eat('+')) return factor()
            if (eat('-')) return factor().scale(-1.0)
            if (eat('(')) {
                val value = expression()
                if (!eat(')')) fail()
                return value
            }
            skip()
            val start = pos
            if (pos < text.length && (text[pos].isDigit() || text[pos] == '.')) {
                while (pos < text.length && (text[pos].isDigit() || text[pos] == '.')) pos++
                return constant(text.substring(start, pos).toDoubleOrNull() ?: fail())
            }
            // A name is a run of letters, digits and '_' starting where the number test failed, so
            // it is empty when the next character is anything else.
            while (pos < text.length && (text[pos].isLetterOrDigit() || text[pos] == '_')) pos++
            val name = text.substring(start, pos)
            // An empty name is a syntax error; a name followed by '(' is a function call.
            if (name.isEmpty() || eat('(')) fail()
            // Variable names are matched exactly and before pi and e, so a variable called e
            // shadows the constant; pi and e themselves match in any case.
            if (name in names) return LinearExpr(mapOf(name to 1.0), 0.0)
            return when (name.lowercase()) {
                "pi" -> constant(PI)
                "e" -> constant(E)
                else -> fail()
            }
        }
    }
}
