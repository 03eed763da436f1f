/*
 * Draws one parameter row of a lazy list, highlighted when it equals the selected parameter held
 * in a shared MutableState, and clicking the row writes that parameter into the same state. The
 * row shows the name, an optional detail line looked up by name in the session profile, and a star
 * when the name is in the favorites set. Every row reads the same state, so one click moves the
 * highlight between rows.
 */
package ru.valnodex.dron.okno

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class ParametrItemContent(
    private val params: List<DronParam>,
    private val session: Session,
    private val selected: MutableState<DronParam?>,
    private val favorites: Set<String>
) {
    @Composable
    fun ParametrItem(scope: LazyItemScope, i: Int) {
        // The index must be within params, or the list lookup throws.
        val p = params[i]
        // With no selection the value is null and no row is highlighted.
        val isSel = p == getSelectedParam(selected)
        // A null detail text drops the second line, leaving only the name.
        val verbose = findParamInfo(session.profile, p.name).podrobno
        val appFont = appFontFamily()
        Row(
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(if (isSel) AppColors.accent.copy(alpha = 0.16f) else Color.Transparent)
                .clickable { setSelectedParam(selected, p) }
                .padding(horizontal = 10.dp, vertical = 7.dp)
                .testTag("parametr-${p.name}"),
            Arrangement.spacedBy(8.dp),
            Alignment.CenterVertically
        ) {
            // Weight 1 lets the text column take the spare width, pushing the star to the end.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(
                    p.name,
                    color = if (isSel) AppColors.accent else AppColors.text,
                    fontSize = 13.sp,
                    fontWeight = if (isSel) FontWeight.Bold else null,
                    fontFamily = appFont
                )
                if (verbose != null) {
                    Text(verbose, color = AppColors.textMuted, fontSize = 12.sp)
                }
            }
            // Favorites are matched by exact parameter name.
            if (p.name in favorites) {
                Text("\u2605", color = AppColors.favorite, fontSize = 15.sp)
            }
        }
    }
}

// The row's selection is the shared state's value.
private fun getSelectedParam(selected: MutableState<DronParam?>): DronParam? = selected.value

/**
 * Clicking the selected row assigns it again; nothing here clears the selection.
 */
private fun setSelectedParam(selected: MutableState<DronParam?>, param: DronParam) {
    selected.value = param
}
