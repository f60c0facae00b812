/*
 * Solves several small equation families in closed form and returns each answer as display strings
 * rather than numbers. All solvers share the tolerance EPS, treating anything within it of zero as
 * zero, and report either solution lines with optional step text or a localized error message
 * looked up through LocalizationManager. The cubic solver falls back to the quadratic one, and the
 * quadratic to the linear one, when the leading coefficient vanishes. Every number shown passes
 * through fmt, so near-zero and whole values print compactly.
 */
package cn.altevel.service

import java.util.Locale
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.cbrt
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.sqrt

object EquationSolver {
    private const val EPS = 1e-9

    /**
     * A failure is reported by setting error and leaving solutions empty; callers should check
     * error first.
     */
    data class SolveResult(
        val solutions: List<String> = emptyList(),
        val steps: List<String> = emptyList(),
        val error: String? = null
    )

    /**
     * Solves a·x + b = c, so with a=2, b=1, c=7 the result is x = (7 − 1) / 2 = 3. When a is zero,
     * the equation holds for every x if b equals c, and for none otherwise.
     */
    fun solveLinear(a: Double, b: Double, c: Double): SolveResult {
        if (abs(a) <= EPS) {
            return if (abs(b - c) <= EPS) {
                SolveResult(solutions = listOf("x = ${LocalizationManager.t("EqInfinite")}"))
            } else {
                SolveResult(error = LocalizationManager.t("EqNoSolution"))
            }
        }

        val x = (c - b) / a
        return SolveResult(
            solutions = listOf("x = ${fmt(x)}"),
            steps = listOf("x = (c - b) / a = ${fmt(x)}")
        )
    }

    fun solveQuadratic(a: Double, b: Double, c: Double): SolveResult {
        if (abs(a) <= EPS) {
            // With a gone, the equation is b·x + c = 0, which is a·x + b = c with the right side
            // 0, giving x = −c / b.
            return solveLinear(b, c, 0.0)
        }

        val d = b * b - 4 * a * c
        // re is the real part shared by the double root and by the complex pair.
        val re = -b / (2 * a)
        if (abs(d) <= EPS) {
            return SolveResult(
                solutions = listOf("x = ${fmt(re)}"),
                steps = listOf(LocalizationManager.t("EqDoubleRoot"))
            )
        }

        return if (d > 0) {
            val sq = sqrt(d)
            SolveResult(
                solutions = listOf(
                    "x\u2081 = ${fmt((-b + sq) / (2 * a))}",
                    "x\u2082 = ${fmt((-b - sq) / (2 * a))}"
                ),
                steps = listOf("\u0394 = ${fmt(d)} > 0")
            )
        } else {
            // Dividing by abs(2a) keeps the imaginary part non-negative, so x₁ always carries the
            // "+" sign even when a is negative; for a=1, b=2, c=5 it gives Δ = −16 and x = −1 ±
            // 2i.
            val im = sqrt(-d) / abs(2 * a)
            SolveResult(
                solutions = listOf(
                    "x\u2081 = ${fmt(re)} + ${fmt(im)}i",
                    "x\u2082 = ${fmt(re)} - ${fmt(im)}i"
                ),
                steps = listOf(LocalizationManager.t("EqComplexNote"))
            )
        }
    }

    fun solveCubic(a: Double, b: Double, c: Double, d: Double): SolveResult {
        if (abs(a) <= EPS) {
            return solveQuadratic(b, c, d)
        }

        // Dividing by a makes the cubic monic, which the depressed-cubic formulas below assume.
        val a1 = b / a
        val a2 = c / a
        val a3 = d / a
        val a1Sq = a1 * a1
        // Depressed cubic t³ + p·t + q = 0 with x = t - a1/3
        val p = a2 - a1Sq / 3.0
        // This is q = (2a1³ − 9a1a2 + 27a3) / 27; for x³ − 6x² + 11x − 6 it gives p = −1, q = 0,
        // disc = −1/27 and shift = 2.
        val q = (a1Sq * 2.0 * a1 - 9.0 * a1 * a2 + a3 * 27.0) / 27.0
        val disc = q * q / 4.0 + p * p * p / 27.0
        val shift = -a1 / 3.0

        val xs = when {
            disc > EPS -> {
                val sq = sqrt(disc)
                val half = -q / 2.0
                // One real root by Cardano's formula; cbrt accepts negative arguments, and the
                // complex pair is not reported.
                listOf(cbrt(half + sq) + cbrt(half - sq) + shift)
            }
            abs(disc) <= EPS -> {
                if (abs(q) > EPS) {
                    // With disc zero and q nonzero, u is the simple root and −u/2 the double root,
                    // which is listed twice.
                    val u = cbrt(-q / 2.0) * 2.0
                    listOf(u + shift, -u / 2.0 + shift, -u / 2.0 + shift)
                } else {
                    // p and q both zero leave a triple root at the shift.
                    listOf(shift)
                }
            }
            else -> {
                // Three real roots (trigonometric form)
                val m = sqrt(-p / 3.0) * 2.0
                // disc below zero forces p to be negative, so sqrt(−3/p) is defined; for the
                // example above, theta = π/6 and k = 0, 1, 2 give 3, 2 and 1.
                val theta = acos(q * 3.0 / (p * 2.0) * sqrt(-3.0 / p)) / 3.0
                (0..2).map { k -> cos(theta - k * 2.0 * PI / 3.0) * m + shift }
            }
        }

        return SolveResult(
            solutions = xs.map { "x = ${fmt(it)}" },
            steps = listOf("x\u00B3 + ${fmt(a1)}x\u00B2 + ${fmt(a2)}x + ${fmt(a3)} = 0")
        )
    }

    fun solveSystem2(a1: Double, b1: Double, c1: Double, a2: Double, b2: Double, c2: Double): SolveResult {
        // Cramer's rule for a1·x + b1·y = c1 and a2·x + b2·y = c2; with 1, 1, 3 and 1, −1, 1 it
        // gives det = −2, x = 2, y = 1.
        val det = a1 * b2 - a2 * b1
        if (abs(det) <= EPS) {
            // With a zero determinant, infinitely many solutions are reported only when both
            // numerator determinants also vanish and no equation reads 0 = c with c nonzero.
            val contradiction = (abs(a1) <= EPS && abs(b1) <= EPS && abs(c1) > EPS) || (abs(a2) <= EPS && abs(b2) <= EPS && abs(c2) > EPS)
            val hasSolution = !contradiction && abs(a1 * c2 - a2 * c1) <= EPS && abs(b1 * c2 - b2 * c1) <= EPS
            return if (hasSolution) {
                SolveResult(solutions = listOf("x, y = ${LocalizationManager.t("EqInfinite")}"))
            } else {
                SolveResult(error = LocalizationManager.t("EqNoSolution"))
            }
        }

        val x = (c1 * b2 - b1 * c2) / det
        val y = (a1 * c2 - a2 * c1) / det
        return SolveResult(solutions = listOf("x = ${fmt(x)}", "y = ${fmt(y)}"))
    }

    /**
     * Solves a·bˣ = c; with a=2, b=2, c=16, ratio 8 gives x = 3.
     */
    fun solveExponential(a: Double, b: Double, c: Double): SolveResult {
        if (abs(a) <= EPS) {
            return if (abs(c) <= EPS) {
                SolveResult(solutions = listOf("x = ${LocalizationManager.t("EqInfinite")}"))
            } else {
                SolveResult(error = LocalizationManager.t("EqNoSolution"))
            }
        }

        // ln(b) must exist and be nonzero, so the base has to be positive and different from 1.
        if (b <= EPS || abs(b - 1.0) <= EPS) {
            return SolveResult(error = LocalizationManager.t("EqDomainError"))
        }

        val ratio = c / a
        if (ratio <= EPS) {
            return SolveResult(error = LocalizationManager.t("EqDomainError"))
        }

        val x = ln(ratio) / ln(b)
        return SolveResult(
            solutions = listOf("x = ${fmt(x)}"),
            steps = listOf("x = ln(c/a) / ln(b) = ${fmt(x)}")
        )
    }

    /**
     * Finds the time t at which the point (x0 + vx·t, y0 + vy·t) reaches the target; a NaN target
     * marks an axis with no requirement.
     */
    fun solveParametric(
        x0: Double,
        y0: Double,
        vx: Double,
        vy: Double,
        targetX: Double,
        targetY: Double
    ): SolveResult {
        val wantX = !targetX.isNaN()
        val wantY = !targetY.isNaN()
        if (!wantX && !wantY) {
            return SolveResult(error = LocalizationManager.t("EqNeedTarget"))
        }

        val ts = mutableListOf<Double>()
        if (wantX) {
            // A stationary axis fits every t when it already sits on the target and fits none
            // otherwise, so it adds no candidate t.
            if (abs(vx) <= EPS) {
                if (abs(targetX - x0) > EPS) return SolveResult(error = LocalizationManager.t("EqNoSolution"))
            } else {
                ts.add((targetX - x0) / vx)
            }
        }
        if (wantY) {
            if (abs(vy) <= EPS) {
                if (abs(targetY - y0) > EPS) return SolveResult(error = LocalizationManager.t("EqNoSolution"))
            } else {
                ts.add((targetY - y0) / vy)
            }
        }

        // When both axes yield a time they must agree within EPS; if neither yields one, every t
        // matches.
        if (ts.size == 2 && abs(ts[0] - ts[1]) > EPS) {
            return SolveResult(error = LocalizationManager.t("EqInconsistent"))
        }
        if (ts.isEmpty()) {
            return SolveResult(solutions = listOf("t = ${LocalizationManager.t("EqInfinite")}"))
        }

        val t = ts.first()
        return SolveResult(
            solutions = listOf(
                "t = ${fmt(t)}",
                "x = ${fmt(x0 + vx * t)}",
                "y = ${fmt(y0 + vy * t)}"
            )
        )
    }

    /**
     * Solves a / (x + b) = c, so a=6, b=1, c=2 gives x = 3 − 1 = 2; with c and a both zero, any x
     * except the pole −b works.
     */
    fun solveFractional(a: Double, b: Double, c: Double): SolveResult {
        if (abs(c) <= EPS) {
            return if (abs(a) <= EPS) {
                SolveResult(solutions = listOf("x = ${LocalizationManager.t("EqInfinite")}\uff08x \u2260 ${fmt(-b)}\uff09"))
            } else {
                SolveResult(error = LocalizationManager.t("EqNoSolution"))
            }
        }
        if (abs(a) <= EPS) {
            return SolveResult(error = LocalizationManager.t("EqNoSolution"))
        }

        val x = a / c - b
        if (abs(x + b) <= EPS) {
            return SolveResult(error = LocalizationManager.t("EqDenominatorZero"))
        }

        return SolveResult(
            solutions = listOf("x = ${fmt(x)}"),
            steps = listOf("x = a/c - b = ${fmt(x)}")
        )
    }

    /**
     * NaN and infinities get symbols, values within EPS of zero print as 0, whole values below
     * 1e15 drop their decimals (3.0 → "3"), and the rest use 8 significant digits with a dot as
     * decimal separator whatever the device locale.
     */
    private fun fmt(v: Double): String {
        if (v.isNaN()) return "NaN"
        if (v.isInfinite()) return if (v > 0) "\u221E" else "-\u221E"
        val x = if (abs(v) < EPS) 0.0 else v
        if (x == floor(x) && abs(x) < 1e15) return x.toLong().toString()
        return "%.8g".format(Locale.US, x)
    }
}
