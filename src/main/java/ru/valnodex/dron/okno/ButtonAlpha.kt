package ru.valnodex.dron.okno

/**
 * Press wins over hover: pressed and hovered gives 0.16.
 */
fun alphaFor(hovered: Boolean, pressed: Boolean): Float = if (pressed) 0.16f else if (hovered) 0.08f else 0f
