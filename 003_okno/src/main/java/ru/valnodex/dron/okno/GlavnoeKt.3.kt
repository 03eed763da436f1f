package ru.valnodex.dron.okno

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Side menu 232 dp wide. onVybor gets the tapped section, and onOProgramme runs from the About
 * row.
 */
@Composable
private fun Menyu(
  razdel: MenuSection,
  onVybor: (MenuSection) -> Unit,
  onOProgramme: () -> Unit,
) {
  /** Границы (верх, высота) пункта — для анимируемой под него капсулы. */
  val bounds = remember { mutableStateMapOf<MenuSection, Pair<Float, Float>>() }

  // Recorded bounds are in pixels, so the animated height must be converted back to dp with this
  // density.
  val density = LocalDensity.current
  Column(
    modifier = Modifier
      .width(232.dp)
      .fillMaxHeight()
      .padding(12.dp),
  ) {
    // Пункты навигации с капсулой выбора: она плавно едет за активным пунктом.
    Box(modifier = Modifier.fillMaxWidth()) {
      // The capsule appears only after the active row has reported its bounds, so on the first
      // frame no capsule is drawn. It is drawn before the rows so it sits behind them in this Box.
      bounds[razdel]?.let { (верх, высота) ->
        val анимВерха = animateFloatAsState(
          targetValue = верх,
          animationSpec = spring(dampingRatio = 0.82f, stiffness = 400f),
          label = "kapsula-y",
        )
        // Top and height use the same spring, so the capsule moves and resizes together when the
        // selection jumps between rows of different height.
        val анимВысоты = animateFloatAsState(
          targetValue = высота,
          animationSpec = spring(dampingRatio = 0.82f, stiffness = 400f),
          label = "kapsula-h",
        )
        Box(
          modifier = Modifier
            .offset { offsetFromState(анимВерха, this) }
            .fillMaxWidth()
            .height(with(density) { readDimension(анимВысоты).toDp() })
            .clip(RoundedCornerShape(14.dp))
            .background(
              Brush.horizontalGradient(listOf(AppColors.palette.accent(), Color(0xFF1D7FF0))),
            )
            .testTag("kapsula-menyu"),
        )
      }

      Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        MenuSection.entries.forEach { раздел ->
          val выбран = раздел == razdel
          // Selected text turns white because it sits on the accent gradient of the capsule.
          val цветТекста = animateColorAsState(
            targetValue = if (выбран) Color.White else AppColors.palette.text(),
            animationSpec = tween(250),
            label = "tekst-menyu",
          )
          // Each row writes its own bounds into the map on every layout, which keeps the capsule
          // target current if rows resize.
          Row(
            modifier = Modifier
              .fillMaxWidth()
              .onGloballyPositioned { recordBounds(bounds, раздел, it) }
              .clip(RoundedCornerShape(14.dp))
              .selectable(
                selected = выбран,
                onClick = { invokeWith(onVybor, раздел) },
                role = Role.Tab,
                indication = ColorIndication.Defaults.light,
                interactionSource = null,
              )
              .padding(horizontal = 16.dp, vertical = 12.dp)
              .testTag("razdel-${раздел.name}"),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
          ) {
            drawIcon("menyu/${раздел.slug}", size = 22.dp, alpha = if (выбран) 1f else 0.85f)
            Text(
              Strings.of(раздел.title),
              color = readTintColor(цветТекста),
              fontWeight = if (выбран) FontWeight.SemiBold else FontWeight.Medium,
              style = MaterialTheme.typography.bodyLarge,
            )
          }
        }
      }
    }
    // The weighted spacer takes all remaining height, pinning the About row to the bottom of the
    // full-height column.
    Spacer(Modifier.weight(1f))
    // Кнопка «О программе» и номер версии.
    Row(
      modifier = Modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(12.dp))
        .clickable(
          indication = ColorIndication.Defaults.light,
          interactionSource = null,
          role = Role.Button,
          onClick = onOProgramme,
        )
        .padding(horizontal = 16.dp, vertical = 10.dp)
        .testTag("o-programme"),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
      // The weighted title fills the row, pushing the version label to the right edge.
      Text(Strings.of("О программе"), modifier = Modifier.weight(1f), fontSize = 13.sp, color = AppColors.palette.text())
      Text(
        text = "v${VersionInfo.version} · F1",
        fontSize = 11.sp,
        color = AppColors.palette.text().copy(alpha = 0.55f),
      )
    }
  }
}
