/*
 * Turns a double into display text. Whole values under 1e18 print without a decimal point, and
 * other finite values round to six significant digits in plain notation.
 */
package ru.valnodex.dron.okno

import java.math.BigDecimal
import java.math.MathContext
import kotlin.math.abs
import kotlin.math.floor

private const val EXACT_DOUBLE_INTEGER_LIMIT = 1_000_000_000_000_000.0

/**
 * For example, 3.0 prints as "3" and 0.1 prints as "0.1".
 */
internal fun formatNumber(d: Double): String =
    if (d.isNaN() || d.isInfinite()) d.toString()
    else if (d == floor(d) && abs(d) < EXACT_DOUBLE_INTEGER_LIMIT) d.toLong().toString()
    else BigDecimal(d).round(MathContext(6)).stripTrailingZeros().toPlainString()

object NumberFormatter {
    /** То же, что [formatNumber]. */
    fun format(d: Double): String = formatNumber(d)
}
