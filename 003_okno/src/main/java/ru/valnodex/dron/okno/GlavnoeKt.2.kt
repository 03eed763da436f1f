package ru.valnodex.dron.okno

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.core.tween
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

@Composable
private fun KartinkaDrona(seans: Session) {
    // Картинка берётся только при подключённом устройстве
    val img: ImageBitmap? = seans.device()?.let { Kartinki.dron(seans.droneInfo()?.model()) }
    // Hidden while there is no image. It fades in over 250 ms and out over 150 ms.
    AnimatedVisibility(
        visible = img != null,
        enter = fadeIn(animationSpec = tween(250)),
        exit = fadeOut(animationSpec = tween(150)),
    ) {
        DronePicture(img, seans, this)
    }
}

@Composable
private fun PlashkaDrona(seans: Session) {
    val conn = seans.device()
    val paused = seans.isPaused()
    // This fallback name appears in both the demo and connected labels.
    val model = seans.droneInfo()?.model() ?: Strings.tr("дрон не опознан")

    // Цвет точки и подпись по состоянию подключения
    val (dot, text) = when {
        conn == null -> Pair(
            Color(0xFF8A97AD),
            Strings.tr("Не подключено")
        )
        // Order matters: a paused session with no device still shows "Not connected", because the
        // null check runs first.
        paused -> Pair(
            Theme.ThemeColors.demoColor,
            Strings.trFormat("ДЕМО · %s — в дрон ничего не уходит", model)
        )
        else -> Pair(
            Color(0xFF34D399),
            Strings.trFormat("%s · USB · подключён", model)
        )
    }
    // If the state changes mid-animation, the colour animation retargets toward the new dot
    // colour.
    val dotColor by animateColorAsState(dot, animationSpec = tween(350), label = "tochka")
    // Clip comes before background, so the fill is rounded. Padding comes after background, so the
    // padded area is tinted too.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(Theme.ThemeColors.chipBackground)
            .animateContentSize(
                animationSpec = tween(300, easing = FastOutSlowInEasing),
            )
            .padding(horizontal = 14.dp, vertical = 8.dp)
            .testTag("plashka-drona"),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.size(10.dp).clip(CircleShape).background(dotColor),
        )
        // When the label text changes, the old text fades out while the new one fades in.
        // Meanwhile animateContentSize resizes the chip over 300 ms.
        AnimatedContent(
            targetState = text,
            transitionSpec = remember<AnimatedContentTransitionScope<String>.() -> ContentTransform> {
                { fadeIn() togetherWith fadeOut() }
            },
            label = "plashka",
        ) { shown ->
            Text(shown)
        }
    }
}
