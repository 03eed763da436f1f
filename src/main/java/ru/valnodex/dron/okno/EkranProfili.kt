/*
 * Builds a two-pane Compose screen: a searchable, filterable list of profiles on the left and, on
 * the right, either the form for a new own profile, the selected profile's details, or an
 * empty-state hint. ProfilesScreen holds the selection, search text, filter key and creation flag,
 * and those values alone decide what the right pane shows. ProfileDetails keeps the user's text
 * edits per parameter, parses them into numbers for session.previewChanges, and shows the "was →
 * will be" rows. It then runs a write through one or two confirmations before calling
 * session.writeProfile. The private extensions and objects at the end expose the profile types
 * under the names and forms this screen calls them by.
 */
package ru.valnodex.dron.okno

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.valnodex.dron.Applicability
import ru.valnodex.dron.AttentionFilter
import ru.valnodex.dron.FitResult
import ru.valnodex.dron.ParamInfo
import ru.valnodex.dron.Profile
import ru.valnodex.dron.Threshold
import ru.valnodex.dron.VerificationStatus
import ru.valnodex.dron.resolveLimit

/**
 * Fixed width of the left list column; the right panel takes all remaining width through its
 * weight.
 */
private val ListWidth = 350.dp

/**
 * Список профилей и их параметры.
 */
@Composable
fun ProfilesScreen(
    session: Session,
    onScreen: (MenuSection) -> Unit = {},
    desktop: DesktopActions = DesktopActions.DesktopActionsImpl,
) {
    // Holds the profile's key rather than the Profile itself, so after the list is reloaded the
    // profile is looked up again by key; if that key is gone, selectedProfile becomes null and the
    // right pane falls back to an empty state.
    var selected by remember { mutableStateOf<String?>(null) }
    // Every action that sets this flag clears selected, and every selection clears the flag, so
    // the two never drive the right pane at the same time.
    var creatingOwn by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    // Holds one of the four keys offered by the ChoiceGroup below; any other value lets every
    // profile through. The search is trimmed and lowercased on both sides, so a query of "  Racer
    // " matches a profile shown as "Big RACER 5".
    var filter by remember { mutableStateOf("vse") }

    // The profile list is fetched again only when this revision number differs from the one
    // remembered at the last composition; otherwise the same list is reused.
    val version = session.profileRepository.version
    val profiles = remember(version) { session.profiles() }
    val selectedProfile = profiles.firstOrNull { it.key == selected }
    val repo = session.profileRepository
    // Counted over all profiles, not the filtered ones, so the "Свои" label keeps its total while
    // a search or another filter is active.
    val ownCount = profiles.count { repo.isOwn(it) }

    // Сначала поиск по названию, затем выбранный фильтр.
    val visible = profiles.filter { p ->
        (query.isBlank()
            || ProfileLabels.name(session.locale, p).lowercase()
                .contains(query.trim().lowercase()))
        && when (filter) {
            "svoi" -> session.profileRepository.isOwn(p)
            "neprovereny" -> p.state == VerifyState.NOT_VERIFIED
            "podhodyat" -> session.checkProfile(p)?.status == FitStatus.FITS
            else -> true
        }
    }

    // The two-argument call inside resolves to the top-level izFajla, not to this local function.
    // A successful import selects the new profile and leaves creation mode; a cancelled or failed
    // import returns null and leaves the state as it was.
    fun izFajla() {
        izFajla(desktop, session)?.let { profile ->
            selected = profile.key
            creatingOwn = false
        }
    }

    Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        Column(
            modifier = Modifier.width(ListWidth).testTag("kolonka-spiska"),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth().testTag("poisk-profilya"),
                placeholder = { Text(Strings.get("Найти профиль")) },
                singleLine = true,
            )
            // These keys must match the branches of the filter's when expression; a key with no
            // branch there would show every profile.
            ChoiceGroup(
                choices = listOf(
                    "vse" to Strings.format("Все %s", profiles.size),
                    "podhodyat" to Strings.get("Подходят"),
                    "neprovereny" to Strings.get("Не проверены"),
                    "svoi" to Strings.format("Свои %s", ownCount),
                ),
                selected = filter,
                onSelected = { filter = it },
                tag = "filtr-profilej",
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Creating an own profile is offered only once parameters have been read into the
                // session.
                Button(
                    onClick = { creatingOwn = true; selected = null },
                    modifier = Modifier.testTag("svoj-profil"),
                    enabled = session.readParams.isNotEmpty(),
                    content = ProfileScreenLambdas.plusOwnDroneLambda,
                )
                Button(onClick = ::izFajla, modifier = Modifier.testTag("profil-iz-fajla"), content = ProfileScreenLambdas.fromFileLambda)
            }
            // The empty state is drawn above the list, which is still composed but has no items.
            if (visible.isEmpty()) {
                EmptyState(
                    icon = "poisk",
                    title = Strings.get("Профилей не нашлось"),
                    message = Strings.get("Попробуйте другое слово или фильтр «Все»."),
                )
            }
            // weight(1f) gives the list whatever height the column has left after the search
            // field, filter and buttons.
            LazyColumn(
                modifier = Modifier.weight(1f).testTag("spisok-profilej"),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Profile keys serve as item keys, so each row keeps its identity while filtering;
                // LazyColumn requires these keys to be unique.
                items(visible, key = { it.key }) { profile ->
                    ProfileCard(
                        profile,
                        name = ProfileLabels.name(session.locale, profile),
                        check = session.checkProfile(profile),
                        selected = profile.key == selectedProfile?.key,
                        own = session.profileRepository.isOwn(profile),
                        onClick = { selected = profile.key; creatingOwn = false },
                    )
                }
            }
        }
        // The pane is chosen in a fixed order: creation mode first, then a selected profile, then
        // a hint that depends on whether a snapshot exists.
        Panel(Modifier.weight(1f)) {
            if (creatingOwn) {
                // A null result, such as a cancelled creation, clears the selection while leaving
                // creation mode.
                NewOwnProfile(session) { created ->
                    creatingOwn = false
                    selected = created?.key
                }
            } else if (selectedProfile != null) {
                // Clearing the selection after a deletion sends the pane back to an empty state.
                ProfileDetails(session, selectedProfile, desktop) { selected = null }
            } else if (session.snapshot == null) {
                // Without a snapshot there is nothing to compare against, so this hint offers a
                // jump to the state section.
                EmptyState(
                    icon = "atti",
                    title = Strings.get("Выберите профиль"),
                    message = Strings.get("Профиль — готовый набор настроек. Чтобы увидеть «было → будет» для своего дрона, сначала снимите снимок."),
                    actionLabel = Strings.get("Перейти в «Состояние»"),
                    onAction = { onScreen(MenuSection.SOSTOYANIE) },
                )
            } else {
                EmptyState(
                    icon = "atti",
                    title = Strings.get("Выберите профиль"),
                    message = Strings.get("Слева — готовые наборы настроек. Здесь появятся «было → будет» и запись в дрон."),
                )
            }
        }
    }
}

// Both the file chooser and the import run inside runCatching, so a failure in either becomes
// a notification rather than a crash. A cancelled chooser gives no text, and then nothing
// happens at all.
/** Профиль из файла: выбор файла, разбор и сохранение как своего профиля; null — не загружен. */
internal fun izFajla(desktop: DesktopActions, session: Session): Profile? =
    runCatching { desktop.otkrytTekst(Strings.get("Профиль SkyTune")) }
        .mapCatching { text -> text?.let { session.profileRepository.importProfile(it) } }
        .onSuccess { profile ->
            if (profile != null) {
                // Success is reported without the second argument that the failure branch passes
                // as true.
                session.notify(
                    Strings.format(
                        "Профиль «%s» загружен из файла. Перед записью проверьте «было → будет».",
                        profile.name,
                    ),
                )
            }
        }
        .onFailure { e ->
            session.notify(Strings.format("Профиль из файла: %s", e.message), true)
        }
        .getOrNull()

/** [ProfileCard] under the name and parameter names the profile list rows call it by. */
@Composable
internal fun showProfileCard(
    profile: Profile,
    profileLabel: String,
    profileCheck: Applicability?,
    isCurrentProfile: Boolean,
    isOwnProfile: Boolean,
    onProfileClick: () -> Unit,
) = ProfileCard(profile, profileLabel, profileCheck, isCurrentProfile, isOwnProfile, onProfileClick)

/**
 * Draws one list row: the profile's icon, its name, and a status line built from the fit check,
 * with a tinted background when the row is selected.
 */
@Composable
private fun ProfileCard(
    profile: Profile,
    name: String,
    check: ProfileCheck?,
    selected: Boolean,
    own: Boolean,
    onClick: () -> Unit,
) {
    // The same shape is given to clip and border so the fill and the outline follow the same
    // corners.
    val shape = RoundedCornerShape(16.dp)
    // clip comes before background and clickable, so both the fill and the touch feedback stay
    // inside the rounded shape; the test tag is built from the profile key.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(if (selected) AppColors.selectedRow.copy(alpha = 0.16f) else AppColors.panel)
            .border(1.dp, AppColors.border, shape)
            .clickable(onClick = onClick)
            .testTag("profil-${profile.key}"),
    ) {
        Row(
            modifier = Modifier.padding(10.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            drawIcon("znachki/" + Kartinki.dlyaProfilya(profile.key), size = 40.dp)
            Column {
                Text(name, fontWeight = FontWeight.Bold)
                // The line is prefixed for own profiles. Its colour follows the check: with no
                // check it is muted, a check whose status is anything other than FITS is shown as
                // bad, and only FITS is shown as good.
                Text(
                    (if (own) Strings.get("свой · ") else "") + ParamFormatter.format(check),
                    color = when {
                        check == null -> AppColors.muted
                        check.status != FitStatus.FITS -> AppColors.bad
                        else -> AppColors.good
                    },
                    fontSize = 13.sp,
                )
            }
        }
    }
}

/**
 * A tile with a small label above a large bold value; the caller supplies the width modifier and
 * both colours.
 */
@Composable
private fun ValueTile(
    modifier: Modifier,
    label: String,
    value: String,
    background: Color,
    color: Color,
) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .background(background)
            .padding(14.dp),
    ) {
        Text(label, color = color, fontSize = 13.sp)
        Text(value, color = color, fontSize = 26.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun ProfileDetails(
    session: Session,
    profile: Profile,
    desktop: DesktopActions,
    onDeleted: () -> Unit,
) {
    // Ввод пользователя по имени параметра; сбрасывается при смене профиля.
    val overrides = remember(profile) { mutableStateMapOf<String, String>() }
    // 0 — кнопка записи, 1 — подтверждение, 2 — второе подтверждение для непроверенного профиля.
    var step by remember(profile) { mutableStateOf(0) }
    // The theme's error colour is read once here and reused for problems, unparsable input,
    // preview errors and a blocked write.
    val errorColor = MaterialTheme.colorScheme.error

    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            drawIcon("znachki/" + Kartinki.dlyaProfilya(profile.key), size = 56.dp)
            Text(
                ProfileLabels.name(session.locale, profile),
                color = AppColors.textBody,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        Text(ProfileLabels.subtitle(session.locale, profile))
        // Export and deletion controls appear only for profiles the repository marks as the user's
        // own.
        if (session.profileRepository.isOwn(profile)) {
            OwnProfileActions(session, profile, desktop, onDeleted)
        }
        // This banner matches the extra confirmation step that unverified profiles get in the
        // write flow below.
        if (profile.state == VerifyState.NOT_VERIFIED) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(AppColors.warningBg)
                    .padding(12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                drawIcon("znachki/preduprezhdenie", size = 32.dp)
                Text(
                    Strings.get("Профиль не проверен на живом дроне: понадобится второе подтверждение."),
                    color = Color(0xFF81520F),
                )
            }
        }
        // No check, or a check without problems, draws nothing here.
        session.checkProfile(profile)?.problems?.let { problems ->
            problems.forEach { Text(it, color = errorColor) }
        }
        // The limits come from the snapshot's table, else from the recognised model, as in the
        // preview below.
        val limits = session.snapshotParams ?: session.modelParams
        for ((name, value) in profile.params) {
            // range is null when no parameter table is available or the table has no entry for
            // this name, and then the row shows text instead of an editable field.
            val range = limits?.find(name)
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    // Looked up whole or by any of its "|" parts, in the current language.
                    ProfileLabels.detailsOf(session.locale, name).title() ?: name,
                    modifier = Modifier.weight(1f),
                )
                if (range != null) {
                    // An override wins even when empty: clearing the field stores "", which stays
                    // on screen instead of the profile's value and is counted as not a number
                    // below.
                    OutlinedTextField(
                        value = overrides[name] ?: Numbers.format(ParamScale.resolve(value, range)),
                        // An edit takes back a confirmation given for the values shown before it.
                        onValueChange = { overrides[name] = it; step = 0 },
                        modifier = Modifier.width(160.dp).testTag("pravka-$name"),
                        supportingText = {
                            Text(Numbers.format(range.min) + " … " + Numbers.format(range.max))
                        },
                        singleLine = true,
                    )
                } else {
                    // Optional parameters that the model lacks get a milder note than required
                    // ones.
                    Text(
                        if (name in profile.optionalParams) Strings.get("нет у модели, не нужен")
                        else Strings.get("нет у модели"),
                    )
                }
            }
        }
        // A comma is accepted as the decimal mark, so "1,5" parses as 1.5 while "abc" or "" is
        // listed here by parameter name.
        val notNumbers = overrides.filterValues { it.replace(',', '.').toDoubleOrNull() == null }.keys
        // Only parsed edits go to the preview; unparsed ones are left out of it, and the write
        // button stays disabled while any remain.
        val numbers = overrides.mapNotNull { (key, text) ->
            text.replace(',', '.').toDoubleOrNull()?.let { key to it }
        }.toMap()
        if (notNumbers.isNotEmpty()) {
            Text(Strings.format("Не число: %s", notNumbers.joinToString()), color = errorColor)
        }
        // Without a snapshot there are no current values, so neither a preview nor a write is
        // offered.
        if (session.snapshot == null) {
            Text(Strings.get("Чтобы записать, нужен снимок дрона (раздел «Состояние»)."))
        } else {
            // Any exception from the preview is caught here, and its message is shown in place of
            // the rows.
            val preview = runCatching { session.previewChanges(profile, numbers) }
            val changes = preview.getOrNull()
            // changes is null both when the preview threw and when it returned null; the generic
            // text is used when there is no exception message.
            if (changes == null) {
                Text(
                    preview.exceptionOrNull()?.message ?: Strings.get("профиль не подходит"),
                    color = errorColor,
                )
            } else {
                // Each row shows the parameter name, the value before (with "?" when unknown), an
                // arrow, and either the new value or the reason the parameter is skipped.
                for (row in changes) {
                    Text(row.param.name, color = AppColors.muted, fontSize = 12.sp, fontFamily = Fonts.mono)
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        ValueTile(
                            Modifier.weight(1f),
                            Strings.get("Было"),
                            row.before?.let { Numbers.format(it) } ?: "?",
                            AppColors.tileBg,
                            AppColors.textBody,
                        )
                        Text("→", color = AppColors.muted, fontSize = 22.sp)
                        // A skipped row shows its reason instead of a new value, in muted colour.
                        if (row.skipReason != null) {
                            ValueTile(
                                Modifier.weight(1f),
                                Strings.get("Пропуск"),
                                row.skipReason,
                                AppColors.tileBg,
                                AppColors.muted,
                            )
                        } else {
                            // Changed values are highlighted on a warning background so they stand
                            // out from unchanged ones.
                            ValueTile(
                                Modifier.weight(1f),
                                Strings.get("Будет"),
                                Numbers.format(row.after),
                                if (row.changed) AppColors.warningBg else AppColors.tileBg,
                                if (row.changed) Color(0xFF8A570C) else AppColors.textBody,
                            )
                        }
                    }
                }
                // Drives both the button label and whether it is enabled; with zero changes the
                // button reads "Писать нечего" and stays disabled.
                val changedCount = changes.count { it.changed }
                // The attention warning appears when the filter picks out any of the previewed
                // rows.
                if (AttentionFilter.of(changes).isNotEmpty()) {
                    WarningBanner(Warnings.attention(), "preduprezhdenie-atti")
                }
                // The reason for a blocked write is shown as text above the write controls.
                session.writeBlockedReason?.let {
                    Text(Strings.format("Запись заблокирована: %s.", it), color = errorColor)
                }
                // Write flow: step 0 shows the button, and it moves to 1 only if prepareWrite
                // returns true. At step 1, confirming writes a verified profile at once or moves
                // an unverified one to step 2. Cancelling at any step returns to 0, as does any
                // edit or a change of profile.
                when (step) {
                    // Writing needs a connection, at least one changed value, no unparsable input,
                    // and an idle session.
                    0 -> AccentButton(
                        onClick = { if (session.prepareWrite()) step = 1 },
                        modifier = Modifier.testTag("zapisat-profil"),
                        enabled = session.isConnected && changedCount > 0 && notNumbers.isEmpty() && !session.busy,
                    ) {
                        Text(
                            if (changedCount == 0) Strings.get("Писать нечего")
                            else Strings.format("Записать (%s)", changedCount),
                        )
                    }
                    1 -> ConfirmBar(
                        Strings.format(
                            "Параметров к записи: %s. Писать в дрон по одному с перечитыванием?",
                            changedCount,
                        ),
                        null,
                        {
                            // An unverified profile needs a second confirmation, and only that
                            // second path passes true to writeProfile.
                            if (profile.state == VerifyState.NOT_VERIFIED) {
                                step = 2
                            } else {
                                // The step is reset before the write starts, so the panel is back
                                // at the button whatever the write does.
                                step = 0
                                session.writeProfile(changes, Session.profileSource(profile.name), false)
                            }
                        },
                        { step = 0 },
                    )
                    else -> ConfirmBar(
                        Strings.get("Профиль не проверен на живом дроне. Точно писать?"),
                        "точно",
                        {
                            step = 0
                            session.writeProfile(changes, Session.profileSource(profile.name), true)
                        },
                        { step = 0 },
                    )
                }
            }
        }
        // The last write's report is shown under any profile. A rollback button appears when that
        // write had failed parameters or an error; it restores the most recent backup, or does
        // nothing if there is none.
        session.lastWrite?.let { report ->
            WriteReport(report)
            if (report.failed.isNotEmpty() || report.error != null) {
                Button(
                    onClick = { session.backups.lastOrNull()?.let { session.restoreBackup(it) } },
                    modifier = Modifier.testTag("vernut-kak-bylo"),
                    enabled = !session.busy,
                    content = ProfileScreenLambdas.rollbackLambda,
                )
            }
        }
    }
}

// The profile types under the names and call forms this screen uses.
typealias ProfileCheck = Applicability
/**
 * The file name serves as the profile's identity here: it is the selection key, the list item key,
 * and part of the row test tag.
 */
internal val Profile.key: String get() = fileName
private val Profile.state: VerificationStatus get() = check
private val Profile.params: List<Pair<String, Threshold>> get() = settings
private val Profile.optionalParams: Set<String> get() = optional
/**
 * The repository's revision is what ProfilesScreen remembers its profile list by.
 */
private val ProfileStore.version: Int get() = revision
private fun ProfileStore.isOwn(profile: Profile): Boolean = isUserProfile(profile)
private val Applicability.status: FitResult get() = state
private val Applicability.problems: List<String> get() = reasons
private typealias Numbers = NumberFormatter

/**
 * Gives the unverified status the name this screen compares against.
 */
private object VerifyState {
    val NOT_VERIFIED = VerificationStatus.NE_PROVEREN
}

/**
 * Gives the "fits" result the name that the filter and card colours compare against.
 */
private object FitStatus {
    val FITS = FitResult.PODHODIT
}

/**
 * Turns a profile's threshold into the number shown in the field, using the parameter's info from
 * the limits table.
 */
private object ParamScale {
    fun resolve(value: Threshold, param: ParamInfo): Double = resolveLimit(value, param)
}

/**
 * Supplies the text of the attention banner shown above the write controls.
 */
private object Warnings {
    fun attention(): String = attiWarning()
}

// The screen's plain buttons are the outlined ones.
@Composable
private fun Button(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) = outlinedButton(onClick, modifier, enabled, content)
