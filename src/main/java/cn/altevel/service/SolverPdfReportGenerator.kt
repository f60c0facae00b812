/*
 * Renders a SolverPdfReport into an in-memory PDF of 595 by 842 point pages and returns its bytes.
 * The local helpers share a mutable cursor: y is the next baseline, and page and canvas are
 * swapped by newPageIfNeeded when the next block would pass BOTTOM. paragraph wraps text through
 * wrap and wrapText, then draws each piece with line, which reserves space before drawing.
 * Sections follow a fixed order: title, setup, optional note and constants, variables,
 * constraints, result, optional logs.
 */
package cn.altevel.service

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object SolverPdfReportGenerator {

    private const val PAGE_WIDTH = 595
    private const val PAGE_HEIGHT = 842
    private const val MARGIN = 40f
    /**
     * Lowest baseline allowed before a new page starts, leaving 42 points below it on an 842-point
     * page.
     */
    private const val BOTTOM = 800f

    fun generate(report: SolverPdfReport): ByteArray {
        val pdf = PdfDocument()
        // One PageInfo is reused for every page, so each carries page number 1.
        val pageInfo = PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, 1).create()
        var page = pdf.startPage(pageInfo)
        var canvas: Canvas = page.canvas
        // Starts 16 points below the margin because text is drawn upward from its baseline.
        var y = MARGIN + 16f

        val titlePaint = Paint().apply {
            color = Color.BLACK
            textSize = 20f
            typeface = Typeface.create("sans-serif", Typeface.BOLD)
        }
        val headPaint = Paint().apply {
            color = Color.rgb(15, 118, 110)
            textSize = 15f
            typeface = Typeface.create("sans-serif", Typeface.BOLD)
        }
        val bodyPaint = Paint().apply {
            color = Color.BLACK
            textSize = 11f
            typeface = Typeface.create("sans-serif", Typeface.NORMAL)
        }
        val metaPaint = Paint().apply {
            color = Color.DKGRAY
            textSize = 10f
            typeface = Typeface.create("sans-serif", Typeface.NORMAL)
        }
        val monoPaint = Paint().apply {
            color = Color.BLACK
            textSize = 10f
            typeface = Typeface.create("monospace", Typeface.NORMAL)
        }

        // Must run before drawing, since page, canvas and y are captured and callers draw on
        // whatever canvas is current afterward. Example: y at 790 with need 17 gives 807, over
        // 800, so the page is finished and y resets to 56.
        fun newPageIfNeeded(need: Float) {
            if (y + need > BOTTOM) {
                pdf.finishPage(page)
                page = pdf.startPage(pageInfo)
                canvas = page.canvas
                y = MARGIN + 16f
            }
        }

        fun line(text: String, paint: Paint, indent: Float = 0f) {
            // Line height is text size plus 6, so 17 points for body text and 16 for mono or meta
            // text.
            newPageIfNeeded(paint.textSize + 6f)
            canvas.drawText(text, MARGIN + indent, y, paint)
            y += paint.textSize + 6f
        }

        fun paragraph(text: String, paint: Paint, indent: Float = 0f) {
            // Blank text draws nothing, so empty optional fields leave no gap.
            if (text.isBlank()) return
            for (chunk in wrap(text, paint, indent)) line(chunk, paint, indent)
        }

        fun section(title: String) {
            y += 8f
            // Reserves 31 points (15 plus 16) while advancing only 25.
            newPageIfNeeded(headPaint.textSize + 16f)
            canvas.drawText(title, MARGIN, y, headPaint)
            y += headPaint.textSize + 10f
        }

        fun kv(label: String, value: String) {
            paragraph("$label: $value", bodyPaint)
        }

        // Title
        val titleSuffix = LocalizationManager.t("SolverPdfTitle")
        // English titles get a space between plan name and suffix; other languages join them
        // directly.
        val prefix = if (LocalizationManager.isEnglish) " " else ""
        paragraph("${report.planName}$prefix$titleSuffix", titlePaint)
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
        line("${LocalizationManager.t("PdfGeneratedTime")} $time", metaPaint)

        // Setup
        section(LocalizationManager.t("SolverPdfSetup"))
        kv(LocalizationManager.t("SolverObjective"), report.objective)
        // The target value is appended to the goal only when it is non-blank.
        kv(LocalizationManager.t("SolverGoal"), if (report.targetValue.isBlank()) report.goal else "${report.goal} ${report.targetValue}")
        kv(LocalizationManager.t("SolverMethod"), report.method)
        kv(LocalizationManager.t("SolverPrecision"), report.precision)

        if (report.note.isNotBlank()) {
            section(LocalizationManager.t("SolverPlanNote"))
            paragraph(report.note, metaPaint)
        }

        if (report.constants.isNotEmpty()) {
            section(LocalizationManager.t("SolverConstants"))
            report.constants.forEach {
                val unit = if (it.unit.isBlank()) "" else " ${it.unit}"
                val note = if (it.note.isBlank()) "" else "  — ${it.note}"
                paragraph("${it.name} = ${it.value}$unit$note", monoPaint)
            }
        }

        // Variables
        section(LocalizationManager.t("SolverVariables"))
        // Variables and constraints sections are always printed, even for empty lists, unlike
        // constants and logs.
        report.variables.forEach {
            val intFlag = if (it.integer) "  [${LocalizationManager.t("SolverInteger")}]" else ""
            paragraph(
                "${it.name}: ${LocalizationManager.t("SolverInitial")} ${it.initial}, " +
                        "${LocalizationManager.t("SolverMinBound")} ${it.min}, " +
                        "${LocalizationManager.t("SolverMaxBound")} ${it.max}$intFlag",
                monoPaint
            )
        }

        // Constraints
        section(LocalizationManager.t("SolverConstraints"))
        report.constraints.forEachIndexed { index, c ->
            paragraph("${index + 1}. ${c.left}", monoPaint, indent = 12f)
            // For the int and bin ops the right side is dropped, so only the op word is printed.
            val rightPart = if (c.op == "int" || c.op == "bin") "" else " ${c.right}"
            paragraph("   ${c.op}$rightPart", bodyPaint, indent = 12f)
        }

        // Result
        section(LocalizationManager.t("SolverResult"))
        // A blank result message falls back to the localized not-solved text.
        kv(LocalizationManager.t("SolverResult"), report.resultMessage.ifBlank { LocalizationManager.t("SolverPdfNotSolved") })
        report.resultValues.forEach { (name, value) ->
            paragraph("$name = $value", monoPaint)
        }
        report.resultObjective?.let {
            paragraph("${LocalizationManager.t("SolverObjectiveValue")}: $it", monoPaint)
        }
        // Zero or negative counts hide the iterations line.
        if (report.iterations > 0) {
            paragraph("${LocalizationManager.t("SolverIterations")}: ${report.iterations}", metaPaint)
        }

        if (report.logs.isNotEmpty()) {
            section(LocalizationManager.t("SolverLogs"))
            report.logs.forEach { paragraph(it, metaPaint) }
        }

        // The last page must be finished before writeTo; close runs only after the bytes are in
        // the stream.
        pdf.finishPage(page)
        val out = ByteArrayOutputStream()
        pdf.writeTo(out)
        pdf.close()
        return out.toByteArray()
    }

    private fun wrap(text: String, paint: Paint, indent: Float): List<String> {
        // Usable width is 595 minus 80 minus the indent, for example 503 points for indent 12.
        val maxWidth = PAGE_WIDTH - MARGIN * 2 - indent
        return wrapText(text, maxWidth) { paint.measureText(it) }
    }

    /**
     * Splits on newlines first, then grows each line one character at a time, measuring every
     * prefix, until it would exceed maxWidth. measure is supplied by the caller, so any width
     * function works.
     */
    fun wrapText(text: String, maxWidth: Float, measure: (String) -> Float): List<String> {
        val out = mutableListOf<String>()
        for (raw in text.split('\n')) {
            // Empty segments from consecutive newlines become empty entries, which line draws as
            // blank rows.
            if (raw.isEmpty()) { out += ""; continue }
            var start = 0
            while (start < raw.length) {
                var lastSpace = -1
                var end = start
                while (end < raw.length) {
                    if (measure(raw.substring(start, end + 1)) > maxWidth) break
                    // Only spaces inside the fitting prefix are recorded as break candidates.
                    if (raw[end] == ' ') lastSpace = end
                    end++
                }
                if (end >= raw.length) {
                    out += raw.substring(start)
                    break
                }
                // Break at the last space if one fits, otherwise hard-break (at least one character)
                val cut = if (lastSpace > start) lastSpace else maxOf(end, start + 1)
                // Example: "hello world foo" with room for 8 characters yields "hello", then
                // "world", then "foo".
                out += raw.substring(start, cut)
                start = cut
                // Skips spaces at the break so continuation lines never start with one.
                while (start < raw.length && raw[start] == ' ') start++
            }
        }
        return if (out.isEmpty()) listOf("") else out
    }
}
