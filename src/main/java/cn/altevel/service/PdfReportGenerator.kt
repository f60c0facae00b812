/*
 * Builds a PDF report of two numeric datasets as bytes: the raw values, summary statistics for
 * each, a scatter plot and, when a fit is given, its metrics and residuals. The local helpers
 * share one mutable state: the current page, its canvas and the cursor y. Each helper asks
 * newPageIfNeeded for vertical room before drawing, so the content flows onto new 595 by 842 pages
 * as needed. Content is laid out top to bottom in a fixed order, and every number shown in the
 * text passes through fmt.
 */
package cn.altevel.service

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument

import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.floor

object PdfReportGenerator {

    fun generateStatisticsPdf(
        planName: String,
        xData: List<Double>,
        yData: List<Double>,
        statsX: StatisticsEngine.DatasetStats,
        statsY: StatisticsEngine.DatasetStats,
        fit: StatisticsEngine.FitResult?,
    ): ByteArray {
        val document = PdfDocument()
        val pageWidth = 595
        val pageHeight = 842

        // One PageInfo is built once and reused for every page that newPageIfNeeded starts.
        val pageInfo = PdfDocument.PageInfo.Builder(pageWidth, pageHeight, 1).create()
        var page = document.startPage(pageInfo)
        var canvas: Canvas = page.canvas
        val margin = 40f
        // y is the text baseline for the next line, not its top. It starts at 56 on every page.
        var y = 56f

        val titlePaint = Paint().apply { color = Color.BLACK; textSize = 20f; typeface = Typeface.create("sans-serif", Typeface.BOLD) }
        val sectionPaint = Paint().apply { color = Color.rgb(15, 118, 110); textSize = 15f; typeface = Typeface.create("sans-serif", Typeface.BOLD) }
        val bodyPaint = Paint().apply { color = Color.BLACK; textSize = 11f; typeface = Typeface.create("sans-serif", Typeface.NORMAL) }
        val smallPaint = Paint().apply { color = Color.DKGRAY; textSize = 10f; typeface = Typeface.create("sans-serif", Typeface.NORMAL) }
        val gridPaint = Paint().apply { color = Color.GRAY; style = Paint.Style.STROKE; strokeWidth = 1.5f }
        val curvePaint = Paint().apply { color = Color.rgb(15, 118, 110); style = Paint.Style.STROKE; strokeWidth = 2.5f; isAntiAlias = true }
        val pointPaint = Paint().apply { color = Color.rgb(37, 99, 235); style = Paint.Style.FILL; isAntiAlias = true }

        // The usable bottom is pageHeight - 42 = 800. For example, with y = 790 a body line needs
        // 11 + 8 = 19, and 809 > 800 starts a new page.
        fun newPageIfNeeded(required: Float) {
            if (y + required > pageHeight - 42f) {
                document.finishPage(page)
                page = document.startPage(pageInfo)
                canvas = page.canvas
                y = 56f
            }
        }

        // This is the local draw that drawData and drawStats receive as a lambda, so their lines
        // are paginated too.
        fun draw(text: String, paint: Paint) {
            newPageIfNeeded(paint.textSize + 8f)
            canvas.drawText(text, margin, y, paint)
            y += paint.textSize + 8f
        }

        // A heading adds 6 above its baseline and textSize + 12 = 27 after it, so a blank gap
        // separates it from the previous block.
        fun section(title: String) {
            newPageIfNeeded(sectionPaint.textSize + 14f)
            y += 6f
            canvas.drawText(title, margin, y, sectionPaint)
            y += sectionPaint.textSize + 12f
        }

        fun drawScatterPlot(title: String, xs: List<Double>, ys: List<Double>, result: StatisticsEngine.FitResult?) {
            section(title)
            // Reserves the whole chart block up front so the axes, ticks and labels never split
            // across pages.
            newPageIfNeeded(244f)
            y += 6f
            val chartHeight = 220f
            val top = y
            val bottom = y + chartHeight
            val left = margin
            val right = pageWidth - margin
            // The cursor moves past the chart before anything is drawn, because the drawing below
            // uses the fixed top and bottom values.
            y = bottom + 16f

            // Curve points are included in the ranges so the fitted line stays inside the axes,
            // not just the data points.
            val xValues = xs + (result?.curve?.map { it.first } ?: emptyList())
            val yValues = ys + (result?.curve?.map { it.second } ?: emptyList())
            var minX = xValues.minOrNull() ?: 0.0
            var maxX = xValues.maxOrNull() ?: 1.0
            var minY = yValues.minOrNull() ?: 0.0
            var maxY = yValues.maxOrNull() ?: 1.0
            // With a zero range, for example every x equal to 3.0, the axis becomes 3..4. This
            // avoids division by zero in mapX. Empty lists give 0..1.
            if (maxX <= minX) maxX = minX + 1.0
            if (maxY <= minY) maxY = minY + 1.0
            // There is a 20-point inset on each side. With left = 40 and right = 555, minX maps to
            // 60 and maxX maps to 535. mapY is inverted, so minY sits 20 above the bottom.
            fun mapX(value: Double): Float = left + 20f + ((value - minX) / (maxX - minX) * (right - left - 40f)).toFloat()
            fun mapY(value: Double): Float = bottom - 20f - ((value - minY) / (maxY - minY) * (bottom - top - 40f)).toFloat()

            canvas.drawLine(left, top, left, bottom, gridPaint)
            canvas.drawLine(left, bottom, right, bottom, gridPaint)
            val axisPaint = Paint(smallPaint).apply { textSize = 9f }
            val tickCount = 5
            val tickLabelY = bottom + 14f
            // The inclusive range gives 6 evenly spaced ticks per axis, including both ends.
            // Labels use two significant digits.
            for (i in 0..tickCount) {
                val tx = minX + (maxX - minX) * i / tickCount
                val px = mapX(tx)
                canvas.drawLine(px, bottom, px, bottom + 4f, gridPaint)
                canvas.drawText(String.format(Locale.US, "%.2g", tx), px - 12f, tickLabelY, axisPaint)
                val ty = minY + (maxY - minY) * i / tickCount
                val py = mapY(ty)
                canvas.drawLine(left, py, left - 4f, py, gridPaint)
                canvas.drawText(String.format(Locale.US, "%.2g", ty), left - 26f, py + 3f, axisPaint)
            }
            canvas.drawText("x", right + 8f, tickLabelY, axisPaint)
            canvas.drawText("y", left - 8f, top - 6f, axisPaint)

            if (result != null) {
                val path = Path()
                // Curve points are joined in list order, starting with moveTo at index 0.
                result.curve.forEachIndexed { index, pair ->
                    val px = mapX(pair.first)
                    val py = mapY(pair.second)
                    if (index == 0) path.moveTo(px, py) else path.lineTo(px, py)
                }
                canvas.drawPath(path, curvePaint)
            }
            // Points are drawn after the curve so they sit on top of it. Only indices present in
            // both lists are plotted.
            for (i in 0 until minOf(xs.size, ys.size)) {
                canvas.drawCircle(mapX(xs[i]), mapY(ys[i]), 4f, pointPaint)
            }
        }

        // For English, a space separates the plan name from the title. Otherwise the two are
        // joined directly.
        draw(if (LocalizationManager.isEnglish) "$planName ${LocalizationManager.t("PdfReportTitle")}" else "$planName${LocalizationManager.t("PdfReportTitle")}", titlePaint)
        draw("${LocalizationManager.t("PdfGeneratedTime")} ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())}", smallPaint)
        section(LocalizationManager.t("DataX"))
        drawData(xData) { draw(it, smallPaint) }
        section(LocalizationManager.t("DataY"))
        drawData(yData) { draw(it, smallPaint) }
        section(LocalizationManager.t("DatasetStats"))
        drawStats(LocalizationManager.t("DataX"), statsX) { draw(it, bodyPaint) }
        drawStats(LocalizationManager.t("DataY"), statsY) { draw(it, bodyPaint) }
        drawScatterPlot(LocalizationManager.t("ScatterPlot"), xData, yData, fit)
        if (fit != null) {
            section(LocalizationManager.t("FitResult"))
            draw("${LocalizationManager.t("Formula")}: ${fit.formula}", bodyPaint)
            draw("${LocalizationManager.t("R2")}: ${fmt(fit.r2)}", bodyPaint)
            draw("${LocalizationManager.t("Correlation")}: ${fmt(fit.pearsonR)}", bodyPaint)
            draw("${LocalizationManager.t("RMSE")}: ${fmt(fit.rmse)}", bodyPaint)
            draw("${LocalizationManager.t("SSE")}: ${fmt(fit.sse)}", bodyPaint)
            draw("${LocalizationManager.t("ResidualCount")}: ${fit.residuals.size}", bodyPaint)
            section(LocalizationManager.t("Residuals"))
            // Only the first 40 residuals are listed, numbered from 1. The total appears in the
            // ResidualCount line above.
            fit.residuals.take(40).forEachIndexed { index, value ->
                draw("${index + 1}: ${fmt(value)}", smallPaint)
            }
        }

        // The last page must be finished before writeTo. The document is closed only after its
        // bytes are written.
        document.finishPage(page)
        return ByteArrayOutputStream().use { output ->
            document.writeTo(output)
            document.close()
            output.toByteArray()
        }
    }

    /**
     * Values are printed ten per line. For example, 23 values give lines of 10, 10 and 3.
     */
    private fun drawData(data: List<Double>, draw: (String) -> Unit) {
        data.chunked(10).forEach { chunk -> draw(chunk.joinToString(", ") { fmt(it) }) }
    }

    private fun drawStats(title: String, stats: StatisticsEngine.DatasetStats, draw: (String) -> Unit) {
        draw("$title:")
        draw("${LocalizationManager.t("Count")}: ${stats.count}")
        draw("${LocalizationManager.t("Mean")}: ${fmt(stats.mean)}")
        draw("${LocalizationManager.t("Variance")}: ${fmt(stats.variance)}")
        draw("${LocalizationManager.t("SampleVariance")}: ${fmt(stats.sampleVariance)}")
        draw("${LocalizationManager.t("StdDev")}: ${fmt(stats.stdDev)}")
        draw("${LocalizationManager.t("Min")}: ${fmt(stats.min)}")
        draw("${LocalizationManager.t("Max")}: ${fmt(stats.max)}")
        draw("${LocalizationManager.t("Median")}: ${fmt(stats.median)}")
        draw("${LocalizationManager.t("Sum")}: ${fmt(stats.sum)}")
    }

    /**
     * NaN and both infinities print as "NaN". Whole values below 1e15 in magnitude print without
     * decimals, so 42.0 gives "42". Other values use six significant digits, so 3.14159265 gives
     * "3.14159".
     */
    private fun fmt(value: Double): String {
        if (value.isNaN() || value.isInfinite()) return "NaN"
        if (value == floor(value) && kotlin.math.abs(value) < 1e15) return value.toLong().toString()
        return String.format(Locale.US, "%.6g", value)
    }
}
