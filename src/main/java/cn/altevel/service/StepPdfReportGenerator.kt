/*
 * Renders a calculation plan into PDF bytes: a title and generation timestamp, one block per step
 * item, then one line per final expression. Text is laid out top to bottom with a single running y
 * cursor. Local helpers check the remaining space before each line, finishing the current page and
 * starting a fresh one when the line would pass the bottom margin. Labels come from
 * LocalizationManager, and numbers pass through fmt.
 */
package cn.altevel.service

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object StepPdfReportGenerator {
    @Throws(IOException::class)
    fun generate(
        planName: String,
        items: List<StepPdfItem>,
        expressions: List<String>,
        expressionNames: List<String>,
        expressionUnits: List<String>,
        finalResults: List<Double>
    ): ByteArray {
        val doc = PdfDocument()
        val pageW = 595
        val pageH = 842
        val margin = 40f
        val top = 56f
        val bottom = 42f

        val titlePaint = Paint().apply {
            color = Color.BLACK
            textSize = 20f
            typeface = Typeface.create("sans-serif", Typeface.BOLD)
        }
        val sectionPaint = Paint().apply {
            color = Color.rgb(15, 118, 110)
            textSize = 15f
            typeface = Typeface.create("sans-serif", Typeface.BOLD)
        }
        val itemPaint = Paint().apply {
            color = Color.BLACK
            textSize = 11f
            typeface = Typeface.create("sans-serif", Typeface.NORMAL)
        }
        val smallPaint = Paint().apply {
            color = Color.DKGRAY
            textSize = 10f
            typeface = Typeface.create("sans-serif", Typeface.NORMAL)
        }

        // y is the baseline of the next line, because drawText places text with its baseline at y.
        var y = top
        // Every page is started from the same page info
        val info = PdfDocument.PageInfo.Builder(pageW, pageH, 1).create()
        var page = doc.startPage(info)
        var canvas: Canvas = page.canvas

        // Breaks the page when a block of height extra would end below pageH - bottom (800); e.g.
        // y = 790 with extra 19 gives 809 > 800, so drawing resumes at y = 56 on a new page.
        fun newPageIfNeeded(extra: Float) {
            if (y + extra > pageH - bottom) {
                doc.finishPage(page)
                page = doc.startPage(info)
                canvas = page.canvas
                y = top
            }
        }

        // Each line advances y by its text size plus 8 points, so an 11-point line moves it by 19.
        fun draw(s: String, p: Paint) {
            newPageIfNeeded(p.textSize + 8f)
            canvas.drawText(s, margin, y, p)
            y += p.textSize + 8f
        }

        // A heading adds 6 points above and textSize + 12 below, so a 15-point heading moves y by
        // 33.
        fun sec(s: String, p: Paint) {
            newPageIfNeeded(p.textSize + 14f)
            y += 6f
            canvas.drawText(s, margin, y, p)
            y += p.textSize + 12f
        }

        // In English the plan name and title are joined with a space; otherwise they are
        // concatenated directly.
        draw(if (LocalizationManager.isEnglish) "$planName ${LocalizationManager.t("StepPdfTitle")}" else "$planName${LocalizationManager.t("StepPdfTitle")}", titlePaint)
        draw("${LocalizationManager.t("PdfGeneratedTime")} ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(
            Date()
        )}", smallPaint)

        sec(LocalizationManager.t("StepCalcSteps"), sectionPaint)
        items.forEachIndexed { idx, it ->
            newPageIfNeeded(90f)
            draw("${idx + 1}. ${it.symbol} (${it.resultName.ifBlank { it.formulaName }})", itemPaint)
            draw("${LocalizationManager.t("StepExpressionPrefix")}${it.expression}", smallPaint)
            it.variableNames.forEachIndexed { i, name ->
                val desc = it.variableDescriptions.getOrNull(i)?.ifBlank { name } ?: name
                val unit = it.variableUnits.getOrNull(i) ?: ""
                val value = it.inputValues[name] ?: ""
                draw("$desc ($name): $value $unit", smallPaint)
            }
            val r = it.result
            val resultName = it.resultName.ifBlank { it.formulaName }
            // A null result prints as a dash.
            draw("${LocalizationManager.t("StepIntermediate")}: $resultName = ${r?.let(::fmt) ?: "-"} ${it.resultUnit}", itemPaint)
        }

        sec(LocalizationManager.t("StepFinalResult"), sectionPaint)
        // Names, units and results are read by the expression's index and may be shorter; a
        // missing or blank name becomes a numbered default label.
        expressions.forEachIndexed { idx, e ->
            val r = finalResults.getOrNull(idx)
            val name = expressionNames.getOrNull(idx)?.ifBlank { "${LocalizationManager.t("StepFinalResult")} ${idx + 1}" } ?: "${LocalizationManager.t("StepFinalResult")} ${idx + 1}"
            val unit = expressionUnits.getOrNull(idx) ?: ""
            draw("$name: $e = ${r?.let(::fmt) ?: "-"} $unit", itemPaint)
        }

        // The last page is still open and must be finished before writeTo.
        doc.finishPage(page)
        val os = ByteArrayOutputStream()
        doc.writeTo(os)
        doc.close()
        return os.toByteArray()
    }

    /**
     * Whole values below 1e15 in magnitude print without decimals (3.0 gives "3"); others use
     * eight significant digits in US format, e.g. 0.1 + 0.2 gives "0.30000000". Infinities also
     * print as NaN.
     */
    private fun fmt(v: Double): String {
        if (v.isNaN() || v.isInfinite()) return "NaN"
        if (v == kotlin.math.floor(v) && kotlin.math.abs(v) < 1e15) return v.toLong().toString()
        return String.format(Locale.US, "%.8g", v)
    }
}
