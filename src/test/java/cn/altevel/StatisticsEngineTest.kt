/*
 * Checks StatisticsEngine's summary statistics and curve fits against data whose answers are known
 * in closed form. Exact data must fit with r2 and Pearson r of 1 and zero residuals, through the
 * shared assertExact. The edge cases cover a single value, mismatched lengths, constant y, values
 * outside a fit's domain and the moving-average window.
 */
package cn.altevel

import cn.altevel.service.StatisticsEngine
import cn.altevel.service.StatisticsEngine.FitType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.pow

/** StatisticsEngine's statistics and each fit type, with their edges. */
class StatisticsEngineTest {
    private val e = StatisticsEngine
    private val xs = listOf(1.0, 2.0, 3.0, 4.0, 5.0)

    /**
     * Also pins the sampled curve to 121 points for the fit types checked with it.
     */
    private fun assertExact(fit: StatisticsEngine.FitResult) {
        assertEquals(1.0, fit.r2, 1e-9)
        assertEquals(1.0, fit.pearsonR, 1e-9)
        fit.residuals.forEach { assertEquals(0.0, it, 1e-9) }
        assertEquals(121, fit.curve.size)
    }

    @Test fun datasetStats() {
        // For 9, 1, 8, 3: mean 21/4 = 5.25, median (3 + 8)/2 = 5.5, squared deviations sum to
        // 44.75, so variance 44.75/4 = 11.1875 and sample variance 44.75/3 ≈ 14.9167.
        val s = e.computeStats(listOf(9.0, 1.0, 8.0, 3.0))
        assertEquals(4, s.count); assertEquals(5.25, s.mean, 1e-12); assertEquals(5.5, s.median, 1e-12)
        assertEquals(11.1875, s.variance, 1e-12); assertEquals(14.916666666, s.sampleVariance, 1e-8)
        assertEquals(1.0, s.min, 0.0); assertEquals(9.0, s.max, 0.0); assertEquals(21.0, s.sum, 0.0)
    }

    @Test fun singleValue() {
        val s = e.computeStats(listOf(5.0))
        // The sample variance, which would divide by n - 1 = 0 here, is reported as 0.
        assertEquals(5.0, s.median, 0.0); assertEquals(0.0, s.variance, 0.0); assertEquals(0.0, s.sampleVariance, 0.0)
        assertThrows(IllegalArgumentException::class.java) { e.fit(listOf(5.0), listOf(1.0), FitType.Linear) }
        assertThrows(IllegalArgumentException::class.java) { e.fit(xs, xs.take(4), FitType.Linear) }
    }

    @Test fun linearAndConstant() {
        val fit = e.fit(xs, xs.map { 3 - 2 * it }, FitType.Linear)
        assertEquals("y = -2x + 3", fit.formula)
        assertEquals(1.0, fit.r2, 1e-9); assertEquals(0.0, fit.rmse, 1e-12); assertEquals(0.0, fit.sse, 1e-12)
        // Constant y: no variance to explain, R2 and r are reported as 0.
        val flat = e.fit(xs, xs.map { 4.0 }, FitType.Linear)
        assertEquals("y = 0x + 4", flat.formula); assertEquals(0.0, flat.r2, 0.0); assertEquals(0.0, flat.pearsonR, 0.0)
    }

    @Test fun exponentialLogarithmicPower() {
        assertExact(e.fit(xs, xs.map { 2 * exp(0.5 * it) }, FitType.Exponential))
        assertExact(e.fit(xs, xs.map { 1 + 2 * ln(it) }, FitType.Logarithmic))
        // Data built from each model's own form, 2e^(0.5x), 1 + 2 ln x and 3x^2, must be fit
        // without error.
        assertExact(e.fit(xs, xs.map { 3 * it.pow(2) }, FitType.Power))
    }

    @Test fun negativeValuesForLogAndPower() {
        val neg = listOf(-1.0, 2.0, 3.0)
        val pos = listOf(1.0, 2.0, 3.0)
        // Logarithmic needs x > 0, power needs x and y > 0, exponential needs y > 0; one negative
        // value is enough to throw.
        assertThrows(IllegalArgumentException::class.java) { e.fit(neg, pos, FitType.Logarithmic) }
        assertThrows(IllegalArgumentException::class.java) { e.fit(neg, pos, FitType.Power) }
        assertThrows(IllegalArgumentException::class.java) { e.fit(pos, neg, FitType.Power) }
        assertThrows(IllegalArgumentException::class.java) { e.fit(pos, neg, FitType.Exponential) }
    }

    @Test fun polynomial() {
        val x = listOf(-2.0, -1.0, 0.0, 1.0, 2.0)
        val fit = e.fit(x, x.map { it * it - 2 }, FitType.Polynomial, degree = 2)
        assertExact(fit)
    }

    @Test fun movingAverageTrailingWindow() {
        // Window 2 averages each point with the one before, and the first keeps its own value:
        // curve 2, (2+4)/2 = 3, 5, 7, so residuals y minus curve are 0, 1, 1, 1.
        val fit = e.fit(listOf(1.0, 2.0, 3.0, 4.0), listOf(2.0, 4.0, 6.0, 8.0), FitType.MovingAverage, window = 2)
        assertEquals("y = MA(2)", fit.formula)
        assertEquals(listOf(0.0, 1.0, 1.0, 1.0), fit.residuals)
        assertEquals(listOf(1.0 to 2.0, 2.0 to 3.0, 3.0 to 5.0, 4.0 to 7.0), fit.curve)
        // A window below 1 counts as 1: every point is its own average.
        assertEquals(listOf(0.0, 0.0, 0.0, 0.0), e.fit(listOf(1.0, 2.0, 3.0, 4.0), listOf(2.0, 4.0, 6.0, 8.0), FitType.MovingAverage, window = 0).residuals)
    }
}
