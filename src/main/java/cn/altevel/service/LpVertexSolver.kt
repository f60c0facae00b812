/*
 * Solves a small linear program with only continuous, finitely bounded variables by checking every
 * candidate vertex of its feasible region. solve shifts each variable so its lower bound becomes
 * zero and turns each constraint into a coefficient row plus right-hand side. It then uses rref to
 * remove the equalities, leaving k free coordinates along null-space vectors. Each choice of k
 * inequalities is solved with solveSmall, the point is checked against all inequalities using
 * scaledTol, and the best objective wins. combinationCount caps the work before enumeration
 * starts.
 */
package cn.altevel.service

import kotlin.math.abs

/**
 * 可行域**顶点枚举** LP 求解器。
 *
 * **原理（顶点假设）**：线性规划的最优值必在可行域顶点达到。先用 Gauss-Jordan 消去全部 equality，
 * 在剩余自由坐标空间中从全部 inequality（含变量上下界）里选 k 条取交得到候选顶点，可行则算目标、择优。
 *
 * 适用范围：
 *  - 纯连续变量（无整数）；
 *  - 约束支持 = / <= / >=；所有变量范围有限；
 *  - 每变量原点平移 y = x − min 后，用主元法消去全部 equality，把等式吸收进新原点与零空间基；
 *    其后仅处理 inequality 与每变量上下界，顶点枚举规模 C(m_in, k) 超限时放弃。
 */
object LpVertexSolver {

    const val UNSUPPORTED = "LP_UNSUPPORTED"

    enum class Status { OPTIMAL, INFEASIBLE, UNSUPPORTED }

    /**
     * values holds unshifted variable values by name, and objective keeps its NaN default unless
     * solve reaches OPTIMAL; iterations counts the k-subsets tried, including singular ones.
     */
    data class Result(
        val status: Status,
        val values: Map<String, Double> = emptyMap(),
        val objective: Double = Double.NaN,
        val iterations: Int = 0,
        val note: String = "",
    )

    // 数值容差。
    private const val EPS = 1e-9
    /**
     * Absolute tolerance for bounds and equality consistency; scaledTol scales it for each
     * inequality row.
     */
    private const val FEAS_TOL = 1e-7   // 可行性容差
    /**
     * Upper limit on C(ineqM, k), the number of inequality subsets to try; larger problems return
     * UNSUPPORTED.
     */
    private const val MAX_ENUM = 400_000

    /**
     * 对一个纯连续 LP 做可行域顶点枚举。变量最小值通过原点平移吸收，返回值为原始变量取值。
     */
    fun solve(
        variables: List<SimplexSolver.LpVariable>,
        objective: Map<String, Double>,
        maximize: Boolean,
        objectiveConst: Double,
        constraints: List<SimplexSolver.LpConstraint>,
    ): Result {
        val n = variables.size
        if (n == 0) return Result(Status.UNSUPPORTED, note = "no variables")
        if (variables.any { it.integer }) return Result(Status.UNSUPPORTED, note = "integer variables")

        // 原点平移 y_i = x_i − lb_i（使 y_i≥0 已覆盖 x_i≥lb_i）；ub_i 直接作 y_i ≤ (ub_i − lb_i) 上界。
        val lb = DoubleArray(n) { variables[it].min }
        // A non-finite min or max makes this shifted bound infinite or NaN, so the check below
        // rejects both.
        val ub = DoubleArray(n) { variables[it].max - variables[it].min }
        if (ub.any { !it.isFinite() })
            return Result(Status.UNSUPPORTED, note = "unbounded range")

        // 约束系数行（含 RHS）。equality 单独抽出用于主元消元降顶点规模；inequality 留给枚举。
        val equalityRows = ArrayList<DoubleArray>()
        val inequalityRows = ArrayList<DoubleArray>()

        for (c in constraints) {
            val coef = DoubleArray(n + 1)
            for (i in 0 until n) coef[i] = c.coeffs[variables[i].name] ?: 0.0
            // Substituting x = y + lb moves a constant into the right-hand side: for 2x1 + x2 <=
            // 10 with lb = (1, 3), the row becomes 2y1 + y2 <= 5.
            coef[n] = c.rhs - (0 until n).sumOf { coef[it] * lb[it] }
            // >= rows are negated so that every inequality is stored as a <= row; any other
            // operator aborts.
            when (c.op) {
                "=" -> equalityRows.add(coef)
                "<=" -> inequalityRows.add(coef)
                ">=" -> inequalityRows.add(DoubleArray(n + 1) { -coef[it] })
                else -> return Result(Status.UNSUPPORTED, note = "op ${c.op}")
            }
        }
        // 每变量界本身就是线性不等式，先并入全部上界，再并入全部下界（y_i ≥ 0）。
        for (i in 0 until n) {
            // Bounds join the inequality list so they can also be the active constraints that
            // define a vertex; ineqM is therefore at least 2n.
            inequalityRows.add(DoubleArray(n + 1) { 0.0 }.also { it[i] = 1.0; it[n] = ub[i] }) // y_i ≤ ub_i
        }
        for (i in 0 until n) {
            inequalityRows.add(DoubleArray(n + 1) { 0.0 }.also { it[i] = -1.0 })            // −y_i ≤ 0
        }

        // ① Gauss-Jordan（部分主元）消去全部 equality，得零空间基；基点 + 基 张成可行仿射集。
        val eqMat = equalityRows.map { it.copyOf() }.toMutableList()
        val rref = rref(eqMat, n)
        val r = rref.first
        val rm = rref.second
        // 检测不一致 equalities（消减后出现 0 = nonzero 行）→ 无可行解。
        for (i in r until rm.size) {
            // A leftover row whose coefficients are all near zero but whose right-hand side
            // exceeds FEAS_TOL reads 0 = nonzero.
            if (abs(rm[i][n]) > FEAS_TOL && (0 until n).all { abs(rm[i][it]) < EPS })
                return Result(Status.INFEASIBLE, note = "inconsistent equalities")
        }
        // After Gauss-Jordan, the first entry above EPS in each rank row is its normalized pivot;
        // columns with no pivot become free coordinates.
        val pivotCol = IntArray(r) { row -> (0 until n).first { abs(rm[row][it]) > EPS } }
        val freeCols = (0 until n).filter { it !in pivotCol }
        val k = freeCols.size

        // 零空间基：Z[:, free_j] = e_{free_j} − Σ_k rm[k, free_j]·e_{pivot_k}（标准主元求解）。
        val eqBasePoint = DoubleArray(n) { i -> (0 until r).firstOrNull { pivotCol[it] == i }?.let { rm[it][n] } ?: 0.0 }
        // Each vector raises one free variable by 1 and moves each pivot variable by minus that
        // column's entry, so moving along it keeps the equalities satisfied.
        val z = Array(k) { f -> DoubleArray(n).also { v ->
            v[freeCols[f]] = 1.0
            for (row in 0 until r) v[pivotCol[row]] = -rm[row][freeCols[f]]
        } }
        // 目标值：c·x = objectiveConst + c·lb + c·y。
        val coeffArr = DoubleArray(n) { objective[variables[it].name] ?: 0.0 }
        // The constant absorbs the lb shift, so score can work on y directly.
        val objConst = objectiveConst + coeffArr.indices.sumOf { coeffArr[it] * lb[it] }

        // ② 剩余 inequality 在 free 空间的表达：A_ineq·(eqBasePoint + Σ_k x_k·z_k) ≤ b_ineq
        //    ⇒ α_ineq·x ≤ β_ineq，其中 α_ineq[f] = Σ_i ineq[i]·z[f][i]，β_ineq = ineq[−1] − Σ_i ineq[i]·eqBasePoint[i]。
        val ineqM = inequalityRows.size
        // Each inequality rewritten in free coordinates; a vertex is a point where k of them hold
        // with equality.
        val alphaIn = Array(ineqM) { i -> DoubleArray(k) { f -> (0 until n).sumOf { inequalityRows[i][it] * z[f][it] } } }
        val betaIn = DoubleArray(ineqM) { i ->
            inequalityRows[i][n] - (0 until n).sumOf { inequalityRows[i][it] * eqBasePoint[it] }
        }

        // ③ 组合数 C(ineqM, k) 超限则放弃枚举。
        if (k > 0) {
            // Example: 2 general inequalities, n = 4 and one equality give ineqM = 10 and k = 3,
            // so C(10, 3) = 120 subsets.
            val combCount = combinationCount(ineqM, k)
            if (combCount > MAX_ENUM) return Result(Status.UNSUPPORTED, note = "too many vertices")
        }

        var best = if (maximize) Double.NEGATIVE_INFINITY else Double.POSITIVE_INFINITY
        var bestX: DoubleArray? = null
        var iters = 0

        // 还原 free 向量 → 平移后的 y（应用零空间变换 + 上下界与 inequality 验证）。
        fun candidate(xFree: DoubleArray): DoubleArray? {
            val y = eqBasePoint.copyOf()
            for (f in 0 until k) for (i in 0 until n) y[i] += xFree[f] * z[f][i]
            for (i in 0 until n) if (y[i] < -FEAS_TOL || y[i] > ub[i] + FEAS_TOL) return null
            for (i in 0 until ineqM) {
                val lhs = (0 until k).sumOf { alphaIn[i][it] * xFree[it] }
                val tol = scaledTol(n, inequalityRows[i])
                if (lhs - betaIn[i] > tol) return null
            }
            return y
        }

        // 记录某可行点的目标值（已经通过 objConst 对齐最终原目标）。
        fun score(y: DoubleArray?) {
            if (y == null) return
            val obj = objConst + coeffArr.indices.sumOf { coeffArr[it] * y[it] }
            // A new point must improve by more than 1e-12, so the first of tied points is kept;
            // the first feasible point is always accepted.
            val better = if (maximize) obj > best + 1e-12 else obj < best - 1e-12
            if (bestX == null || better) {
                best = obj
                bestX = y
            }
        }

        // ④ k=0 时仅有基点一个候选；k≥1 时做 k 维组合回溯枚举。
        if (k == 0) {
            // With no free coordinates, the equalities fix a single point, which is only checked
            // for feasibility.
            score(candidate(DoubleArray(0)))
        } else {
            val sel = IntArray(k)
            fun recurse(start: Int, depth: Int) {
                if (depth == k) {                    // 已选满 k 条 → 在选定的 k 条活动约束上定 free 顶点
                    iters++
                    val A = Array(k) { d -> DoubleArray(k) { f -> alphaIn[sel[d]][f] } }
                    val b = DoubleArray(k) { d -> betaIn[sel[d]] }
                    // solveSmall pivots in place, which is acceptable because A and b are rebuilt
                    // for each subset.
                    val xFree = solveSmall(A, b) ?: return                 // 退化奇异 → 该组 k 条约束无唯一顶点
                    score(candidate(xFree))
                    return
                }
                // Indices rise strictly, so each subset is visited once; with ineqM = 5 and k = 2,
                // depth 0 picks 0..3 and depth 1 picks up to 4.
                val end = ineqM - (k - depth - 1)    // 剩余需选 (k − depth − 1)条，start 不得超过末可用索引
                for (idx in start until end) { sel[depth] = idx; recurse(idx + 1, depth + 1) }
            }
            recurse(0, 0)
        }

        // If no subset gives a feasible vertex, the result is INFEASIBLE; values undo the shift by
        // adding lb back.
        val xb = bestX ?: return Result(Status.INFEASIBLE, iterations = iters)
        val values = variables.indices.associate { variables[it].name to (lb[it] + xb[it]) }
        return Result(Status.OPTIMAL, values, best, iters)
    }

    // Gauss-Jordan（部分主元）到 reduced row echelon form；返回 (rank, 消元后的 m×(n+1) 矩阵)。
    private fun rref(rows: MutableList<DoubleArray>, n: Int): Pair<Int, List<DoubleArray>> {
        var r = 0
        for (c in 0 until n) {
            val pivotRow = (r until rows.size).maxByOrNull { abs(rows[it][c]) } ?: continue
            if (abs(rows[pivotRow][c]) <= EPS) continue
            val tmp = rows[r]; rows[r] = rows[pivotRow]; rows[pivotRow] = tmp
            val pivotVal = rows[r][c]
            for (j in 0..n) rows[r][j] /= pivotVal           // 归一化主元行
            for (i in rows.indices) {                       // 消去所有其他行的该列分量（Gauss-Jordan）
                if (i == r) continue
                val factor = rows[i][c]
                if (abs(factor) < EPS) continue
                for (j in 0..n) rows[i][j] -= factor * rows[r][j]
            }
            r++
        }
        return r to rows
    }

    // 以单条不等式的 max(|RHS|, Σ|系数|) 为尺度的相对可行性容差。
    private fun scaledTol(n: Int, row: DoubleArray): Double {
        // Example: for 2y1 − 3y2 <= 10 the scale is max(10, 5) = 10, giving 1e-6; a row with scale
        // below 1 keeps FEAS_TOL.
        val scale = maxOf(abs(row[n]), (0 until n).sumOf { abs(row[it]) })
        return FEAS_TOL * maxOf(1.0, scale)
    }

    // 小型 Gaussian elimination 求解 n 阶稠密方程组，无解/奇异返回 null。
    private fun solveSmall(a: Array<DoubleArray>, b: DoubleArray): DoubleArray? {
        // Runs forward elimination with row swaps on both a and b, then back substitution,
        // overwriting both arrays. Null means some column had no pivot above EPS, so the chosen
        // constraints do not meet in one point.
        val n = b.size
        for (i in 0 until n) {
            // 选当前列最大绝对值主元（部分主元，提升数值稳定性）
            var piv = -1
            var maxAbs = EPS
            for (r in i until n) if (abs(a[r][i]) > maxAbs) { maxAbs = abs(a[r][i]); piv = r }
            if (piv < 0) return null
            val rowTmp = a[i]; a[i] = a[piv]; a[piv] = rowTmp
            val rhsTmp = b[i]; b[i] = b[piv]; b[piv] = rhsTmp
            for (r in i + 1 until n) {
                val f = a[r][i] / a[i][i]
                if (abs(f) < EPS) continue
                for (cidx in i until n) a[r][cidx] -= f * a[i][cidx]
                b[r] -= f * b[i]
            }
        }
        val x = DoubleArray(n)
        for (i in n - 1 downTo 0) {
            var sum = b[i]
            for (j in i + 1 until n) sum -= a[i][j] * x[j]
            if (abs(a[i][i]) < EPS) return null
            x[i] = sum / a[i][i]
        }
        return x
    }

    // C(total, pick)；中间值超过 4,000,000 即提前返回当前值，避免溢出。
    private fun combinationCount(total: Int, pick: Int): Long {
        if (pick < 0 || pick > total) return 0L
        var c = 1L
        for (i in 1..pick) {
            // Multiplying before dividing keeps c exactly C(total − pick + i, i); C(10, 3) runs 8,
            // 36, 120. The early return is still above MAX_ENUM, so the caller still rejects.
            c = c * (total - pick + i) / i
            if (c > 4_000_000L) return c
        }
        return c
    }
}
