package ru.valnodex.dron.okno

/**
 * Hover wins over focus: hovered and focused gives 0.16.
 */
fun alphaFor(focused: Boolean, hovered: Boolean): Float = if (hovered) 0.16f else if (focused) 0.08f else 0f
