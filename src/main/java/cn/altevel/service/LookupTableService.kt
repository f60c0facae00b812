/*
 * Answers lookups against a table stored as JSON text. encode writes the arrays and parse reads
 * them back; lookup2D and lookup3D reparse the text on every call, check the sizes and use bracket
 * to find the cell on each axis. bracket sorts only an index order, so z is still addressed by the
 * original positions. Every failure ends in null.
 */
package cn.altevel.service

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

/**
 * Table lookups with linear interpolation for formula types 1 (one input) and 2 (two inputs).
 *
 * Format of `FormulaEntity.lookupData` (written by the formula editor, read here), a Gson JSON object
 * of number arrays:
 * - one input (type 1, "Lookup2D"): `{"x":[x1,x2,...],"z":[z1,z2,...]}`, z has the same length as x
 *   (a "y" array, if present, is ignored).
 * - two inputs (type 2, "Lookup3D"): `{"x":[...],"y":[...],"z":[...]}`, z is row-major with one row per
 *   Y value and one column per X value: the value at (x[j], y[i]) is `z[i * x.size + j]`.
 *
 * Axis values may be in any order (they are sorted here). A value between two axis points is linearly
 * (bilinearly for two inputs) interpolated; a value outside an axis range, missing or malformed data
 * gives null ("LookupNotFound").
 */
object LookupTableService {

    /** Parsed form of lookupData; see the object KDoc. */
    data class LookupTable(
        @SerializedName("x") val x: List<Double>? = null,
        @SerializedName("y") val y: List<Double>? = null,
        @SerializedName("z") val z: List<Double>? = null,
    )

    private val gson = Gson()

    /** Serialises axis arrays into the lookupData format (y empty for a one-input table). */
    fun encode(x: List<Double>, y: List<Double>, z: List<Double>): String =
        gson.toJson(LookupTable(x, y.ifEmpty { null }, z))

    /** Parses lookupData, or null when it is blank or not valid JSON. */
    fun parse(lookupData: String): LookupTable? =
        try { gson.fromJson(lookupData, LookupTable::class.java) } catch (e: Exception) { null }

    /** One-input lookup: z at [x], interpolated between the neighbouring X points; null outside. */
    fun lookup2D(lookupData: String, x: Double): Double? {
        val t = parse(lookupData) ?: return null
        val xs = t.x ?: return null
        val zs = t.z ?: return null
        if (xs.isEmpty() || xs.size != zs.size) return null
        val (i0, i1, f) = bracket(xs, x) ?: return null
        // Example: x [0, 10], z [100, 200] and x = 2.5 give fraction 0.25 and result 125.
        return zs[i0] + (zs[i1] - zs[i0]) * f
    }

    /** Two-input lookup: z at ([x], [y]), bilinearly interpolated; null outside either axis. */
    fun lookup3D(lookupData: String, x: Double, y: Double): Double? {
        val t = parse(lookupData) ?: return null
        val xs = t.x ?: return null
        val ys = t.y ?: return null
        val zs = t.z ?: return null
        if (xs.isEmpty() || ys.isEmpty() || zs.size != xs.size * ys.size) return null
        val (j0, j1, fx) = bracket(xs, x) ?: return null
        val (i0, i1, fy) = bracket(ys, y) ?: return null
        fun z(i: Int, j: Int) = zs[i * xs.size + j]
        // Interpolates along X on the two bracketing Y rows, then between them along Y; with x [0,
        // 10], y [0, 1], z [0, 10, 20, 30] and point (5, 0.5), low is 5, high is 25 and the result
        // is 15.
        val low = z(i0, j0) + (z(i0, j1) - z(i0, j0)) * fx
        val high = z(i1, j0) + (z(i1, j1) - z(i1, j0)) * fx
        return low + (high - low) * fy
    }

    /**
     * Finds the two axis indices around [v] and the fraction of the way from the first to the second;
     * an exact hit gives the same index twice and fraction 0. Null when [v] lies outside the axis.
     */
    private fun bracket(axis: List<Double>, v: Double): Triple<Int, Int, Double>? {
        val order = axis.indices.sortedBy { axis[it] }
        // An exact hit is checked before the strict range test, so the axis end points are found;
        // a one-point axis matches only its own value.
        order.firstOrNull { axis[it] == v }?.let { return Triple(it, it, 0.0) }
        for (k in 0 until order.size - 1) {
            val a = order[k]
            val b = order[k + 1]
            // Example: axis [30, 10, 20] and v = 25 sort to indices [1, 2, 0], and the pair (2, 0)
            // gives fraction 0.5. Equal neighbours never pass the strict test, so the divisor is
            // never zero.
            if (axis[a] < v && v < axis[b]) return Triple(a, b, (v - axis[a]) / (axis[b] - axis[a]))
        }
        return null
    }
}
