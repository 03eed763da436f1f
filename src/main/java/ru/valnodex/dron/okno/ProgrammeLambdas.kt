package ru.valnodex.dron.okno

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Общие Composable-лямбды экрана программы, вынесенные в объект с `val`.
 */
internal object ProgrammeLambdas {
    /** Подпись «Закрыть · Esc». */
    val closeWithEscLambda: @Composable RowScope.() -> Unit = {
        Text(Strings.get("Закрыть · Esc"))
    }

    /** Подпись «Открыть мастер». */
    val openMasterLambda: @Composable RowScope.() -> Unit = {
        Text(Strings.get("Открыть мастер"))
    }

    /** Иконка dokument + «Открыть папку». */
    val openFolderLambda: @Composable RowScope.() -> Unit = { textWithIcon("dokument", Strings.get("Открыть папку"), white = false) }

    /** Тексты лицензий OFL шрифтов Manrope и JetBrains Mono, склеенные через разделитель. */
    val licenseTextLambda: @Composable AnimatedVisibilityScope.() -> Unit = {
        val text = remember {
            // Built inside remember, so the files are read once while this content stays in
            // composition, not on every recomposition. listOfNotNull drops a null result from
            // loadText, so the separator appears only between texts that loaded: with one text
            // there is no separator, and with neither the Text is empty. Order sets which licence
            // comes first.
            listOfNotNull(
                loadText("/shrifty/Manrope-OFL.txt"),
                loadText("/shrifty/JetBrainsMono-OFL.txt"),
            ).joinToString("\n\n— — —\n\n")
        }
        Text(
            text,
            modifier = Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(AppColors.tile)
                .padding(12.dp),
            color = AppColors.textPrimary,
            fontSize = 11.sp,
            fontFamily = mono,
        )
    }

    /** Подпись «Скопировать журнал». */
    val copyJournalLambda: @Composable RowScope.() -> Unit = { Text(Strings.get("Скопировать журнал")) }

    /** Иконка dokument + «Сохранить отчёт». */
    val saveReportLambda: @Composable RowScope.() -> Unit = { textWithIcon("dokument", Strings.get("Сохранить отчёт"), white = false) }

    /** Подпись «Не закрывать». */
    val keepOpenLambda: @Composable RowScope.() -> Unit = { Text(Strings.get("Не закрывать")) }

    /** Подпись «Закрыть сразу». */
    val closeNowLambda: @Composable RowScope.() -> Unit = { Text(Strings.get("Закрыть сразу")) }
}

/** Text of a classpath resource, or null when it is missing. */
fun loadText(path: String): String? =
    ProgrammeLambdas::class.java.getResourceAsStream(path)?.use { it.readBytes().decodeToString() }
