package ru.valnodex.dron.okno

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun workIndicator(visible: Boolean) {
    // The fixed 3 dp box keeps its height while the indicator is hidden, so showing or hiding it
    // never shifts the content below.
    Box(Modifier.fillMaxWidth().height(3.dp)) {
        // It fades in over 150 ms and out over 400 ms, so a short burst of work still leaves a
        // visible trace.
        AnimatedVisibility(
            visible,
            enter = fadeIn(animationSpec = tween(150)),
            exit  = fadeOut(animationSpec = tween(400))
        ) {
            LinearProgressIndicator(modifier = Modifier.fillMaxSize())
        }
    }
}

/* Шапка с логотипом и заголовком. */
@Composable
private fun header(session: Session) {
    Row(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 20.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        drawIcon("logo", 40.dp)

        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text("SkyTune", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Text(
                Strings.text("Настройка параметров DJI"),
                color = AppColors.PaletteColors.subtitleColor(),
                fontSize = 12.sp
            )
        }

        // Spacing is added on both sides of the spacer, so the gap before the drone image is 14 +
        // 10 + 14 = 38 dp.
        Spacer(Modifier.width(10.dp))
        showDroneImage(session)
        showDroneStatusBadge(session)
    }
}
