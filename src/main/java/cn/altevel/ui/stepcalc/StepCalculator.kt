/*
 * Resolves named calculation steps on demand and then evaluates the final expressions over their
 * values. calculate builds one Run and asks it to resolve each step in list order. Run.resolve
 * returns cached results from done, marks a symbol in visiting while its inputs are computed, and
 * gets each input from valueOf, which may call resolve again for the symbols the text names. The
 * first StepError ends step resolution and returns the steps finished so far with every final
 * result null. Otherwise each final expression is evaluated on its own, and only the first
 * failure's message is kept.
 */
package cn.altevel.ui.stepcalc

import cn.altevel.service.ExpressionEvaluator
import cn.altevel.service.LocalizationManager
import cn.altevel.service.LookupTableService

/**
 * Outcome of one run: the step results computed so far by symbol, one final result per final
 * expression (null when blank or failing), and the first error message, if any.
 */
internal data class StepCalcResult(
    val stepResults: Map<String, Double>,
    val finalResults: List<Double?>,
    val error: String?
)

/**
 * Evaluates a list of steps and then the final expressions over the step symbols.
 *
 * A step input is a number, or an expression over step symbols (plain "a" included) that is
 * evaluated once those steps are resolved; steps resolve on demand, so a symbol reached again
 * while it is being resolved is a circular reference ("StepCircularReference"), and an input that
 * is blank or does not evaluate is invalid data ("StepInvalidData"). Type 1 and 2 formulas look
 * their first one or two variables up in the table (LookupTableService), others evaluate their
 * expression (ExpressionEvaluator).
 */
internal object StepCalculator {
    /**
     * Finds name-like tokens in an input text; only tokens that are step symbols get resolved, and
     * the evaluator reports any others.
     */
    private val identifier = Regex("[A-Za-z_][A-Za-z0-9_]*")

    /** Error with a message ready for the status line. */
    private class StepError(message: String) : Exception(message)

    /** Resolution state of one run. */
    private class Run(steps: List<StepItem>) {
        // With duplicate symbols the last step in the list wins, so both entries resolve to that
        // step.
        val bySymbol = steps.associateBy { it.symbol }
        // Insertion order is completion order, so a step's dependencies come before it; this map
        // also serves as the variable map for the final expressions.
        val done = linkedMapOf<String, Double>()
        // Symbols whose resolution has started but not finished; finding one here again means a
        // cycle.
        private val visiting = mutableSetOf<String>()

        /** Value of one input text of [step], resolving the symbols it names. */
        fun valueOf(step: StepItem, text: String): Double {
            val t = text.trim()
            // A plain number such as " 2.5 " is returned at once, and no symbols are looked up.
            t.toDoubleOrNull()?.let { return it }
            if (t.isEmpty()) throw StepError("${step.symbol}: ${LocalizationManager.t("StepInvalidData")}")
            // For "a*2" with a step named a, refs is {a}; a token that names no step is left for
            // the evaluator.
            val refs = identifier.findAll(t).map { it.value }.filter { it in bySymbol }.toSet()
            // Resolving may recurse into other steps, so a circular reference is raised here,
            // before this text is evaluated.
            val vars = refs.associateWith { resolve(it) }
            return try {
                ExpressionEvaluator.evaluate(t, vars)
            } catch (_: Exception) {
                // Any evaluator failure, such as an unknown name, is reported as invalid data for
                // this step, and the evaluator's own message is dropped.
                throw StepError("${step.symbol}: ${LocalizationManager.t("StepInvalidData")}")
            }
        }

        /** Result of the step named [symbol], computing it (and the steps it needs) once. */
        fun resolve(symbol: String): Double {
            done[symbol]?.let { return it }
            // add returns false for a symbol already being resolved: a's input "b" and b's input
            // "a" lead resolve(a) to resolve(b) and back to a, which fails here.
            if (!visiting.add(symbol)) throw StepError("$symbol: ${LocalizationManager.t("StepCircularReference")}")
            // Callers pass only keys of bySymbol (filtered refs, or the steps' own symbols), so
            // getValue finds the step.
            val step = bySymbol.getValue(symbol)
            // A variable with no stored value gets "", which valueOf rejects as invalid data;
            // these StepErrors are thrown outside the try below, so they keep their message.
            val values = step.variables.associate { it.name to valueOf(step, step.values[it.name] ?: "") }
            val names = step.variables.map { it.name }
            val result = try {
                when (step.formulaType) {
                    // Type 1 looks up only the first variable's value; a step with no variables
                    // gets null and so reports LookupNotFound.
                    1 -> names.getOrNull(0)?.let { LookupTableService.lookup2D(step.lookupData, values.getValue(it)) }
                    // Type 2 needs at least two variables; fewer gives null, which is reported as
                    // LookupNotFound.
                    2 -> if (names.size < 2) null
                        else LookupTableService.lookup3D(step.lookupData, values.getValue(names[0]), values.getValue(names[1]))
                    else -> ExpressionEvaluator.evaluate(step.expression, values)
                }
            } catch (e: Exception) {
                // Lookup and evaluator failures keep their own message, prefixed with the step
                // symbol.
                throw StepError("$symbol: ${e.message ?: "Error"}")
            } ?: throw StepError("$symbol: ${LocalizationManager.t("LookupNotFound")}")
            // The symbol leaves visiting only on success; after a failure the whole run is
            // abandoned.
            visiting.remove(symbol)
            done[symbol] = result
            return result
        }
    }

    /** Runs every step in order, then each final expression over all step results. */
    fun calculate(steps: List<StepItem>, expressions: List<String>): StepCalcResult {
        val run = Run(steps)
        try {
            // Steps already resolved as dependencies of earlier ones come from the cache, so each
            // step is computed once.
            steps.forEach { run.resolve(it.symbol) }
        } catch (e: StepError) {
            // done holds only the steps finished before the error, so callers get partial step
            // results.
            return StepCalcResult(run.done.toMap(), expressions.map { null }, e.message)
        }
        var error: String? = null
        val finals = expressions.map { expr ->
            if (expr.isBlank()) null
            else try {
                // Each final expression can use every step symbol as a variable.
                ExpressionEvaluator.evaluate(expr, run.done)
            } catch (e: Exception) {
                // Later failures are still evaluated to null, but only the first message is kept.
                if (error == null) error = "$expr: ${e.message ?: "Error"}"
                null
            }
        }
        return StepCalcResult(run.done.toMap(), finals, error)
    }
}
