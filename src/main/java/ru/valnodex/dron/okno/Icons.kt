package ru.valnodex.dron.okno

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.ImageShader
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Иконка по пути картинки. Пустое место того же размера, если картинки нет.
@Composable
fun drawIcon(name: String, size: Dp, modifier: Modifier = Modifier, opacity: Float = 1f) {
    // A missing image still takes up the given size, so the layout does not shift.
    val img = Kartinki.zagruzit(name)
    if (img == null) Spacer(modifier.size(size)) else Image(img, null, modifier.size(size), alpha = opacity)
}

// Подпись с иконкой `knopki/<icon>` перед ней; `-b` — белый вариант иконки.
@Composable
fun textWithIcon(icon: String, label: String, white: Boolean) {
    // For example, icon "save" with white set loads "knopki/save-b".
    drawIcon("knopki/" + icon + (if (white) "-b" else ""), 18.dp)
    Spacer(Modifier.width(8.dp))
    Text(label)
}

// Фон из повторяющегося узора, притенённый полупрозрачной заливкой.
fun Modifier.patternBackground(): Modifier = drawBehind {
    // Until the pattern is loaded, nothing is drawn, not even the tint.
    val uzor = Kartinki.uzor ?: return@drawBehind
    drawRect(ShaderBrush(ImageShader(uzor, TileMode.Repeated, TileMode.Repeated)))
    // The tint is drawn after the pattern, so it covers it at 30% opacity.
    drawRect(AppColors.windowBackground.copy(alpha = 0.3f))
}
