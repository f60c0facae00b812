package cn.altevel.data.seed

import cn.altevel.service.StepCalcPlan
import cn.altevel.service.StepFormulaRef

object Gbt26281Initializer {

    private data class VarDef(
        val name: String,
        val displayName: String,
        val unit: String = "",
        val defaultVal: Double? = null,
        val description: String = ""
    )

    private data class FormulaDef(
        val categoryKey: String,
        val resultName: String,
        val name: String,
        val expression: String,
        val unit: String,
        val description: String,
        val variables: List<VarDef>
    )

    /** 步骤说明（inputs 可含 @结果名 占位） */
    private data class PlanStepSpec(
        val formulaName: String,
        val resultKey: String,
        val inputs: Map<String, String> = emptyMap()
    )

    private data class PlanFinalSpec(
        val name: String,
        val expression: String,
        val unit: String = ""
    )

    private data class PlanSpec(
        val name: String,
        val nameEn: String,
        val steps: List<PlanStepSpec>,
        val finals: List<PlanFinalSpec>
    )
    private val planSpecs: List<PlanSpec>

    // ── Build plan data ─────────────────────────────────────────────────

    fun buildPlans(idByName: Map<String, Long>): List<StepCalcPlan> {
        val plans = mutableListOf<StepCalcPlan>()
        /**
         * Ids advance even when a plan is dropped, so each spec keeps a fixed id by position; the
         * third spec always gets 2628100002.
         */
        var planId = 2628100000L
        for (spec in planSpecs) {
            val p = buildPlan(spec, idByName, planId++)
            if (p != null) plans.add(p)
        }
        return plans
    }

    /** 构建单个方案：`@结果名` 在 inputs / 末项表达式中替换为前步符号；无可用步骤时返回 null */
    private fun buildPlan(
        spec: PlanSpec,
        idByName: Map<String, Long>,
        planId: Long
    ): StepCalcPlan? {
        val steps = mutableListOf<StepFormulaRef>()
        val resultToSymbol = mutableMapOf<String, String>()
        for (stepSpec in spec.steps) {
            // Steps whose formula is not in idByName are skipped. Symbols come from steps.size, so
            // they stay contiguous after a skip.
            val fId = idByName[stepSpec.formulaName] ?: continue
            val symbol = symbolForIndex(steps.size)
            // Only earlier steps are in resultToSymbol, so a reference to a later or skipped step
            // resolves to an empty input.
            val resolvedInputs = stepSpec.inputs.mapValues { (_, expr) ->
                resolvePlaceholders(expr, resultToSymbol) ?: ""
            }
            steps.add(
                StepFormulaRef(
                    symbol = symbol,
                    formulaId = fId.toInt(),
                    formulaName = stepSpec.formulaName,
                    inputs = resolvedInputs
                )
            )
            // A repeated resultKey is overwritten, so later steps and the final expressions see
            // the newest step.
            resultToSymbol[stepSpec.resultKey] = symbol
        }
        if (steps.isEmpty()) return null
        val finalExprs = mutableListOf<String>()
        val finalNames = mutableListOf<String>()
        val finalUnits = mutableListOf<String>()
        for (fin in spec.finals) {
            // A final expression with any unknown reference is dropped whole, which keeps the
            // three lists index-aligned.
            val resolved = resolvePlaceholders(fin.expression, resultToSymbol) ?: continue
            finalExprs.add(resolved)
            finalNames.add(fin.name)
            finalUnits.add(fin.unit)
        }
        return StepCalcPlan(planId, spec.name, steps, finalExprs, finalNames, finalUnits, spec.nameEn)
    }

    /** 将表达式中的 @键名 替换为实际符号名；未知键返回 null */
    private fun resolvePlaceholders(expr: String, resultToSymbol: Map<String, String>): String? {
        if ('@' !in expr) return expr
        val out = StringBuilder()
        var i = 0
        while (i < expr.length) {
            if (expr[i] != '@') {
                out.append(expr[i])
                i++
                continue
            }
            val start = i + 1
            var j = start
            // The key is a run of letters, digits and '_': "@area*2" with area→b gives "b*2".
            while (j < expr.length && (expr[j].isLetterOrDigit() || expr[j] == '_')) j++
            val key = expr.substring(start, j)
            val sym = resultToSymbol[key] ?: return null
            out.append(sym)
            i = j
        }
        return out.toString()
    }

    /**
     * Index 0 gives "a" and 25 gives "z"; from 26 on the symbol is "f26", "f27" and so on.
     */
    private fun symbolForIndex(idx: Int): String =
        if (idx < 26) 'a'.plus(idx).toString() else "f$idx"
}
