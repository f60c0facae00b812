/*
 * Checks SolverEngine.solve across its methods and goals, its input checks and constant handling,
 * LinearExprParser on its own, and SolverPdfReportGenerator with PdfDocument shadowed. Messages
 * and logs are compared through LocalizationManager keys, so the tests follow whichever language
 * is active. lp is the shared base problem, and each test derives variants of it with copy.
 * ShadowSolverPdf stands in for PdfDocument in the report test, counting pages and writing a short
 * text.
 */
package cn.altevel

import cn.altevel.service.LinearExprParser
import cn.altevel.service.LocalizationManager
import cn.altevel.service.SolverEngine
import cn.altevel.service.SolverEngine.Goal
import cn.altevel.service.SolverEngine.Method
import cn.altevel.service.SolverEngine.SolverConstraint
import cn.altevel.service.SolverEngine.SolverRequest
import cn.altevel.service.SolverEngine.SolverVariable
import cn.altevel.service.SolverPdfConstraint
import cn.altevel.service.SolverPdfReport
import cn.altevel.service.SolverPdfReportGenerator
import cn.altevel.service.SolverPdfVariable
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import java.io.OutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** SolverEngine's methods, checks and constants, LinearExprParser's rules, and the PDF report. */
@RunWith(RobolectricTestRunner::class)
class SolverEngineTest {
    private fun t(key: String) = LocalizationManager.t(key)
    private val xy = listOf(SolverVariable("x", 0.0, 0.0, 10.0), SolverVariable("y", 0.0, 0.0, 10.0))
    // max 3x + 2y with x + y <= 4, x + 3y <= 6, x <= 3: optimum x = 3, y = 1, objective 11.
    private val lp = SolverRequest(
        "3*x + 2*y", Goal.Max, null, xy,
        listOf(SolverConstraint("x + y", "<=", "4"), SolverConstraint("x + 3*y", "<=", "6"), SolverConstraint("x", "<=", "3"))
    )
    /**
     * solve is a suspend function, so it is run blocking on the test thread.
     */
    private fun solve(request: SolverRequest) = runBlocking { SolverEngine.solve(request) }

    @Test fun parserReadsLinearForms() {
        // 2x - x/2 = 1.5x, 3(y - 1) = 3y - 3, 2^2 = 4 and -(pi - pi) = 0, so the constant is -3 +
        // 4 = 1.
        val form = LinearExprParser.parse("2*x + 3*(y - 1) - x/2 + 2^2 + -(pi - pi)", setOf("x", "y"))
        assertEquals(mapOf("x" to 1.5, "y" to 3.0), form.coeffs)
        assertEquals(1.0, form.constant, 1e-12)
        // Terms that cancel leave no coefficient.
        assertEquals(emptyMap<String, Double>(), LinearExprParser.parse("x - x + 5", setOf("x")).coeffs)
    }

    @Test fun parserRefusesNonLinearAndBadText() {
        // Refused in turn: a product of variables, division by a variable, a power of a variable,
        // a variable exponent, a function of a variable, the unknown name z, an unclosed bracket,
        // division by zero, empty text, and two terms with no operator.
        for (text in listOf("x*y", "x/y", "x^2", "2^x", "sin(x)", "z + 1", "2*(x", "x/0", "", "x 2")) {
            val failed = runCatching { LinearExprParser.parse(text, setOf("x", "y")) }.isFailure
            assertTrue("'$text' should be refused", failed)
        }
    }

    @Test fun minGoalTurnsTheDirection() {
        // The screen test solves this problem for Max; Min gives the origin.
        assertEquals(0.0, solve(lp.copy(method = Method.SimplexLP, goal = Goal.Min)).objective, 1e-9)
        // Precision 0 passes the engine's checks and rounds no reported value away.
        val exact = solve(lp.copy(method = Method.SimplexLP, precision = 0.0))
        assertEquals(11.0, exact.objective, 1e-9)
        assertEquals(3.0, exact.values.getValue("x"), 1e-9)
        assertEquals(1.0, exact.values.getValue("y"), 1e-9)
    }

    @Test fun infeasibleProblemsAreReported() {
        // x + y >= 5 contradicts x + y <= 4, so no point is feasible.
        val request = lp.copy(constraints = lp.constraints + SolverConstraint("x + y", ">=", "5"))
        // The screen test covers the simplex; the search methods report through their own path.
        val result = solve(request.copy(method = Method.Evolutionary))
        assertFalse(result.success)
        assertEquals(t("SolverNoFeasible"), result.message)
        // The log is matched on the text before the {0} placeholder, since the rest is filled in
        // per constraint.
        assertTrue(result.logs.any { it.startsWith(t("SolverLogViolated").substringBefore("{0}")) })
    }

    @Test fun simplexRefusesWhatIsNotLinear() {
        val linearOnly = t("SolverLogSimplexLinearOnly")
        for (request in listOf(
            lp.copy(expression = "x*y"), lp.copy(goal = Goal.Target, target = 3.0),
            lp.copy(constraints = listOf(SolverConstraint("x", "<>", "1"))), lp.copy(constraints = listOf(SolverConstraint("x + y", "int")))
        )) {
            val result = solve(request.copy(method = Method.SimplexLP))
            assertEquals(t("SolverInvalidInput"), result.message)
            assertTrue(result.logs.contains(linearOnly))
        }
    }

    @Test fun integerVariablesFallBackToSearch() {
        // 2x + 2y <= 5 means x + y <= 2.5, so with integer variables the best x + y is 2.
        val request = lp.copy(
            method = Method.SimplexLP, expression = "x + y",
            variables = xy.map { it.copy(integer = true) }, constraints = listOf(SolverConstraint("2*x + 2*y", "<=", "5"))
        )
        // The integer variables make the simplex hand over to a search method, which the log
        // records.
        val result = solve(request)
        assertTrue(result.logs.contains(t("SolverLogLpFallback")))
        assertTrue(result.success)
        assertEquals(2.0, result.objective, 1e-9)
        // Each reported value equals its nearest integer.
        result.values.values.forEach { assertEquals(Math.rint(it), it, 1e-9) }
    }

    @Test fun targetGoalAndInvalidRequests() {
        // x^2 = 4 with x kept within 0..10 has the single solution x = 2.
        val target = solve(SolverRequest("x^2", Goal.Target, 4.0, listOf(SolverVariable("x", 1.0, 0.0, 10.0)), precision = 1e-4))
        assertTrue(target.success)
        assertEquals(2.0, target.values.getValue("x"), 1e-3)
        for (bad in listOf(
            lp.copy(expression = " "), lp.copy(variables = xy.map { it.copy(name = "x") }),
            lp.copy(variables = listOf(SolverVariable("1x", 0.0, 0.0, 1.0))), lp.copy(variables = listOf(SolverVariable("x", 0.0, 2.0, 1.0))),
            lp.copy(goal = Goal.Target), lp.copy(constraints = listOf(SolverConstraint("x", "=>", "1"))),
            lp.copy(constraints = listOf(SolverConstraint("x", "<=")))
        )) {
            assertEquals(t("SolverInvalidInput"), solve(bad).message)
        }
    }

    @Test fun constantsAreResolvedAndSubstituted() {
        // c depends on b, which is listed after it; k is small enough to print in E notation.
        val constants = mapOf("c" to "b*2", "b" to "1.5", "k" to "0.0001", "x" to "99")
        // c = b * 2 = 3 even though b is listed after c, so the objective becomes 3x + y + 0.0001.
        val result = solve(lp.copy(method = Method.SimplexLP, expression = "c*x + y + k", constants = constants))
        assertTrue(result.message, result.success)
        // x is a variable, so the constant x is ignored: 3*3 + 1 + 0.0001.
        assertEquals(10.0001, result.objective, 1e-6)
        // a refers to itself and d is empty, so neither resolves and both names appear in one
        // message.
        val unresolved = solve(lp.copy(constants = mapOf("a" to "a+1", "d" to "")))
        assertEquals(LocalizationManager.format("SolverConstantUnresolved", "a、d"), unresolved.message)
    }

    @Config(shadows = [ShadowSolverPdf::class])
    @Test fun pdfReportIsAPdf() {
        val report = SolverPdfReport(
            "P1", "3*x+2*y", t("SolverMax"), t("SolverSimplexLP"), "0.001", "", "note\nline",
            emptyList(), listOf(SolverPdfVariable("x", "0", "0", "10", false)), listOf(SolverPdfConstraint("x", "<=", "3")),
            t("SolverFound"), listOf("x" to "3"), "9", 4, List(80) { "log $it" }
        )
        // Under ShadowSolverPdf, generate draws on bitmap-backed pages and the output is the stub
        // text.
        val bytes = SolverPdfReportGenerator.generate(report)
        // The 80 log lines do not fit on the first page.
        assertEquals("%PDF pages=3", String(bytes, Charsets.US_ASCII))
    }
}

/** PdfDocument has no native engine under Robolectric: pages draw on bitmaps, writeTo writes a stub. */
@Implements(PdfDocument::class)
class ShadowSolverPdf {
    /**
     * Counts startPage calls for one document, reported by writeTo.
     */
    private var pages = 0

    @Implementation fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        pages++
        val page = PdfDocument.Page::class.java.getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
        page.isAccessible = true
        // Each page draws on a Canvas backed by a bitmap of the page's own size, so the
        // generator's drawing calls have a real target.
        return page.newInstance(Canvas(Bitmap.createBitmap(info.pageWidth, info.pageHeight, Bitmap.Config.ARGB_8888)), info)
    }

    @Implementation fun finishPage(page: PdfDocument.Page) {}

    /**
     * Writes "%PDF pages=" followed by the count as the whole output, which the test compares byte
     * for byte.
     */
    @Implementation fun writeTo(out: OutputStream) = out.write("%PDF pages=$pages".toByteArray())

    @Implementation fun close() {}
}
