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
        Text(Strings.text("Закрыть · Esc"))
    }

    /** Подпись «Открыть мастер». */
    val openMasterLambda: @Composable RowScope.() -> Unit = {
        Text(Strings.text("Открыть мастер"))
    }

    /** Иконка dokument + «Открыть папку». */
    val openFolderLambda: @Composable RowScope.() -> Unit = { iconButton("dokument", Strings.text("Открыть папку"), tint = false) }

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
                .background(AppColors.backgroundColor())
                .padding(12.dp),
            color = AppColors.textColor(),
            fontSize = 11.sp,
            fontFamily = getMono(),
        )
    }

    /** Подпись «Скопировать журнал». */
    val copyJournalLambda: @Composable RowScope.() -> Unit = { Text(Strings.text("Скопировать журнал")) }

    /** Иконка dokument + «Сохранить отчёт». */
    val saveReportLambda: @Composable RowScope.() -> Unit = { iconButton("dokument", Strings.text("Сохранить отчёт"), tint = false) }

    /** Подпись «Не закрывать». */
    val keepOpenLambda: @Composable RowScope.() -> Unit = { Text(Strings.text("Не закрывать")) }

    /** Подпись «Закрыть сразу». */
    val closeNowLambda: @Composable RowScope.() -> Unit = { Text(Strings.text("Закрыть сразу")) }
}
