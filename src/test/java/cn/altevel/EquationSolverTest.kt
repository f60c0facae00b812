/*
 * Unit tests of EquationSolver's solvers, covering their results and their localized error
 * messages for each equation type. Solutions are strings such as "x = 2". nums parses the text
 * after "= ", and assertNums compares the sorted values within 1e-6, so root order does not
 * matter. The language is set to English before every test, so the expected messages match.
 */
package cn.altevel

import cn.altevel.service.EquationSolver
import cn.altevel.service.LocalizationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** EquationSolver's rules and error paths for each of the seven equation types. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class EquationSolverTest {
    private val s = EquationSolver
    private fun t(key: String) = LocalizationManager.t(key)
    /**
     * Fails on any solution whose value part is not a number, such as the infinite-solutions text.
     */
    private fun nums(r: EquationSolver.SolveResult) = r.solutions.map { it.substringAfter("= ").toDouble() }
    private fun assertNums(expected: List<Double>, r: EquationSolver.SolveResult) {
        assertNull(r.error)
        val got = nums(r).sorted()
        assertEquals(expected.size, got.size)
        expected.sorted().zip(got).forEach { (e, g) -> assertEquals(e, g, 1e-6) }
    }

    /**
     * isEnglish is global state, so it is set again before each test.
     */
    @Before fun english() { LocalizationManager.isEnglish = true }

    @Test fun linear() {
        // The values fit a·x + b = c: 2x + 3 = 7 gives x = 2.
        assertEquals(listOf("x = 2"), s.solveLinear(2.0, 3.0, 7.0).solutions)
        // 0·x + 4 = 4 holds for every x; 0·x + 4 = 5 holds for none.
        assertEquals(listOf("x = ${t("EqInfinite")}"), s.solveLinear(0.0, 4.0, 4.0).solutions)
        assertEquals(t("EqNoSolution"), s.solveLinear(0.0, 4.0, 5.0).error)
    }

    @Test fun quadraticDoubleRootAndLinearFallback() {
        // x² - 2x + 1 = (x - 1)², so the root is listed once, with a double-root step note.
        val r = s.solveQuadratic(1.0, -2.0, 1.0)
        assertEquals(listOf("x = 1"), r.solutions)
        assertEquals(listOf(t("EqDoubleRoot")), r.steps)
        // a = 0 leaves 2x + 4 = 0
        assertEquals(listOf("x = -2"), s.solveQuadratic(0.0, 2.0, 4.0).solutions)
    }

    @Test fun cubicBranches() {
        // (x - 1)(x - 2)(x - 3).
        assertNums(listOf(1.0, 2.0, 3.0), s.solveCubic(1.0, -6.0, 11.0, -6.0)) // three real roots
        assertNums(listOf(1.0), s.solveCubic(1.0, 0.0, 0.0, -1.0))            // one real root
        // (x - 1)²(x + 2).
        assertNums(listOf(-2.0, 1.0, 1.0), s.solveCubic(1.0, 0.0, -3.0, 2.0)) // double root listed twice
        // 2(x - 2)³.
        assertNums(listOf(2.0), s.solveCubic(2.0, -12.0, 24.0, -16.0))        // triple root listed once
        assertNums(listOf(1.0, 2.0), s.solveCubic(0.0, 1.0, -3.0, 2.0))       // a = 0 -> quadratic
    }

    @Test fun systemWithZeroDeterminant() {
        // 2x + 2y = 4 repeats x + y = 2, giving infinitely many solutions; x + y = 2 and x + y = 3
        // give none.
        assertEquals(listOf("x, y = ${t("EqInfinite")}"), s.solveSystem2(1.0, 1.0, 2.0, 2.0, 2.0, 4.0).solutions)
        assertEquals(t("EqNoSolution"), s.solveSystem2(1.0, 1.0, 2.0, 1.0, 1.0, 3.0).error)
    }

    @Test fun exponential() {
        // 2·3^x = 18 gives 3^x = 9, so x = 2.
        assertNums(listOf(2.0), s.solveExponential(2.0, 3.0, 18.0))
        assertEquals(t("EqDomainError"), s.solveExponential(2.0, 1.0, 18.0).error)   // base 1
        assertEquals(t("EqDomainError"), s.solveExponential(2.0, -3.0, 18.0).error)  // negative base
        assertEquals(t("EqDomainError"), s.solveExponential(2.0, 3.0, -18.0).error)  // c/a <= 0
        // With a = 0, c = 0 leaves 0 = 0 for every x, while c = 1 leaves no solution.
        assertEquals(listOf("x = ${t("EqInfinite")}"), s.solveExponential(0.0, 3.0, 0.0).solutions)
        assertEquals(t("EqNoSolution"), s.solveExponential(0.0, 3.0, 1.0).error)
    }

    @Test fun parametric() {
        val nan = Double.NaN
        // NaN marks a target that is not given: 0 + 2t = 4 gives t = 2, and y = 0 + 1·2 = 2.
        assertEquals(listOf("t = 2", "x = 4", "y = 2"), s.solveParametric(0.0, 0.0, 2.0, 1.0, 4.0, nan).solutions)
        assertEquals(listOf("t = 2", "x = 4", "y = 2"), s.solveParametric(0.0, 0.0, 2.0, 1.0, 4.0, 2.0).solutions)
        assertEquals(t("EqNeedTarget"), s.solveParametric(0.0, 0.0, 2.0, 1.0, nan, nan).error)
        // The y target 5 disagrees with the y = 2 that t = 2 gives.
        assertEquals(t("EqInconsistent"), s.solveParametric(0.0, 0.0, 2.0, 1.0, 4.0, 5.0).error)
        // x stays at 1 when its step is 0, so the target 3 is never reached; with a start of 3
        // every t fits.
        assertEquals(t("EqNoSolution"), s.solveParametric(1.0, 0.0, 0.0, 1.0, 3.0, nan).error)
        assertEquals(listOf("t = ${t("EqInfinite")}"), s.solveParametric(3.0, 0.0, 0.0, 1.0, 3.0, nan).solutions)
    }

    @Test fun fractional() {
        // The values fit a/(x + b) = c: 6/(x + 1) = 2 gives x + 1 = 3, so x = 2.
        assertEquals(listOf("x = 2"), s.solveFractional(6.0, 1.0, 2.0).solutions)
        assertEquals(t("EqNoSolution"), s.solveFractional(6.0, 1.0, 0.0).error)
        assertEquals(t("EqNoSolution"), s.solveFractional(0.0, 1.0, 2.0).error)
        // 0/(x + 1) = 0 holds for every x except -1, where the denominator vanishes.
        assertEquals(t("EqInfinite") + "（x ≠ -1）", s.solveFractional(0.0, 1.0, 0.0).solutions.single().substringAfter("= "))
        // x + b = a/c vanishes within the tolerance
        assertEquals(t("EqDenominatorZero"), s.solveFractional(1e-8, 1.0, 1000.0).error)
    }
}
