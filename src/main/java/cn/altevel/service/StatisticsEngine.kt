/*
 * Computes summary statistics for a list of numbers and fits one of six curve models to paired x/y
 * data. For `fit`, each model is reduced to coefficients: `linearFit` works on raw or
 * log-transformed values, `polynomialFit` solves normal equations, and the moving average is
 * computed directly. The chosen branch yields a formula string, a prediction at each input x and
 * curve points. The shared tail of `fit` then scores the predictions against the observed y as
 * residuals, SSE, R², Pearson r and RMSE. The object holds no state, so calls may come in any
 * order.
 */
package cn.altevel.service

import java.util.Locale
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sqrt

object StatisticsEngine {

    enum class FitType {
        Linear, Exponential, Logarithmic, Polynomial, Power, MovingAverage
    }

    data class DatasetStats(
        val count: Int,
        val mean: Double,
        val variance: Double,        // population variance
        val sampleVariance: Double,  // sample variance (N-1)
        val stdDev: Double,
        val min: Double,
        val max: Double,
        val median: Double,
        val sum: Double
    )

    /**
     * Residuals are observed minus predicted, in input order; the curve is 121 evenly spaced
     * samples across the x range for every model except MovingAverage.
     */
    data class FitResult(
        val type: FitType,
        val formula: String,
        val r2: Double,
        val pearsonR: Double,
        val rmse: Double,
        val sse: Double,
        val residuals: List<Double>,
        val curve: List<Pair<Double, Double>> // 拟合曲线采样点
    )

    /**
     * Needs a non-empty list, since the median step indexes into the sorted copy.
     */
    fun computeStats(values: List<Double>): DatasetStats {
        val n = values.size
        val mean = values.sum() / n
        val variance = values.sumOf { (it - mean) * (it - mean) } / n
        /**
         * With a single value the sample variance is set to 0.0 instead of dividing by n - 1 = 0.
         */
        val sampleVar = if (n > 1) values.sumOf { (it - mean) * (it - mean) } / (n - 1) else 0.0
        val sorted = values.sorted()
        /**
         * Odd n takes the middle element; even n averages the two middles, e.g. sorted [1, 2, 3,
         * 4] gives (2 + 3) / 2 = 2.5.
         */
        val median = if (n % 2 == 1) sorted[n / 2] else (sorted[n / 2 - 1] + sorted[n / 2]) / 2.0
        return DatasetStats(
            count = n,
            mean = mean,
            variance = variance,
            sampleVariance = sampleVar,
            stdDev = sqrt(variance),
            min = sorted.first(),
            max = sorted.last(),
            median = median,
            sum = values.sum()
        )
    }

    fun fit(
        xs: List<Double>,
        ys: List<Double>,
        type: FitType,
        degree: Int = 2,
        window: Int = 3
    ): FitResult {
        require(xs.size == ys.size && xs.size >= 2) { "Data size mismatch" }
        // Each branch yields formula, predictions aligned index-for-index with ys (the residual
        // step relies on this), and curve points.
        val (formula, predicted, curve) = when (type) {
            FitType.Linear -> {
                val (a, b) = linearFit(xs, ys)
                Triple(
                    "y = ${fmt(a)}x${signedTerm(b)}",
                    xs.map { a * it + b },
                    sampleCurve(xs, ys) { a * it + b }
                )
            }
            FitType.Exponential -> {
                require(ys.all { it > 0 }) { "y values must be positive" }
                val lnY = ys.map { ln(it) }
                // linearFit returns (slope, intercept), so fitting ln y against x gives ln y = b·x
                // + ln a, and exponentiating the intercept recovers a.
                val (b, lnA) = linearFit(xs, lnY)
                val a = exp(lnA)
                Triple(
                    "y = ${fmt(a)}·e^(${fmt(b)}x)",
                    xs.map { a * exp(b * it) },
                    sampleCurve(xs, ys) { a * exp(b * it) }
                )
            }
            FitType.Logarithmic -> {
                require(xs.all { it > 0 }) { "x values must be positive" }
                val lnX = xs.map { ln(it) }
                // Here slope a multiplies ln(x) and intercept b is the constant, which is why the
                // formula prints b first.
                val (a, b) = linearFit(lnX, ys)
                Triple(
                    "y = ${fmt(b)}${signedTerm(a, "·ln(x)")}",
                    xs.map { b + a * ln(it) },
                    sampleCurve(xs, ys) { b + a * ln(it) }
                )
            }
            FitType.Power -> {
                require(xs.all { it > 0 } && ys.all { it > 0 }) { "x and y values must be positive" }
                val lnX = xs.map { ln(it) }
                val lnY = ys.map { ln(it) }
                // Log-log fit: ln y = b·ln x + ln a, i.e. y = a·x^b.
                val (b, lnA) = linearFit(lnX, lnY)
                val a = exp(lnA)
                Triple(
                    "y = ${fmt(a)}·x^${fmt(b)}",
                    xs.map { a * it.pow(b) },
                    sampleCurve(xs, ys) { a * it.pow(b) }
                )
            }
            FitType.Polynomial -> {
                val coeffs = polynomialFit(xs, ys, degree)
                Triple(
                    polyFormula(coeffs),
                    xs.map { poly(coeffs, it) },
                    sampleCurve(xs, ys) { poly(coeffs, it) }
                )
            }
            FitType.MovingAverage -> {
                // A window below 1 is raised to 1, where each prediction equals its own y.
                val windowSize = window.coerceAtLeast(1)
                val preds = ys.indices.map { i ->
                    val s = (i - windowSize + 1).coerceAtLeast(0)
                    ys.subList(s, i + 1).average()
                }
                Triple(
                    "y = MA($windowSize)",
                    preds,
                    xs.zip(preds)
                )
            }
        }
        val residuals = ys.indices.map { ys[it] - predicted[it] }
        val sse = residuals.sumOf { it * it }
        val meanY = ys.average()
        val sst = ys.sumOf { (it - meanY) * (it - meanY) }
        // When every y is equal SST is near zero, so R² is reported as 0.0 rather than dividing by
        // it.
        val r2 = if (sst > 1e-12) 1 - sse / sst else 0.0
        val pearson = correlation(ys, predicted)
        val rmse = sqrt(sse / ys.size)
        return FitResult(type, formula, r2, pearson, rmse, sse, residuals, curve)
    }

    // 简单线性回归 y = ax + b
    private fun linearFit(xs: List<Double>, ys: List<Double>): Pair<Double, Double> {
        val n = xs.size
        val meanX = xs.average()
        val meanY = ys.average()
        var sxx = 0.0
        var sxy = 0.0
        for (i in 0 until n) {
            sxx += (xs[i] - meanX) * (xs[i] - meanX)
            sxy += (xs[i] - meanX) * (ys[i] - meanY)
        }
        // Example: xs [1, 2, 3] and ys [2, 4, 6] give meanX 2, meanY 4, sxx 2, sxy 4, so slope 2
        // and intercept 0. If all x are equal the slope becomes 0, leaving a flat line at meanY.
        val a = if (sxx > 1e-12) sxy / sxx else 0.0
        val b = meanY - a * meanX
        return a to b
    }

    // 多项式拟合（返回系数 a0, a1, ..., an）—— 正规方程法
    private fun polynomialFit(xs: List<Double>, ys: List<Double>, degree: Int): List<Double> {
        val n = degree.coerceAtLeast(1)
        val size = n + 1
        val matrix = Array(size) { DoubleArray(size + 1) }
        for (i in 0 until size) {
            for (j in 0 until size) {
                // Normal-equation entry: row i, column j holds Σx^(i+j); the extra last column
                // holds Σy·x^i.
                matrix[i][j] = xs.sumOf { x -> x.pow(i + j) }
            }
            matrix[i][size] = xs.indices.sumOf { idx -> ys[idx] * xs[idx].pow(i) }
        }
        // 高斯消元
        for (col in 0 until size) {
            var pivot = col
            for (r in col + 1 until size) {
                // Partial pivoting: the row with the largest absolute value in this column is
                // swapped into place before eliminating.
                if (abs(matrix[r][col]) > abs(matrix[pivot][col])) pivot = r
            }
            val tmp = matrix[col]; matrix[col] = matrix[pivot]; matrix[pivot] = tmp
            // Gauss–Jordan: the column is cleared in every other row, above and below, so the left
            // block ends diagonal.
            for (r in 0 until size) {
                if (r != col) {
                    val factor = matrix[r][col] / matrix[col][col]
                    for (k in col..size) matrix[r][k] -= factor * matrix[col][k]
                }
            }
        }
        // Each coefficient is its row's right-hand side divided by the diagonal entry.
        return (0 until size).map { i -> matrix[i][size] / matrix[i][i] }
    }

    /**
     * Horner's rule from the highest coefficient down: coeffs [1, 2, 3] at x = 2 give 3, then
     * 3·2+2 = 8, then 8·2+1 = 17.
     */
    private fun poly(coeffs: List<Double>, x: Double): Double =
        coeffs.foldRight(0.0) { c, acc -> acc * x + c }

    private fun polyFormula(coeffs: List<Double>): String {
        val parts = mutableListOf<String>()
        // Terms run from highest power to constant, skipping near-zero coefficients; the first
        // gets a bare minus and later ones a spaced sign, so [-1, 0, 2] becomes "y = 2·x^2 - 1".
        for (i in coeffs.indices.reversed()) {
            val c = coeffs[i]
            if (abs(c) < 1e-12) continue
            val term = when (i) {
                0 -> fmt(abs(c))
                1 -> "${fmt(abs(c))}x"
                else -> "${fmt(abs(c))}·x^$i"
            }
            parts.add(if (parts.isEmpty()) {
                if (c < 0) "-$term" else term
            } else {
                if (c < 0) " - $term" else " + $term"
            })
        }
        return "y = " + (if (parts.isEmpty()) "0" else parts.joinToString(""))
    }

    /**
     * The sign is rendered as a separate operator, so -3 becomes " - 3" rather than " + -3".
     */
    private fun signedTerm(value: Double, suffix: String = ""): String =
        if (value < 0) " - ${fmt(-value)}$suffix" else " + ${fmt(value)}$suffix"

    private fun sampleCurve(
        xs: List<Double>,
        ys: List<Double>,
        f: (Double) -> Double
    ): List<Pair<Double, Double>> {
        val minX = xs.minOrNull() ?: 0.0
        val maxX = xs.maxOrNull() ?: 1.0
        // Always 121 points; e.g. x from 0 to 12 gives step 0.1. If all x are equal, the samples
        // step upward by 1.0 from that x.
        val step = if (maxX > minX) (maxX - minX) / 120.0 else 1.0
        return (0..120).map { i ->
            val x = minX + i * step
            x to f(x)
        }
    }

    private fun correlation(a: List<Double>, b: List<Double>): Double {
        val meanA = a.average()
        val meanB = b.average()
        var cov = 0.0; var varA = 0.0; var varB = 0.0
        for (i in a.indices) {
            cov += (a[i] - meanA) * (b[i] - meanB)
            varA += (a[i] - meanA) * (a[i] - meanA)
            varB += (b[i] - meanB) * (b[i] - meanB)
        }
        val denom = sqrt(varA * varB)
        // Returns 0.0 when either series has near-zero spread, e.g. constant predictions.
        return if (denom > 1e-12) cov / denom else 0.0
    }

    private fun fmt(value: Double): String {
        if (value.isNaN() || value.isInfinite()) return "NaN"
        if (abs(value) < 1e-12) return "0"
        // Whole numbers below 1e15 print without decimals (2.0 gives "2"); others use six
        // significant digits with a US locale, so the decimal point is always a dot.
        if (value == kotlin.math.floor(value) && abs(value) < 1e15) {
            return value.toLong().toString()
        }
        return String.format(Locale.US, "%.6g", value)
    }
}
