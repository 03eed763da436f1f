/*
 * Draws a hover and press highlight and a keyboard focus ring for Compose elements. The factory
 * holds two colors and makes one node per interaction source. The node collects interactions while
 * attached and keeps hover, press and focus flags. It animates an overlay alpha from them and
 * invalidates drawing so draw() reads the current state. Focus that comes with, or within 400 ms
 * of, a press hides the ring.
 */
package ru.valnodex.dron.okno

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.IndicationNodeFactory
import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.HoverInteraction
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.node.DelegatableNode
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.node.invalidateDraw
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * The constructor is private, so the Defaults instances are the only ones created.
 */
class ColorIndication private constructor(
    private val cvet: Color,
    private val cvetFokusa: Color
) : IndicationNodeFactory {
    companion object Defaults {
        val dark: ColorIndication = ColorIndication(AppColors.indication, AppColors.indicationFocus)
        val light: ColorIndication = ColorIndication(Color.White, AppColors.lightIndicationFocus)
    }

    override fun create(interactionSource: InteractionSource): DelegatableNode =
        IndicationNode(interactionSource, cvet, cvetFokusa)

    /**
     * Compose compares indication factories with equals to decide whether nodes must be recreated,
     * so both colors take part.
     */
    override fun equals(other: Any?): Boolean =
        other is ColorIndication && other.cvet == cvet && other.cvetFokusa == cvetFokusa

    /**
     * Hashes the same two colors that equals compares, keeping equal factories at equal hashes.
     */
    override fun hashCode(): Int = 31 * cvet.hashCode() + cvetFokusa.hashCode()

    private class IndicationNode(
        private val istochnik: InteractionSource,
        private val cvet: Color,
        private val cvetFokusa: Color
    ) : Modifier.Node(), DrawModifierNode {
        // Overlay opacity starts fully transparent; it is animated after every interaction and
        // read on each draw.
        private val alpha = Animatable(0f)
        private var hovered = false
        private var pressed = false
        private var focused = false
        // True while the current focus came with a press, which hides the focus ring.
        private var recentlyFocused = false
        // Both times are System.nanoTime values; the 400_000_000 threshold below is 400 ms.
        private var pressTime = 0L
        private var focusTime = 0L

        override fun onAttach() {
            // The collector runs in the node's coroutineScope, which is cancelled when the node
            // detaches.
            coroutineScope.launch {
                istochnik.interactions.collect { interaction ->
                    when (interaction) {
                        is HoverInteraction.Enter -> hovered = true
                        is HoverInteraction.Exit -> hovered = false
                        is PressInteraction.Press -> {
                            pressed = true
                            pressTime = System.nanoTime()
                            // Handles a press that follows focus: focus at time t and a press at
                            // t+0.3 s marks the focus as recent.
                            if (focused && pressTime - focusTime < 400_000_000) recentlyFocused = true
                        }

                        is PressInteraction.Release, is PressInteraction.Cancel -> pressed = false
                        is FocusInteraction.Focus -> {
                            focused = true
                            // Before any press, pressTime is 0, so the gap is huge and keyboard
                            // focus shows the ring.
                            focusTime = System.nanoTime()
                            // Focus gained through a press (or right next to one) shows no focus ring
                            recentlyFocused = pressed || (focusTime - pressTime < 400_000_000)
                        }

                        is FocusInteraction.Unfocus -> {
                            focused = false
                            // Reset so that the next focus is judged on its own.
                            recentlyFocused = false
                        }
                    }
                    val targetAlpha = alphaFor(hovered, pressed)
                    // Launched separately so the collector is not blocked; a newer animateTo
                    // cancels one still running.
                    coroutineScope.launch {
                        // Presses animate in 60 ms and other changes in 160 ms; each frame
                        // invalidates drawing.
                        alpha.animateTo(targetAlpha, tween(if (pressed) 60 else 160)) { invalidateDraw() }
                    }
                    // Redraw at once so focus changes show without waiting for an animation frame.
                    invalidateDraw()
                }
            }
        }

        override fun ContentDrawScope.draw() {
            val a = alpha.value
            // Skips the overlay while it is fully transparent.
            if (a > 0f) drawRect(color = cvet.copy(alpha = a))

            val showFocus = focused && !recentlyFocused
            if (showFocus)
                // A faint 14% fill under the content marks the focused element.
                drawRect(
                    color = cvetFokusa.copy(alpha = 0.14f)
                )

            // The overlay and tint are drawn before the content and the ring after it, so only the
            // ring covers the content.
            drawContent()

            if (showFocus) {
                // The stroke is inset by half its width so it stays inside the bounds: with w = 4
                // px, the rectangle starts at (2, 2) and is 4 px smaller.
                val w = 2.dp.toPx()
                drawRect(
                    color = cvetFokusa,
                    topLeft = Offset(w / 2, w / 2),
                    size = Size(size.width - w, size.height - w),
                    style = Stroke(w)
                )
            }
        }
    }
}
