/*
 * Solves a linear program over named variables with bounds, a linear objective and linear
 * constraints, and returns an LpResult. solve passes the problem to LpVertexSolver and turns its
 * status into the feasible, bounded and message fields. runSimplex is a two-phase tableau simplex.
 * It shifts each variable by its lower bound and builds slack, surplus and artificial columns.
 * Phase 1 drives the artificial columns toward zero, then phase 2 optimises on the same tableau
 * and basis, and the solution is shifted back and clamped to the bounds.
 */
package cn.altevel.service

/**
 * LP solver facade; [solve] delegates to [LpVertexSolver].
 */
object SimplexSolver {

    /**
     * Tolerance for comparing pivot entries, reduced costs and right-hand sides; the phase-1
     * feasibility check uses its own looser 1e-6.
     */
    private const val EPS = 1e-9

    data class LpVariable(val name: String, val min: Double, val max: Double, val integer: Boolean = false)

    /**
     * In runSimplex, op is read as "<=", ">=" or "="; any other op adds no row.
     */
    data class LpConstraint(val coeffs: Map<String, Double>, val op: String, val rhs: Double)

    data class LpResult(
        val feasible: Boolean,
        val bounded: Boolean,
        val values: Map<String, Double>,
        val objective: Double,
        val iterations: Int,
        val message: String
    )

    /**
     * Maps each status to fixed flags: OPTIMAL is feasible and bounded, INFEASIBLE is not feasible
     * with a NaN objective, and UNSUPPORTED reports neither flag, zero iterations and
     * LpVertexSolver's own message.
     */
    fun solve(
        variables: List<LpVariable>,
        objective: Map<String, Double>,
        maximize: Boolean,
        objectiveConst: Double = 0.0,
        constraints: List<LpConstraint> = emptyList()
    ): LpResult {
        val result = LpVertexSolver.solve(variables, objective, maximize, objectiveConst, constraints)
        return when (result.status) {
            LpVertexSolver.Status.OPTIMAL -> LpResult(true, true, result.values, result.objective, result.iterations, "Optimal")
            LpVertexSolver.Status.INFEASIBLE -> LpResult(false, true, emptyMap(), Double.NaN, result.iterations, "Infeasible")
            LpVertexSolver.Status.UNSUPPORTED -> LpResult(false, false, emptyMap(), Double.NaN, 0, LpVertexSolver.UNSUPPORTED)
        }
    }

    /**
     * 构建完整单纯形表，两相法求解。
     */
    private fun runSimplex(
        vars: List<LpVariable>,
        objective: Map<String, Double>,
        maximize: Boolean,
        objectiveConst: Double,
        constraints: List<LpConstraint>
    ): LpResult? {
        val n = vars.size
        if (n == 0) return null

        // 1. 预处理下界：变量 y = x - min >= 0
        val lowerMap = mutableMapOf<String, Double>()
        for (v in vars) lowerMap[v.name] = v.min

        // slackSign +1 marks a row that gets a slack column; -1 marks a surplus row that also
        // needs an artificial column to start the basis.
        data class Row(val coeffs: Map<String, Double>, val rhs: Double, val slackSign: Int) // slackSign: +1 for <=, -1 for >=

        val rows = mutableListOf<Row>()

        /** 辅助：构造 inequality 行，负 rhs 时翻转符号。 */
        fun addInequality(coeffs: Map<String, Double>, op: String, rhs: Double) {
            // 规范化为 rhs >= 0，并记录松弛变量符号
            var co = coeffs.toMutableMap()
            /**
             * Example: x + y >= 1 with x.min = 2 and y.min = 3 arrives with rhs -4, so the
             * coefficients are negated, r becomes 4 and sign flips to +1, giving -x - y <= 4 with
             * a plain slack.
             */
            var sign = if (op == ">=") -1 else +1
            var r = rhs
            if (r < -EPS) {
                co = co.mapValues { -it.value }.toMutableMap()
                r = -r
                sign = -sign
            }
            rows.add(Row(co, r, if (sign == +1) +1 else -1))
        }

        for (cons in constraints) {
            val coeffs = cons.coeffs
            var shift = 0.0
            // Substituting x = y + min moves sum(c * min) to the right-hand side; a name with no
            // matching variable shifts by 0.
            for ((vn, c) in coeffs) shift += c * (lowerMap[vn] ?: 0.0)
            val rhs = cons.rhs - shift

            // 原约束：lhs op rhs（axis x），转换到 y = x - L
            when (cons.op) {
                "<=" -> addInequality(coeffs, "<=", rhs)
                ">=" -> addInequality(coeffs, ">=", rhs)
                "=" -> {
                    // The equality becomes coeffs <= rhs plus -coeffs <= -rhs; for a positive rhs
                    // the second is normalised into coeffs >= rhs, a surplus row.
                    addInequality(coeffs, "<=", rhs)
                    // 等式拆分为两个不等式
                    val neg = mutableMapOf<String, Double>()
                    for ((vn, c) in coeffs) neg[vn] = -c
                    addInequality(neg, "<=", -rhs)
                }
            }
        }

        // 显式上界：y_i <= max - min
        for (v in vars) {
            val up = v.max - v.min
            // Infinite or NaN widths add no upper-bound row.
            if (!up.isInfinite() && !up.isNaN()) {
                rows.add(Row(mapOf(v.name to 1.0), up, +1))
            }
        }

        // With no rows at all, every variable is put at its lower bound and the result is marked
        // unbounded, whatever the objective.
        if (rows.isEmpty()) {
            // 无约束：返回下界并标记为无界
            val vals = mutableMapOf<String, Double>()
            for (v in vars) vals[v.name] = v.min
            return LpResult(true, false, vals, Double.NEGATIVE_INFINITY, 0, "Unbounded")
        }

        val m = rows.size

        // 2. 确定人工变量列偏移
        val artificialRows = rows.indices.filter { rows[it].slackSign == -1 }
        // Column layout: 0 until n are the shifted variables, n until n+m hold one slack or
        // surplus per row, then k artificial columns, then the rhs. For n = 2, m = 3, k = 1, the
        // artificial column is 5 and rhsCol is 6.
        val k = artificialRows.size
        val artStart = n + m
        val totalVars = artStart + k
        val rhsCol = totalVars

        // 3. 构建初始表格
        // 维度：m 行 x (totalVars+1) 列，目标行单独存放
        val tab = Array(m) { DoubleArray(totalVars + 1) }
        val basis = IntArray(m)
        val artColOf = IntArray(m) { -1 }
        for ((i, ri) in artificialRows.withIndex()) artColOf[ri] = artStart + i

        for (i in 0 until m) {
            val row = rows[i]
            for (j in 0 until n) {
                tab[i][j] = row.coeffs[vars[j].name] ?: 0.0
            }
            // 松弛/剩余变量列
            val slackCol = n + i
            tab[i][slackCol] = row.slackSign.toDouble()
            // 人工变量
            if (row.slackSign == -1) {
                val ac = artColOf[i]
                tab[i][ac] = 1.0
                // Every rhs is non-negative after normalisation, so slacks and artificials give a
                // feasible identity starting basis.
                basis[i] = ac
            } else {
                basis[i] = slackCol
            }
            tab[i][rhsCol] = row.rhs
        }

        // 目标行：先全部转换为最小化（内部），简化 pivot 时不必区分
        // 原始目标：maximize ? obj : -obj，内部我们统一改成求最小
        val objDir = if (maximize) 1.0 else -1.0

        // Set by runPhase and shared by both phases; phase 1 returns as soon as it is set.
        var unbounded = false

        /** 对 (leave, enter) 执行一次 Gauss-Jordan pivot，并更新目标行。 */
        fun pivot(leave: Int, enter: Int, objRow: DoubleArray) {
            // Divides the leaving row by its pivot entry, clears the entering column from every
            // other row and from objRow, and then makes enter the basic column of that row.
            val pivotVal = tab[leave][enter]
            // 归一化 pivot 行
            for (c in 0..rhsCol) tab[leave][c] /= pivotVal
            // 消元其他行
            for (i in 0 until m) {
                if (i == leave) continue
                val f = tab[i][enter]
                for (c in 0..rhsCol) tab[i][c] -= tab[leave][c] * f
            }
            // 消元目标行
            val f = objRow[enter]
            for (c in 0..rhsCol) objRow[c] -= tab[leave][c] * f
            basis[leave] = enter
        }

        /**
         * 运行单纯形阶段，返回 pivot 次数；
         * 若无界则置 unbounded 标志。
         */
        fun runPhase(objRow: DoubleArray): Int {
            var iter = 0
            while (true) {
                // 选取 reduced cost 最负的进入变量
                var enter = -1
                // Dantzig rule: picks the most negative reduced cost below -EPS; if none
                // qualifies, the current basis is taken as optimal.
                var minRc = -EPS
                for (c in 0 until rhsCol) {
                    val rc = objRow[c]
                    if (rc < minRc) {
                        minRc = rc
                        enter = c
                    }
                }
                if (enter == -1) return iter  // 最优

                // 最小比例法选离开变量（正分母 ratio）
                var leave = -1
                var minRatio = Double.POSITIVE_INFINITY
                for (i in 0 until m) {
                    val denom = tab[i][enter]
                    if (denom > EPS) {
                        val ratio = tab[i][rhsCol] / denom
                        // The strict less-than keeps the lowest row index on ties; only entries
                        // above EPS take part in the ratio test.
                        if (ratio < minRatio) {
                            minRatio = ratio
                            leave = i
                        }
                    }
                }
                if (leave == -1) {
                    unbounded = true  // 无界
                    return iter
                }

                pivot(leave, enter, objRow)
                iter++
            }
        }

        // ---------- Phase 1：最小化所有人工变量之和 ----------
        var iter1 = 0
        if (k > 0) {
            // Phase 1 目标行：minimize sum(artificial)
            val obj1 = DoubleArray(totalVars + 1)
            for (ri in artificialRows) {
                // Subtracting each artificial row, rhs included, gives phase-1 reduced costs for
                // the starting basis; zeroing the artificial columns then leaves them
                // non-entering.
                for (c in 0..totalVars) obj1[c] -= tab[ri][c]
            }
            for (ri in artificialRows) obj1[artColOf[ri]] = 0.0

            iter1 = runPhase(obj1)

            if (unbounded) {
                return LpResult(false, false, emptyMap(), Double.NaN, iter1, "Infeasible")
            }

            // 检查所有人工变量是否归零
            for (ri in artificialRows) {
                val ac = artColOf[ri]
                val pos = basis.indexOf(ac)
                // An artificial still basic with a value above 1e-6 means the constraints cannot
                // all hold.
                if (pos >= 0 && tab[pos][rhsCol] > 1e-6) {
                    return LpResult(false, true, emptyMap(), Double.NaN, iter1, "Infeasible")
                }
            }
        }

        // 若人工变量留在基底，则 pivot 出去
        val scratch = DoubleArray(totalVars + 1)
        for (ri in artificialRows) {
            val pos = basis.indexOf(artColOf[ri])
            if (pos >= 0) {
                for (col in 0 until totalVars) {
                    // Entries of -1 in artColOf never match a column index, so only real
                    // artificial columns are skipped.
                    if (col in artColOf) continue
                    if (kotlin.math.abs(tab[pos][col]) > EPS) {
                        // scratch takes the objective-row update, so this pivot leaves obj1 and
                        // obj2 untouched; if the row has no non-artificial entry above EPS, the
                        // artificial stays basic.
                        pivot(pos, col, scratch)
                        break
                    }
                }
            }
        }

        // ---------- Phase 2：求原问题 ----------
        // 目标行：对 objDir * obj 取反（因为我们要把目标行当作“最小化 -c^T x”）
        val obj2 = DoubleArray(totalVars + 1)
        for (j in 0 until n) {
            val c = objective[vars[j].name] ?: 0.0
            // Costs are stored as -c when maximising and +c when minimising, so a negative reduced
            // cost always marks an improving column.
            obj2[j] = -objDir * c
        }
        // 消元：使目标行基底列系数为 0
        for (i in 0 until m) {
            val bCol = basis[i]
            if (kotlin.math.abs(obj2[bCol]) > EPS) {
                for (c in 0..totalVars) obj2[c] -= obj2[bCol] * tab[i][c]
            }
        }

        // Any value of LP_DEBUG, even empty, enables printing of the basis and the phase-2 row.
        if (System.getenv("LP_DEBUG") != null) {
            println("[LP] maximize=$maximize n=$n m=$m k=$k basis=${basis.toList()}")
            println("[LP] phase2=${(0..totalVars).joinToString(",") { "%.5f".format(obj2[it]) }}")
        }
        val iter2 = runPhase(obj2)

        if (unbounded) {
            // An unbounded phase 2 reports the objective as negative infinity for both directions.
            return LpResult(true, false, emptyMap(), Double.NEGATIVE_INFINITY, iter1 + iter2, "Unbounded")
        }

        // 提取解
        val values = mutableMapOf<String, Double>()
        for (j in 0 until n) {
            val pos = basis.indexOf(j)
            val v = if (pos >= 0) tab[pos][rhsCol] else 0.0
            val min = vars[j].min
            val max = vars[j].max
            // A nonbasic variable has y = 0 and so comes out at its lower bound; each value is
            // shifted back and clamped into [min, max].
            values[vars[j].name] = (min + v).coerceIn(min, max)
        }
        var objVal = 0.0
        // The objective is evaluated on the returned original-scale values; names missing from
        // values count as 0.
        for ((vn, c) in objective) objVal += c * (values[vn] ?: 0.0)
        return LpResult(true, true, values, objVal + objectiveConst, iter1 + iter2, "Optimal")
    }
}
