/*
 * Holds one named data set with its x and y data and fit settings, all stored as strings.
 */
package cn.altevel.service

data class StatData(
    val id: Long,
    val name: String,
    val xData: String,
    val yData: String,
    val fitType: String,
    val degree: String,
    val window: String,
    /** built-in 标志 */
    val builtin: Boolean? = null,
)
