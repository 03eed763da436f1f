/*
 * Keeps the main screen's slot lambdas in one singleton, created once with the object, so the same
 * instances are handed out on every use. Each public field only forwards to a private composable,
 * passing along its receiver and argument. wrapperSlot calls the given content unchanged and
 * blankSlot draws nothing. statusSlot and textSlot take the current value of an AnimatedContent, a
 * MenuSection or a String. progressSlot draws a thin bar for an AnimatedVisibility block, and
 * three button slots show translated labels.
 */
package ru.valnodex.dron.okno

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Hoisted slot-lambda'ы для Glavnoe.
 *
 * Каждый контент-lambda вычленён в обычную `@Composable`-функцию.
 */
internal object GlavnoeSingletons {

    /**
     * The wrapper adds no layout, modifier or state, so the wrapped content is drawn exactly as if
     * it were passed in directly.
     */
    val wrapperSlot: @Composable (@Composable () -> Unit) -> Unit = { content -> wrapperContent(content) }
    val blankSlot: @Composable () -> Unit = { blankContent() }
    /**
     * The argument is the target value that AnimatedContent is showing, so the title follows
     * whichever MenuSection is current.
     */
    val statusSlot: @Composable AnimatedContentScope.(MenuSection) -> Unit = { section -> statusContent(section) }
    val refreshSlot: @Composable RowScope.() -> Unit = { refreshButtonContent() }
    val laterSlot: @Composable RowScope.() -> Unit = { laterButtonContent() }
    val showLessSlot: @Composable RowScope.() -> Unit = { showLessButtonContent() }
    /**
     * progressSlot has an AnimatedVisibilityScope receiver, so it is meant as the content of an
     * AnimatedVisibility block.
     */
    val progressSlot: @Composable AnimatedVisibilityScope.() -> Unit = { progressBarContent() }
    val textSlot: @Composable AnimatedContentScope.(String) -> Unit = { s -> textContent(s) }

    @Composable
    private fun wrapperContent(content: @Composable () -> Unit) {
            content()
    }

    // Пустой слот: ничего не рисует.
    @Composable
    private fun blankContent() {
    }

    @Composable
    private fun AnimatedContentScope.statusContent(section: MenuSection) {
            Text(
                text =     Strings.get(section.title),
                color = AppColors.textPrimary,
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold,
            )
    }

    @Composable
    private fun RowScope.refreshButtonContent() {
            Text(Strings.get("Обновить"))
    }

    @Composable
    private fun RowScope.laterButtonContent() {
            Text(Strings.get("Позже"))
    }

    @Composable
    private fun RowScope.showLessButtonContent() {
            Text(Strings.get("Больше не показывать"))
    }

    @Composable
    private fun AnimatedVisibilityScope.progressBarContent() {
            // No progress value is passed, so the bar is indeterminate. The transparent track
            // leaves only the moving accent bar, 3 dp tall across the full width. The test tag
            // lets UI tests find it.
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth().height(3.dp).testTag("indikator-raboty"),
                color = AppColors.accent,
                trackColor = Color.Transparent,
            )
    }

    @Composable
    private fun AnimatedContentScope.textContent(s: String) {
            // The string is shown as given, without Strings.get, in fixed white rather than
            // AppColors.textPrimary.
            Text(
                text = s,
                color = Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
            )
    }

}
