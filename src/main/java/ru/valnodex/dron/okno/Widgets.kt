/*
 * Shared building blocks read AppColors during composition, so each one recolours when the theme
 * switches without any argument changes. Larger widgets are built from smaller ones: confirmDialog
 * and emptyState from the two buttons, choiceGroup from chip. The capitalised and renamed
 * functions at the end only forward to these. Most widgets set fixed or caller-given test tags so
 * UI tests can find the buttons and options.
 */
package ru.valnodex.dron.okno

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared widgets of the screens: card, buttons, empty state, chip, choice group, inline
// confirmation, warning strip and table row.

/** Rounded card with an optional icon (`znachki/<tag>`), title and body above its content. */
@Composable
fun InfoCard(
    modifier: Modifier = Modifier,
    title: String? = null,
    body: String? = null,
    tag: String? = null,
    scrollable: Boolean = false,
    highlighted: Boolean = false,
    accent: Color? = null,
    content: @Composable ColumnScope.() -> Unit = {},
) {
    // One shape serves clip, background and border, so all three follow the same 18 dp corners.
    val shape = RoundedCornerShape(18.dp)
    // An explicit accent wins over highlighted; with neither, the card gets the plain border
    // colour.
    val edge = accent ?: if (highlighted) AppColors.accent else AppColors.border
    // Order of modifiers matters: clip before background keeps the fill inside the corners, and
    // padding after verticalScroll makes the inner spacing scroll with the content.
    Column(
        modifier
            .clip(shape)
            .background(AppColors.surface)
            .border(if (accent != null || highlighted) 2.dp else 1.dp, edge, shape)
            .then(if (scrollable) Modifier.verticalScroll(rememberScrollState()) else Modifier)
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The header row is skipped when title, body and tag are all null, so Panel-style cards
        // start straight with their content.
        if (title != null || body != null || tag != null) {
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
                // The icon path is built from the tag, e.g. tag "battery" loads "znachki/battery"
                // at 40 dp.
                if (tag != null) drawIcon("znachki/$tag", 40.dp)
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    title?.let { Text(it, color = AppColors.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold) }
                    body?.let { Text(it, color = AppColors.textSecondary, fontSize = 14.sp) }
                }
            }
        }
        content()
    }
}

/**
 * White content on the accent colour; when disabled it switches to the tile colour with secondary
 * text.
 */
@Composable
fun filledButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) = Button(
    onClick = onClick,
    modifier = modifier,
    enabled = enabled,
    shape = RoundedCornerShape(12.dp),
    colors = ButtonDefaults.buttonColors(
        containerColor = AppColors.accent,
        contentColor = Color.White,
        disabledContainerColor = AppColors.tile,
        disabledContentColor = AppColors.textSecondary,
    ),
    content = content,
)

/**
 * The border is set explicitly so it can follow enabled: accent when active, plain border colour
 * when disabled.
 */
@Composable
fun outlinedButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) = OutlinedButton(
    onClick = onClick,
    modifier = modifier,
    enabled = enabled,
    shape = RoundedCornerShape(12.dp),
    colors = ButtonDefaults.outlinedButtonColors(
        contentColor = AppColors.accent,
        disabledContentColor = AppColors.textSecondary.copy(alpha = 0.6f),
    ),
    border = BorderStroke(1.dp, if (enabled) AppColors.accent else AppColors.border),
    content = content,
)

/** Icon (`znachki/<icon>`), title, hint and an optional action button, centred. */
@Composable
fun emptyState(
    icon: String,
    title: String,
    text: String,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
) {
    // Everything is centred horizontally over the full width.
    Column(
        Modifier.fillMaxWidth().padding(vertical = 20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        drawIcon("znachki/$icon", 64.dp)
        Text(title, color = AppColors.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Text(text, color = AppColors.textSecondary, fontSize = 14.sp, textAlign = TextAlign.Center)
        // The button appears only when both the label and the action are given; either one alone
        // shows nothing.
        if (actionLabel != null && onAction != null) {
            filledButton(onAction) { Text(actionLabel) }
        }
    }
}

/** Selectable pill: accent when selected. */
@Composable
fun chip(selected: Boolean, label: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // A 50% corner radius gives a full pill at any height. The chip does not change its own
    // selection: it reports the click and the caller passes the new selected value back.
    Box(
        modifier
            .clip(RoundedCornerShape(50))
            .background(if (selected) AppColors.accent else AppColors.tile)
            .selectable(selected = selected, onClick = onClick, role = Role.Tab)
            .padding(horizontal = 14.dp, vertical = 8.dp),
    ) {
        Text(label, color = if (selected) Color.White else AppColors.textPrimary, fontSize = 14.sp)
    }
}

/** Single choice by key among [options] (key to label); each pill is tagged `<testTag>-<key>`. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun choiceGroup(
    options: List<Pair<String, String>>,
    selectedKey: String?,
    onSelect: (String) -> Unit,
    testTag: String,
) {
    // selectableGroup marks the chips as one group for accessibility; with a null selectedKey no
    // chip is selected.
    FlowRow(
        Modifier.selectableGroup().testTag(testTag),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        for ((key, label) in options) {
            // Tags are built from the group tag and the option key, e.g. group "rezhim" with key
            // "sport" gives "rezhim-sport".
            chip(key == selectedKey, label, { onSelect(key) }, Modifier.testTag("$testTag-$key"))
        }
    }
}

/** Inline confirmation in place of the button: the question, confirm and cancel. */
@Composable
fun confirmDialog(text: String, confirmLabel: String?, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // Drawn on the warning background in place of the button that opened it; the surrounding
    // caller decides when it is shown.
    Column(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(AppColors.warningBackground)
            .padding(14.dp)
            .testTag("podtverzhdenie"),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(text, color = AppColors.textPrimary, fontWeight = FontWeight.SemiBold)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // A null label uses the shared confirm lambda; otherwise the label is Russian source
            // text passed through Strings for translation.
            if (confirmLabel == null) {
                filledButton(onConfirm, Modifier.testTag("podtverdit"), content = ObshcheeSingletons.confirmLambda)
            } else {
                filledButton(onConfirm, Modifier.testTag("podtverdit")) { Text(Strings[confirmLabel]) }
            }
            outlinedButton(onDismiss, Modifier.testTag("otmena"), content = ObshcheeSingletons.cancelLambda)
        }
    }
}

/**
 * A full-width strip with a warning sign and text on the warning background, tagged by the caller.
 */
@Composable
fun warningBanner(text: String, tag: String) {
    Row(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(AppColors.warningBackground)
            .padding(horizontal = 14.dp, vertical = 10.dp)
            .testTag(tag),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("⚠", color = AppColors.warning, fontWeight = FontWeight.Bold)
        Text(text, color = AppColors.textPrimary, fontSize = 14.sp)
    }
}

/**
 * One row of a table; the first cell is twice as wide. A header row is bold on a tile, an error
 * row is tinted, a muted row is grey.
 */
@Composable
fun tableRow(cells: List<String>, header: Boolean = false, error: Boolean = false, muted: Boolean = false) {
    // For the background, header wins over error, so a header row flagged as error still gets the
    // tile colour.
    Row(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(
                when {
                    header -> AppColors.tile
                    error -> AppColors.errorBackground
                    else -> Color.Transparent
                },
            )
            .padding(horizontal = 8.dp, vertical = if (header) 6.dp else 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weights give the first cell twice the share of the others, e.g. three cells split the
        // width 50%, 25%, 25%.
        cells.forEachIndexed { index, cell ->
            Text(
                cell,
                Modifier.weight(if (index == 0) 2f else 1f),
                color = when {
                    // For the text colour, error wins over muted and header, so such a row is
                    // drawn in the error colour.
                    error -> AppColors.error
                    muted || header -> AppColors.textSecondary
                    else -> AppColors.textPrimary
                },
                fontSize = if (header) 12.sp else 13.sp,
                fontWeight = if (header) FontWeight.SemiBold else FontWeight.Normal,
            )
        }
    }
}

// The same widgets under the names and parameter names some screens call them by.

@Composable
fun iconButton(iconPath: String, text: String, isPrimary: Boolean) = textWithIcon(iconPath, text, isPrimary)

/**
 * Forwards its three arguments by position to textWithIcon.
 */
@Composable
fun IconPill(iconName: String, contentDescription: String, fillContainer: Boolean) =
    textWithIcon(iconName, contentDescription, fillContainer)

/**
 * Only the header flag is passed; error and muted stay false.
 */
@Composable
fun TableHeader(columnTitles: List<String>, header: Boolean) = tableRow(columnTitles, header)

@Composable
fun toggleChip(checked: Boolean, label: String, onClick: () -> Unit, modifier: Modifier = Modifier) =
    chip(checked, label, onClick, modifier)

@Composable
fun ChoiceGroup(choices: List<Pair<String, String>>, selected: String?, onSelected: (String) -> Unit, tag: String) =
    choiceGroup(choices, selected, onSelected, tag)

@Composable
fun EmptyState(icon: String, title: String, message: String, actionLabel: String? = null, onAction: (() -> Unit)? = null) =
    emptyState(icon, title, message, actionLabel, onAction)

/**
 * Passes no title, body or tag, so the card has no header row and only shows content.
 */
@Composable
fun Panel(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) = InfoCard(modifier, content = content)

@Composable
fun WarningBanner(text: String, tag: String) = warningBanner(text, tag)

/**
 * Same defaults and behaviour as filledButton.
 */
@Composable
fun AccentButton(onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, content: @Composable RowScope.() -> Unit) =
    filledButton(onClick, modifier, enabled, content)

/**
 * Same inline confirmation, including the fixed test tags of confirmDialog.
 */
@Composable
fun ConfirmBar(text: String, confirmLabel: String?, onConfirm: () -> Unit, onDismiss: () -> Unit) =
    confirmDialog(text, confirmLabel, onConfirm, onDismiss)
