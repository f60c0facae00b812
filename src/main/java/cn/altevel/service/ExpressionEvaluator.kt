/*
 * Evaluates an arithmetic expression string to a Double by recursive descent. evaluate builds a
 * fresh Parser for each call, and its methods form a precedence ladder: parseExpression (+, -),
 * then parseTerm (*, /), then parsePower (^), then parseFactor (signs, parentheses, numbers,
 * names). Every method reads and advances the shared position cursor, so each must leave it just
 * past what it consumed. Names resolve to function calls, caller-supplied variables or the
 * constants pi and e. Syntax, domain and lookup failures are thrown as RuntimeException with
 * messages from LocalizationManager.
 */
package cn.altevel.service

import java.util.Locale
import kotlin.math.E
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.cosh
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.round
import kotlin.math.sin
import kotlin.math.sinh
import kotlin.math.sqrt
import kotlin.math.tan
import kotlin.math.tanh

object ExpressionEvaluator {
    /**
     * A new Parser per call keeps the position cursor inside that call, so no cursor state is
     * shared between evaluations.
     */
    fun evaluate(expression: String, variables: Map<String, Double>): Double {
        return Parser(expression, variables).parse()
    }

    private class Parser(private val text: String, private val variables: Map<String, Double>) {
        private var position: Int = 0

        fun parse(): Double {
            val value = parseExpression()
            skipWhiteSpace()
            // Without this check, input that stops parsing early would return a partial value. For
            // example, "1e5" reads the number 1, no rule accepts "e5", and the leftover text is
            // reported here.
            if (position != text.length) {
                throw RuntimeException(LocalizationManager.format("UnknownExpressionPart", text.substring(position)))
            }
            return value
        }

        private fun parseExpression(): Double {
            var value = parseTerm()
            while (true) {
                skipWhiteSpace()
                when {
                    // The loop applies operators left to right, so "8-3-2" is (8-3)-2 = 3.
                    match('+') -> value += parseTerm()
                    match('-') -> value -= parseTerm()
                    else -> return value
                }
            }
        }

        private fun parseTerm(): Double {
            var value = parsePower()
            while (true) {
                skipWhiteSpace()
                when {
                    match('*') -> value *= parsePower()
                    match('/') -> {
                        val right = parsePower()
                        // This is checked before dividing, so "1/0" fails instead of yielding
                        // Infinity. Because 0.0 == -0.0, negative zero is caught too.
                        if (right == 0.0) throw RuntimeException(LocalizationManager.t("DivideByZero"))
                        value /= right
                    }
                    else -> return value
                }
            }
        }

        // Exponentiation is right-associative
        private fun parsePower(): Double {
            val value = parseFactor()
            skipWhiteSpace()
            // Recursing on the right side makes "2^3^2" equal 2^(3^2) = 512. Since parseFactor
            // takes signs, "2^-1" gives 0.5.
            return if (match('^')) value.pow(parsePower()) else value
        }

        private fun parseFactor(): Double {
            skipWhiteSpace()
            // Signs are taken at factor level, below ^, so "-2^2" reads as (-2)^2 = 4.
            if (match('+')) return parseFactor()
            if (match('-')) return -parseFactor()
            if (match('(')) {
                val value = parseExpression()
                require(')')
                return value
            }
            if (peekNumber()) return parseNumber()
            return parseIdentifier()
        }

        private fun parseNumber(): Double {
            val start = position
            while (position < text.length && (text[position].isDigit() || text[position] == '.')) position++
            val value = text.substring(start, position)
            return value.toDoubleOrNull() ?: throw RuntimeException(LocalizationManager.format("InvalidNumberFormat", value))
        }

        private fun parseIdentifier(): Double {
            val start = position
            while (position < text.length && (text[position].isLetterOrDigit() || text[position] == '_')) position++
            if (start == position) {
                // Reached when the current character starts neither a number nor a name, such as
                // ")" or "*". The reported position is 1-based.
                throw RuntimeException(LocalizationManager.format("InvalidExpressionPosition", position + 1))
            }

            // A name goes on through ",part" (letters, digits, '_') when the longer name is a supplied
            // variable, longest match first: "q,in,l" is one name, while "max(a,b)" keeps two arguments.
            var end = position
            var next = position
            while (next < text.length && text[next] == ',') {
                var partEnd = next + 1
                while (partEnd < text.length && (text[partEnd].isLetterOrDigit() || text[partEnd] == '_')) partEnd++
                if (partEnd == next + 1) break
                // Later matches overwrite end, so the longest name found in variables wins. The
                // scan stops at a comma not followed by a name character, such as ", b".
                if (variables.containsKey(text.substring(start, partEnd))) end = partEnd
                next = partEnd
            }
            position = end
            val identifier = text.substring(start, position)
            skipWhiteSpace()
            // A '(' after the name, even after spaces, makes it a function call.
            if (match('(')) return parseFunction(identifier)

            // Supplied variables must match exactly, including case, and they take precedence over
            // pi and e, which match in any case.
            variables[identifier]?.let { return it }

            return when (identifier.lowercase(Locale.ROOT)) {
                "pi" -> PI
                "e" -> E
                else -> throw RuntimeException(LocalizationManager.format("UnknownVariable", identifier))
            }
        }

        private fun parseFunction(name: String): Double {
            val args = mutableListOf<Double>()
            skipWhiteSpace()
            if (!match(')')) {
                while (true) {
                    // Arguments are evaluated before the name is checked. So "f()" collects zero
                    // arguments and later fails on argument count, and an unknown name is reported
                    // only after its arguments parse.
                    args += parseExpression()
                    skipWhiteSpace()
                    if (match(')')) break
                    require(',')
                }
            }

            // Locale.ROOT keeps name matching independent of the default locale's case rules. With
            // one argument, log is base 10; with two, log(a,b) is ln(a)/ln(b), so log(8,2) = 3.
            // round uses kotlin.math.round, which rounds halves to even: round(2.5) = 2.
            return when (name.lowercase(Locale.ROOT)) {
                "sin" -> one(name, args, ::sin)
                "cos" -> one(name, args, ::cos)
                "tan" -> one(name, args, ::tan)
                "asin" -> one(name, args, ::asin) { it.absoluteValue <= 1.0 }
                "acos" -> one(name, args, ::acos) { it.absoluteValue <= 1.0 }
                "atan" -> one(name, args, ::atan)
                "sinh" -> one(name, args, ::sinh)
                "cosh" -> one(name, args, ::cosh)
                "tanh" -> one(name, args, ::tanh)
                "sqrt" -> one(name, args, ::sqrt) { it >= 0.0 }
                "exp" -> one(name, args, ::exp)
                "ln" -> one(name, args, ::ln) { it > 0.0 }
                "log10" -> one(name, args, ::log10) { it > 0.0 }
                "log" -> if (args.size == 1) one(name, args, ::log10) { it > 0.0 } else two(name, args, { a, b -> ln(a) / ln(b) }) { a, b -> a > 0.0 && b > 0.0 && b != 1.0 }
                "abs" -> one(name, args, ::abs)
                "floor" -> one(name, args, ::floor)
                "ceil", "ceiling" -> one(name, args, ::ceil)
                "round" -> one(name, args, ::round)
                "pow" -> two(name, args, { a, b -> a.pow(b) })
                "root" -> two(name, args, { a, b -> a.pow(1.0 / b) }) { _, b -> b != 0.0 }
                "min" -> two(name, args, { a, b -> minOf(a, b) })
                "max" -> two(name, args, { a, b -> maxOf(a, b) })
                "rad" -> one(name, args, { it * 180.0 / PI })
                "deg" -> one(name, args, { it * PI / 180.0 })
                else -> throw RuntimeException(LocalizationManager.format("UnknownFunction", name))
            }
        }

        private fun one(
            name: String,
            args: List<Double>,
            operation: (Double) -> Double,
            requirement: ((Double) -> Boolean)? = null
        ): Double {
            // The count is checked before the domain requirement, so sqrt(1,2) reports an argument
            // count error rather than a domain error.
            if (args.size != 1) throw RuntimeException(LocalizationManager.format("FunctionArgCount", name, 1))
            if (requirement != null && !requirement(args[0])) throw RuntimeException(LocalizationManager.format("FunctionDomain", name))
            return operation(args[0])
        }

        private fun two(
            name: String,
            args: List<Double>,
            operation: (Double, Double) -> Double,
            requirement: ((Double, Double) -> Boolean)? = null
        ): Double {
            // The two-argument log branch also lands here, so log(1,2,3) reports that log expects
            // 2 arguments.
            if (args.size != 2) throw RuntimeException(LocalizationManager.format("FunctionArgCount", name, 2))
            if (requirement != null && !requirement(args[0], args[1])) throw RuntimeException(LocalizationManager.format("FunctionDomain", name))
            return operation(args[0], args[1])
        }

        private fun peekNumber(): Boolean = position < text.length && (text[position].isDigit() || text[position] == '.')
        /**
         * Consumes the character only on success, so callers can try several alternatives in turn.
         */
        private fun match(value: Char): Boolean = if (position < text.length && text[position] == value) { position++; true } else false
        private fun require(value: Char) {
            skipWhiteSpace()
            // Skips whitespace first, so "( 1 + 2 )" closes correctly.
            if (!match(value)) throw RuntimeException(LocalizationManager.format("MissingCharacter", value))
        }
        private fun skipWhiteSpace() { while (position < text.length && text[position].isWhitespace()) position++ }
    }
}
