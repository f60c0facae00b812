/*
 * Lists the equation kinds, each pairing a title key with a template text that shows the
 * equation's general form.
 */
package cn.altevel.ui.equation

// ========== 枚举 ==========

enum class EquationCategory(val titleKey: String, val template: String) {
    Linear("EqLinear", "a·x + b = c"),
    Quadratic("EqQuadratic", "a·x² + b·x + c = 0"),
    Cubic("EqCubic", "a·x³ + b·x² + c·x + d = 0"),
    /**
     * Two-equation templates split their lines with a newline character.
     */
    System2("EqSystem2", "a₁·x + b₁·y = c₁\na₂·x + b₂·y = c₂"),
    Exponential("EqExponential", "a·bˣ = c"),
    Parametric("EqParametric", "x = x₀ + vx·t\ny = y₀ + vy·t"),
    Fractional("EqFractional", "a / (x + b) = c")
}
