/*
 * Optimizes one expression over bounded named variables, to maximize it, minimize it or hit a
 * target value, subject to textual constraints. solveBlocking first resolves the helper constants
 * and substitutes them into the expression and constraint texts, then validates the request. After
 * that it either hands the problem to SimplexSolver or runs a seeded search whose candidates all
 * go through one scoring closure. A score adds the goal term to the summed constraint violation
 * times a large penalty, so constraint shortfalls outweigh the objective. Final values and
 * objective are rounded to the request's precision and returned with a localized message and a
 * list of log lines.
 */
package cn.altevel.service

import kotlin.math.pow
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Holds no mutable state between calls; each solve builds its own logs and its own fixed-seed
 * random generator, so identical requests give identical results.
 */
object SolverEngine {
    /**
     * Weight on summed constraint violation in every score: a shortfall of 0.001 adds 1e6, which
     * normally dwarfs differences in the goal term.
     */
    private const val PENALTY = 1e9
    /**
     * A constraint whose op is outside this set fails isValidConstraint; the ops in binaryOps need
     * a non-blank right side, while those in unaryOps only read the left side.
     */
    internal val allowedOps = setOf(">", ">=", "<", "<=", "=", "<>", "int", "bin", "diff")
    private val binaryOps = setOf(">", ">=", "<", "<=", "=", "<>", "diff")
    private val unaryOps = setOf("int", "bin")

    /**
     * Every candidate is clamped to [min, max] by fixIntegers; when integer is true the value is
     * rounded first and then clamped.
     */
    data class SolverVariable(
        val name: String,
        val initial: Double,
        val min: Double,
        val max: Double,
        val integer: Boolean = false
    )

    /**
     * right is ignored for int and bin, which constrain the left expression alone.
     */
    data class SolverConstraint(
        val left: String,
        val op: String,
        val right: String = ""
    )

    /**
     * Target scores the squared distance to SolverRequest.target, and validate rejects a Target
     * request whose target is null.
     */
    enum class Goal { Max, Min, Target }

    /** 求解方法 */
    enum class Method { GRGNonlinear, SimplexLP, Evolutionary }

    /**
     * precision serves as the tolerance for constraint checks, as the success margin for Target,
     * and as the rounding step for output; population is the number of GRG start points;
     * localIterations caps refinement rounds per start.
     */
    data class SolverRequest(
        val expression: String,
        val goal: Goal,
        val target: Double?,
        val variables: List<SolverVariable>,
        val constraints: List<SolverConstraint> = emptyList(),
        val method: Method = Method.GRGNonlinear,
        val precision: Double = 1e-6,
        val population: Int = 40,
        val localIterations: Int = 200,
        /** 辅助常量（原始文本） */
        val constants: Map<String, String> = emptyMap()
    )

    /**
     * On failure, values is empty and objective is NaN; iterations counts evaluated candidates on
     * the heuristic path or the LP solver's iterations on the simplex path.
     */
    data class SolverResult(
        val values: Map<String, Double>,
        val objective: Double,
        val iterations: Int,
        val success: Boolean,
        val message: String,
        val logs: List<String> = emptyList()
    )

    /**
     * Moves the CPU-bound search onto the Default dispatcher so a suspending caller's thread is
     * not held while it runs.
     */
    suspend fun solve(request: SolverRequest): SolverResult = withContext(Dispatchers.Default) {
        solveBlocking(request)
    }

    /** 同步求解核心 */
    internal fun solveBlocking(input: SolverRequest): SolverResult {
        val logs = mutableListOf<String>()

        // 辅助常量解析（拓扑求值，无法求值的名字回传报错）；
        // 解析后代入所有表达式
        val (resolvedConstants, unresolved) = resolveConstants(input.constants)
        // Unresolved constants are reported before any validation, with every failing name joined
        // into one message.
        if (unresolved.isNotEmpty()) {
            return errorResult(
                LocalizationManager.format("SolverConstantUnresolved", unresolved.joinToString("、")), logs
            )
        }
        // From here on, every expression and constraint text holds numbers in place of constant
        // names.
        val request = withConstants(input, resolvedConstants)

        val invalid = validate(request)
        if (invalid != null) return invalid
        // Validation failures return without logs; the method line is logged only once the request
        // is valid.
        logs.add(LocalizationManager.format("SolverLogMethod", methodLabel(request.method)))

        // 单纯形法走线性 LP 专用求解器
        if (request.method == Method.SimplexLP) return solveSimplex(request, logs)

        // Fixed seed: the same request always follows the same random path.
        val random = Random(20260801)
        var best: Map<String, Double>? = null
        var bestScore = Double.POSITIVE_INFINITY
        var completed = 0
        var anyEvaluated = false

        // Candidates whose expression fails to evaluate are dropped without being counted, so
        // completed counts only evaluated points; because the test is a strict <, the first of
        // several equal scores is kept.
        fun consider(candidate: Map<String, Double>) {
            val valuesMap = fixIntegers(candidate, request)
            val raw = evaluateRaw(valuesMap, request) ?: return
            anyEvaluated = true
            completed++
            val score = goalScore(raw, request) + totalViolation(valuesMap, request.constraints, request) * PENALTY
            if (score < bestScore) {
                bestScore = score
                best = valuesMap
            }
        }

        when (request.method) {
            Method.GRGNonlinear -> grgSearch(request, random) { consider(it) }
            Method.SimplexLP -> simplexSearch(request) { consider(it) }
            Method.Evolutionary -> evolutionarySearch(request, random) { consider(it) }
        }
        // Logs the number of evaluated candidates, not search rounds.
        logs.add(LocalizationManager.format("SolverLogIterations", completed))

        // Reached when the expression threw or failed at every candidate the search produced.
        if (!anyEvaluated) {
            return SolverResult(emptyMap(), Double.NaN, completed, false, LocalizationManager.t("SolverInvalidInput"), logs)
        }
        val values = best ?: emptyMap()
        // Feasibility is re-checked with the tolerant per-constraint test rather than read from
        // the penalty score, so a point can win the score yet still be reported infeasible.
        val feasible = constraintsSatisfied(values, request.constraints, request)
        if (!feasible) logs.addAll(violationLogs(values, request.constraints, request))
        val raw = evaluateRaw(values, request) ?: Double.NaN
        // Example with target 10 and precision 1e-6: raw 10.0000005 counts as found, while raw
        // 10.01 gives SolverNotFound even though it was the best score.
        val found = feasible && when (request.goal) {
            Goal.Target -> {
                val t = request.target
                t != null && kotlin.math.abs(raw - t) <= request.precision
            }
            else -> !raw.isInfinite() && !raw.isNaN()
        }
        // Infeasibility takes priority over the found/not-found message.
        val message = when {
            !feasible -> LocalizationManager.t("SolverNoFeasible")
            found -> LocalizationManager.t("SolverFound")
            else -> LocalizationManager.t("SolverNotFound")
        }
        return SolverResult(
            values.mapValues { roundToPrecision(it.value, request) },
            roundToPrecision(raw, request),
            completed,
            found,
            message,
            logs
        )
    }

    /** 线性 LP 求解；求解器报告不支持时回退 GRG */
    private fun solveSimplex(request: SolverRequest, logs: MutableList<String>): SolverResult {
        // The LP path has no target mode, so a Target goal is rejected here with a log line and is
        // never retried by GRG.
        if (request.goal == Goal.Target) {
            logs.add(LocalizationManager.t("SolverLogSimplexLinearOnly"))
            return errorResult(LocalizationManager.t("SolverInvalidInput"), logs)
        }
        val variableNames = request.variables.map { it.name }.toSet()
        val objective = try {
            LinearExprParser.parse(request.expression, variableNames)
        } catch (e: Exception) {
            logs.add(LocalizationManager.t("SolverLogSimplexLinearOnly"))
            return errorResult(LocalizationManager.t("SolverInvalidInput"), logs)
        }
        // Integer flags start from the variable definitions; int and bin constraints can add names
        // to these sets.
        val intNames = request.variables.filter { it.integer }.map { it.name }.toMutableSet()
        val binNames = mutableSetOf<String>()
        val lpConstraints = mutableListOf<SimplexSolver.LpConstraint>()
        for (constraint in request.constraints) {
            when (constraint.op) {
                "bin", "int" -> {
                    val expr = try {
                        LinearExprParser.parse(constraint.left, variableNames)
                    } catch (e: Exception) {
                        logs.add(LocalizationManager.t("SolverLogSimplexLinearOnly"))
                        return errorResult(LocalizationManager.t("SolverInvalidInput"), logs)
                    }
                    // The left side of int/bin must parse to terms in exactly one variable with
                    // zero constant, and that variable is the one flagged.
                    if (expr.coeffs.size != 1 || expr.constant != 0.0) {
                        logs.add(LocalizationManager.t("SolverLogSimplexLinearOnly"))
                        return errorResult(LocalizationManager.t("SolverInvalidInput"), logs)
                    }
                    val name = expr.coeffs.keys.first()
                    if (constraint.op == "bin") binNames.add(name) else intNames.add(name)
                }
                "=", "<=", ">=" -> {
                    val leftExpr = try {
                        LinearExprParser.parse(constraint.left, variableNames)
                    } catch (e: Exception) {
                        logs.add(LocalizationManager.t("SolverLogSimplexLinearOnly"))
                        return errorResult(LocalizationManager.t("SolverInvalidInput"), logs)
                    }
                    val rightExpr = try {
                        LinearExprParser.parse(constraint.right, variableNames)
                    } catch (e: Exception) {
                        logs.add(LocalizationManager.t("SolverLogSimplexLinearOnly"))
                        return errorResult(LocalizationManager.t("SolverInvalidInput"), logs)
                    }
                    // Moves every term to the left: "2*x + 3 <= y + 10" becomes coefficients {x:
                    // 2, y: -1} with right-hand side 10 - 3 = 7; near-zero coefficients are
                    // dropped so a term such as x - x cancels out.
                    val coeffs = (leftExpr.coeffs.keys + rightExpr.coeffs.keys).associateWith {
                        (leftExpr.coeffs[it] ?: 0.0) - (rightExpr.coeffs[it] ?: 0.0)
                    }.filterValues { kotlin.math.abs(it) > 1e-12 }
                    lpConstraints.add(
                        SimplexSolver.LpConstraint(coeffs, constraint.op, rightExpr.constant - leftExpr.constant)
                    )
                }
                else -> {
                    // Strict <, >, <> and diff have no LP form, so any of them rejects the whole
                    // request.
                    logs.add(LocalizationManager.t("SolverLogSimplexLinearOnly"))
                    return errorResult(LocalizationManager.t("SolverInvalidInput"), logs)
                }
            }
        }
        // A bin variable gets bounds [0, 1] and the integer flag, whatever its declared min and
        // max.
        val lpVariables = request.variables.map {
            SimplexSolver.LpVariable(
                it.name,
                if (binNames.contains(it.name)) 0.0 else it.min,
                if (binNames.contains(it.name)) 1.0 else it.max,
                it.integer || intNames.contains(it.name) || binNames.contains(it.name)
            )
        }
        // Target was rejected above, so every goal other than Min maximizes.
        val lpMaximize = request.goal != Goal.Min
        val result = SimplexSolver.solve(
            lpVariables, objective.coeffs, lpMaximize, objective.constant, lpConstraints
        )
        logs.add(LocalizationManager.format("SolverLogIterations", result.iterations))
        if (result.message == LpVertexSolver.UNSUPPORTED) {
            // LP 求解器不支持 → 回退 GRG非线性法，记录原因到日志
            logs.add(LocalizationManager.t("SolverLogLpFallback"))
            // This re-enters with the substituted request, so constants are resolved again.
            // Validation also runs again. Switching the method to GRG keeps the call from coming
            // back here. The search starts a log of its own, so the lines so far are put before it.
            val fallback = solveBlocking(request.copy(method = Method.GRGNonlinear))
            return fallback.copy(logs = logs + fallback.logs)
        }
        // Infeasible LP: the log gets diagnostics from a separate search, and no values are
        // returned.
        if (!result.feasible) {
            // 真不可行：出人话诊断（挑最接近可行区的点 +
            // 逐条：约束文本 违反量），让用户知道为什么、下一步改哪
            logs.addAll(infeasibleDiagnostics(request))
            return SolverResult(emptyMap(), Double.NaN, result.iterations, false, LocalizationManager.t("SolverNoFeasible"), logs)
        }
        // An unbounded objective returns no values and SolverNotFound.
        if (!result.bounded) {
            return SolverResult(emptyMap(), Double.NaN, result.iterations, false, LocalizationManager.t("SolverNotFound"), logs)
        }
        // The LP point is checked again against the original constraint texts with precision
        // tolerance before being reported as found.
        if (!constraintsSatisfied(result.values, request.constraints, request)) {
            // 单纯形点经校验不满足约束（伪线性约束兜底）→ 诚实标记可行性失败，不硬找可行点
            logs.add(LocalizationManager.t("SolverLogSimplexVerifyFailed"))
            logs.addAll(violationLogs(result.values, request.constraints, request))
            return SolverResult(emptyMap(), Double.NaN, result.iterations, false, LocalizationManager.t("SolverNoFeasible"), logs)
        }
        val values = result.values.mapValues { roundToPrecision(it.value, request) }
        return SolverResult(
            values, roundToPrecision(result.objective, request), result.iterations,
            true, LocalizationManager.t("SolverFound"), logs
        )
    }

    /** 真不可行诊断：挑最接近可行区的点，逐条指出违反的约束与量 */
    private fun infeasibleDiagnostics(request: SolverRequest): List<String> {
        // Uses the same seed as solveBlocking, so the diagnostics are reproducible.
        val random = Random(20260801)
        var closest: Map<String, Double>? = null
        var closestViolation = Double.POSITIVE_INFINITY
        // Runs GRG but ranks points by violation alone, ignoring the objective, to find the point
        // nearest to feasibility.
        grgSearch(request, random) { candidate ->
            val valuesMap = fixIntegers(candidate, request)
            evaluateRaw(valuesMap, request) ?: return@grgSearch
            val violation = totalViolation(valuesMap, request.constraints, request)
            if (violation < closestViolation) {
                closestViolation = violation
                closest = valuesMap
            }
        }
        // Nothing is logged if no point could be evaluated, or if a point with zero violation was
        // found.
        val values = closest ?: return emptyList()
        if (closestViolation <= 0.0) return emptyList()
        return violationLogs(values, request.constraints, request)
    }

    /**
     * iterations is 0 because these errors occur before or without a search.
     */
    private fun errorResult(message: String, logs: List<String>): SolverResult =
        SolverResult(emptyMap(), Double.NaN, 0, false, message, logs)

    private fun methodLabel(method: Method): String = when (method) {
        Method.GRGNonlinear -> LocalizationManager.t("SolverGRG")
        Method.SimplexLP -> LocalizationManager.t("SolverSimplexLP")
        Method.Evolutionary -> LocalizationManager.t("SolverEvolutionary")
    }

    /** Generalized Reduced Gradient(简化): 多起点 + 模式搜索本地细化 */
    private fun grgSearch(
        request: SolverRequest,
        random: Random,
        consider: (Map<String, Double>) -> Unit
    ) {
        // Attempt 0 starts from the initial values clamped to their bounds; every other attempt
        // starts from a uniform random point.
        repeat(request.population) { attempt ->
            val start = if (attempt == 0) {
                request.variables.associate { it.name to it.initial.coerceIn(it.min, it.max) }
            } else {
                randomPoint(request, random)
            }
            var current = fixIntegers(start, request)
            // A start point whose score cannot be computed skips this attempt entirely, without
            // calling consider.
            var currentScore = localScore(current, request) ?: return@repeat
            // The starting step is one twentieth of each variable's range with a floor at
            // precision: range [0, 10] gives 0.5, and a zero-width range gives exactly precision,
            // which never keeps the loop running.
            val steps = request.variables.map { kotlin.math.max(request.precision, (it.max - it.min) / 20.0) }.toDoubleArray()
            var iteration = 0
            // 步长仍大于精度时继续细化；一轮无改进则步长减半
            while (iteration < request.localIterations && steps.any { it > request.precision }) {
                var improved = false
                request.variables.forEachIndexed { index, variable ->
                    for (direction in listOf(steps[index], -steps[index])) {
                        val candidate = current.toMutableMap()
                        candidate[variable.name] = (candidate[variable.name] ?: variable.initial) + direction
                        // Rounding and clamping apply here too; for an integer variable a step
                        // below 0.5 rounds back to the same value and cannot improve the score.
                        val fixed = fixIntegers(candidate, request)
                        val score = localScore(fixed, request)
                        if (score != null && score < currentScore) {
                            currentScore = score
                            current = fixed
                            improved = true
                        }
                    }
                }
                // Every step is halved together, even on axes that recently improved.
                if (!improved) {
                    for (index in steps.indices) steps[index] *= 0.5
                }
                iteration++
            }
            // Only the refined end point of each start reaches consider.
            consider(current)
        }
    }

    /** 单纯形启发：对变量做坐标格点搜索 */
    private fun simplexSearch(
        request: SolverRequest,
        consider: (Map<String, Double>) -> Unit
    ) {
        val corner = request.variables.associate { it.name to it.initial.coerceIn(it.min, it.max) }
        consider(corner)
        val dimensions = request.variables.size
        val gridPoints = kotlin.math.max(2, (20000.0.pow(1.0 / dimensions)).toInt().coerceIn(2, 100))
        val point = mutableMapOf<String, Double>()
        fun visit(index: Int) {
            if (index == dimensions) {
                consider(point)
                return
            }
            val variable = request.variables[index]
            repeat(gridPoints) { step ->
                val ratio = if (gridPoints == 1) 0.0 else step.toDouble() / (gridPoints - 1)
                point[variable.name] = variable.min + ratio * (variable.max - variable.min)
                visit(index + 1)
            }
        }
        visit(0)
    }

    /** 进化搜索: 随机种群 + 最优保留 + 变异 */
    private fun evolutionarySearch(
        request: SolverRequest,
        random: Random,
        consider: (Map<String, Double>) -> Unit
    ) {
        // The size is fixed at 60 and does not use request.population.
        val populationSize = 60
        var population = mutableListOf<Map<String, Double>>()
        population.add(request.variables.associate { it.name to it.initial.coerceIn(it.min, it.max) })
        repeat(populationSize - 1) { population.add(randomPoint(request, random)) }

        // 80 generations; a generation in which no member scores is skipped and leaves the
        // population as it was.
        repeat(80) {
            val scored = population.mapNotNull { p -> localScore(p, request)?.let { p to it } }
            if (scored.isEmpty()) return@repeat
            val sorted = scored.sortedBy { it.second }
            // Elitism: only the single best member survives, and the rest are mutants of parents
            // drawn uniformly from all scored members, the best included.
            population = mutableListOf(sorted.first().first)
            while (population.size < populationSize) {
                val parent = sorted[random.nextInt(sorted.size)].first
                population.add(mutate(parent, request, random))
            }
        }
        // The last generation is not scored again here: consider receives the surviving elite plus
        // its 59 fresh mutants.
        population.forEach { consider(it) }
    }

    private fun mutate(parent: Map<String, Double>, request: SolverRequest, random: Random): Map<String, Double> {
        val child = parent.toMutableMap()
        request.variables.forEach { variable ->
            if (random.nextDouble() < 0.6) {
                val span = kotlin.math.max(1e-6, variable.max - variable.min)
                val delta = (random.nextDouble() - 0.5) * span * 0.4
                child[variable.name] = (child[variable.name] ?: variable.initial) + delta
            }
        }
        // Clamps and rounds the child back into bounds.
        return fixIntegers(child, request)
    }

    private fun validate(request: SolverRequest): SolverResult? {
        // Checks run in order and the first failure returns invalidResult, which carries no logs.
        if (request.expression.isBlank() || request.variables.isEmpty()) return invalidResult()
        val names = request.variables.map { it.name.trim() }
        // Each name must be an identifier that starts with a letter or an underscore.
        if (names.any { !it.matches(Regex("^[A-Za-z_][A-Za-z0-9_]*$")) }) return invalidResult()
        // Duplicate names would collide as map keys in the values map.
        if (names.toSet().size != names.size) return invalidResult()
        if (request.variables.any { it.min > it.max }) return invalidResult()
        if (request.goal == Goal.Target && request.target == null) return invalidResult()
        if (request.constraints.any { !isValidConstraint(it) }) return invalidResult()
        return null
    }

    /**
     * A constraint needs a non-blank left side and an op from allowedOps, and binary ops also need
     * a non-blank right side.
     */
    private fun isValidConstraint(constraint: SolverConstraint): Boolean {
        if (constraint.left.isBlank()) return false
        if (!allowedOps.contains(constraint.op)) return false
        if (binaryOps.contains(constraint.op) && constraint.right.isBlank()) return false
        if (unaryOps.contains(constraint.op)) return true
        return true
    }

    private fun invalidResult(): SolverResult =
        SolverResult(emptyMap(), Double.NaN, 0, false, LocalizationManager.t("SolverInvalidInput"))

    /**
     * Same formula as consider's score but without fixIntegers, so callers must pass points that
     * are already clamped where clamping matters.
     */
    private fun localScore(values: Map<String, Double>, request: SolverRequest): Double? {
        val raw = evaluateRaw(values, request) ?: return null
        return goalScore(raw, request) + totalViolation(values, request.constraints, request) * PENALTY
    }

    /**
     * Lower is always better: Max negates the value, and Target squares the error, so target 5 and
     * raw 7 give 4.
     */
    private fun goalScore(raw: Double, request: SolverRequest): Double = when (request.goal) {
        Goal.Target -> {
            val difference = raw - (request.target ?: 0.0)
            difference * difference
        }
        Goal.Max -> -raw
        Goal.Min -> raw
    }

    /**
     * 解析辅助常量：拓扑求值，可依赖已解常量；
     * 循环/无法求值的名字留空并回传，封口由调用方报错
     */
    private fun resolveConstants(raw: Map<String, String>): Pair<Map<String, Double>, List<String>> {
        val resolved = mutableMapOf<String, Double>()
        // Texts that parse as plain numbers are resolved at once; every other name waits in
        // pending.
        val pending = raw.filterNot { (_, value) -> value.trim().toDoubleOrNull() != null }.keys
            .toMutableSet()
        raw.forEach { (name, value) -> value.trim().toDoubleOrNull()?.let { resolved[name] = it } }
        var progressed = true
        // Repeats passes until a pass resolves nothing: a = "b*2" resolves once b = "3" is known,
        // while c = "d+1" with d = "c+1" never progresses and both names come back as unresolved.
        while (pending.isNotEmpty() && progressed) {
            progressed = false
            for (name in pending.toList()) {
                val expression = raw[name]?.trim().orEmpty()
                // An empty text is skipped on every pass, so it stays pending and is reported as
                // unresolved.
                if (expression.isEmpty()) continue
                val value = try {
                    ExpressionEvaluator.evaluate(expression, resolved)
                } catch (e: Exception) {
                    null
                }
                // NaN or infinite results count as unresolved, like evaluation errors.
                if (value != null && !value.isInfinite() && !value.isNaN()) {
                    resolved[name] = value
                    pending.remove(name)
                    progressed = true
                }
            }
        }
        return resolved to pending.toList()
    }

    /** 代入常量：变量名、pi/e 与后跟括号的函数名不替换 */
    private fun withConstants(input: SolverRequest, resolved: Map<String, Double>): SolverRequest {
        // With no constants, the request is returned unchanged.
        if (input.constants.isEmpty()) return input
        val variableNames = input.variables.map { it.name }.toSet()
        fun nextNonSpace(text: String, from: Int): Char? {
            var index = from
            while (index < text.length && text[index].isWhitespace()) index++
            return text.getOrNull(index)
        }
        fun substitute(text: String): String {
            if (text.isBlank()) return text
            // Variable names, pi and e (in any case) and names followed by "(" stay as they are; a
            // resolved constant becomes its value in parentheses, so "x^rate" with rate = -0.5
            // becomes "x^(-0.5)"; unknown names are left for the evaluator.
            return identifierPattern.replace(text) { match ->
                val word = match.value
                val lower = word.lowercase()
                when {
                    variableNames.contains(word) -> word
                    lower == "pi" || lower == "e" -> word
                    else -> {
                        // 名字后紧跟 `(`（可隔空格）按函数调用保守跳过
                        val next = nextNonSpace(text, match.range.last + 1)
                        if (next == '(') word
                        // Plain notation: the evaluator reads no exponent such as 1.0E-4.
                        else resolved[word]?.let { "(" + it.toBigDecimal().toPlainString() + ")" } ?: word
                    }
                }
            }
        }
        // Only expression and constraint texts are rewritten; bounds, initial values and target
        // are unchanged.
        return input.copy(
            expression = substitute(input.expression),
            constraints = input.constraints.map {
                it.copy(left = substitute(it.left), right = substitute(it.right))
            }
        )
    }

    private val identifierPattern = Regex("""[A-Za-z_][A-Za-z0-9_]*""")

    private fun evaluateRaw(values: Map<String, Double>, request: SolverRequest): Double? {
        return evaluateExpression(request.expression, values)
    }

    /**
     * Any exception from the evaluator becomes null, which callers treat as a rejected candidate
     * or a violated constraint.
     */
    private fun evaluateExpression(expression: String, values: Map<String, Double>): Double? {
        return try {
            ExpressionEvaluator.evaluate(expression, values)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Sums each constraint's shortfall; if a side cannot be evaluated, Double.MAX_VALUE is
     * returned, and times PENALTY that overflows to infinity, so such a point cannot beat
     * bestScore's starting value in consider.
     */
    private fun totalViolation(values: Map<String, Double>, constraints: List<SolverConstraint>, request: SolverRequest): Double {
        // Floored at 1e-9 so that a precision of 0 still leaves strict and <> margins.
        val precision = kotlin.math.max(request.precision, 1e-9)
        var violation = 0.0
        for (constraint in constraints) {
            val left = evaluateExpression(constraint.left, values) ?: return Double.MAX_VALUE
            // int measures distance to the nearest integer (2.3 gives 0.3), and bin measures
            // distance to the nearer of 0 and 1 (0.8 gives 0.2); strict ops require a margin of
            // precision, so x < 5 at x = 5 gives 1e-6.
            violation += when (constraint.op) {
                "int" -> kotlin.math.abs(left - Math.round(left))
                "bin" -> kotlin.math.min(kotlin.math.abs(left), kotlin.math.abs(left - 1.0))
                else -> {
                    val right = evaluateExpression(constraint.right, values) ?: return Double.MAX_VALUE
                    when (constraint.op) {
                        "<=" -> maxOf(0.0, left - right)
                        ">=" -> maxOf(0.0, right - left)
                        "<" -> maxOf(0.0, left - right + precision)
                        ">" -> maxOf(0.0, right - left + precision)
                        "=" -> kotlin.math.abs(left - right)
                        "<>", "diff" -> maxOf(0.0, precision - kotlin.math.abs(left - right))
                        else -> 0.0
                    }
                }
            }
        }
        return violation
    }

    private fun constraintsSatisfied(values: Map<String, Double>, constraints: List<SolverConstraint>, request: SolverRequest): Boolean {
        // An empty constraint list counts as satisfied.
        return constraints.all { constraintSatisfied(values, it, request) }
    }

    private fun constraintSatisfied(values: Map<String, Double>, constraint: SolverConstraint, request: SolverRequest): Boolean {
        // With precision 1e-6, x = 5.0000005 satisfies x <= 5, yet x = 4.9999995 fails x < 5,
        // because strict ops need a clearance of more than precision.
        val precision = kotlin.math.max(request.precision, 1e-9)
        val left = evaluateExpression(constraint.left, values) ?: return false
        if (constraint.op == "int") return kotlin.math.abs(left - Math.round(left)) <= precision
        if (constraint.op == "bin") return kotlin.math.abs(left) <= precision || kotlin.math.abs(left - 1.0) <= precision
        val right = evaluateExpression(constraint.right, values) ?: return false
        return when (constraint.op) {
            "<=" -> left <= right + precision
            ">=" -> left >= right - precision
            "<" -> left < right - precision
            ">" -> left > right + precision
            "=" -> kotlin.math.abs(left - right) <= precision
            "<>", "diff" -> kotlin.math.abs(left - right) > precision
            else -> false
        }
    }

    /**
     * 逐条不满足约束的量化诊断（出人话，给"下一步改哪"的依据）：
     * 约束文本 运算符 违反量 = 可度量的缺口，进求解日志
     */
    private fun violationLogs(
        values: Map<String, Double>,
        constraints: List<SolverConstraint>,
        request: SolverRequest
    ): List<String> {
        val logs = mutableListOf<String>()
        for (constraint in constraints) {
            // Only constraints that fail the tolerant check get a line.
            if (constraintSatisfied(values, constraint, request)) continue
            val left = evaluateExpression(constraint.left, values)
            val right = if (constraint.op == "int" || constraint.op == "bin") null
            else evaluateExpression(constraint.right, values)
            // The gap is rounded to six decimals, and "?" marks a side that cannot be evaluated;
            // for int the gap keeps its sign (2.7 gives -0.3), and for <= or < a positive gap
            // means left exceeds right.
            val gap: Any = when {
                left == null -> "?"
                constraint.op == "int" -> kotlin.math.round((left - Math.round(left)) * 1e6) / 1e6
                constraint.op == "bin" -> kotlin.math.round(kotlin.math.min(kotlin.math.abs(left), kotlin.math.abs(left - 1.0)) * 1e6) / 1e6
                right == null -> "?"
                constraint.op == "=" || constraint.op == "<>" || constraint.op == "diff" ->
                    kotlin.math.round(kotlin.math.abs(left - right) * 1e6) / 1e6
                constraint.op == "<=" || constraint.op == "<" ->
                    kotlin.math.round((left - right) * 1e6) / 1e6
                else -> kotlin.math.round((right - left) * 1e6) / 1e6
            }
            // Constraint texts are cut to 48 characters each to keep log lines short.
            logs.add(
                LocalizationManager.format(
                    "SolverLogViolated",
                    constraint.left.take(48), constraint.op, constraint.right.take(48), gap
                )
            )
        }
        return logs
    }

    private fun fixIntegers(values: Map<String, Double>, request: SolverRequest): Map<String, Double> {
        val variableMap = request.variables.associateBy { it.name }
        // Names that are not declared variables pass through unchanged.
        return values.mapValues { (name, value) ->
            val variable = variableMap[name] ?: return@mapValues value
            if (variable.integer) {
                Math.round(value).toDouble().coerceIn(variable.min, variable.max)
            } else {
                value.coerceIn(variable.min, variable.max)
            }
        }
    }

    private fun randomPoint(request: SolverRequest, random: Random): Map<String, Double> {
        return request.variables.associate {
            // Uniform within bounds, with integer variables rounded; the evolutionary search
            // scores these points without clamping them first.
            val value = it.min + random.nextDouble() * (it.max - it.min)
            it.name to if (it.integer) Math.round(value).toDouble() else value
        }
    }

    private fun roundToPrecision(value: Double, request: SolverRequest): Double {
        // Math.round would turn NaN into 0, so non-finite values skip rounding and stay
        // recognizable as failures.
        if (value.isNaN() || value.isInfinite()) return value
        // This rounds to the precision step. Precision 1e-6 turns 3.14159265 into 3.141593. As in
        // the constraint checks, a precision of 0 is taken as 1e-9.
        val factor = 1.0 / kotlin.math.max(request.precision, 1e-9)
        return Math.round(value * factor) / factor
    }
}
