/*
 * Splits the lookup array texts into tokens and derives both the line-per-row Z text and the Z
 * grid from the X and Y counts.
 */
package cn.altevel.ui.editor

/** Splits a lookup array text at commas (ASCII or full-width), spaces and line breaks. */
internal fun lookupTokens(text: String): List<String> = text.split(Regex("[,，\\s]+")).filter { it.isNotEmpty() }

/**
 * Lays the Z values out for the X and Y arrays: returns the Z text with one line per Y row of X-count
 * values (surplus values stay on further lines, so nothing typed is lost) and the Z grid, rows by Y and
 * columns by X, with "" where a value is still missing.
 */
fun rebuildLookupGrid(xText: String, yText: String, zText: String): Pair<String, List<List<String>>> {
    val nx = lookupTokens(xText).size
    val ny = lookupTokens(yText).size
    val z = lookupTokens(zText)
    // Example: X "1, 2, 3", Y "10, 20" and Z "1 2 3 4 5" give the text "1, 2, 3" then "4, 5", and
    // the grid [[1, 2, 3], [4, 5, ""]].
    val text = if (nx == 0 || ny == 0) z.joinToString(", ") else z.chunked(nx).joinToString("\n") { it.joinToString(", ") }
    val grid = List(if (nx == 0) 0 else ny) { i -> List(nx) { j -> z.getOrElse(i * nx + j) { "" } } }
    return text to grid
}
