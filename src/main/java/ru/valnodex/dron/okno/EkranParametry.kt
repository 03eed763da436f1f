/*
 * Shows the parameter screen. On the left is a searchable, filterable list of the parameters in
 * the session's snapshot; on the right, an editor for the selected one with its description,
 * factory value and limits, current value, a guarded write flow and the write history from the
 * action journal. EkranParametry owns the search text, the favorites-only flag and the selection
 * as remembered MutableStates and passes them down, so ParamsList sets the same selection that
 * SettingsPanel reads. A write goes through beginWrite, then a confirmation dialog, then
 * writeParam with the parsed number. The end of the file maps this screen's call forms onto
 * ParamInfo, ParamIndex and other shared types through type aliases, extension functions and small
 * forwarding objects.
 */
package ru.valnodex.dron.okno

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.floor

import ru.valnodex.dron.AttentionFilter
import ru.valnodex.dron.ParamIndex
import ru.valnodex.dron.ParamInfo
import ru.valnodex.dron.Profile
import ru.valnodex.dron.ValueCodec
import ru.valnodex.dron.isRegular
import ru.valnodex.dron.isWithinRange

/**
 * perejti defaults to a no-op, so the empty state's action does nothing unless a navigator is
 * passed.
 */
@Composable
fun EkranParametry(seans: Session, perejti: (MenuSection) -> Unit = {}) {
    // Parameters come only from a drone snapshot. Without one, the screen shows the empty state
    // and returns before any list state is created.
    val paramSet = seans.snapshotParams
    if (paramSet == null) {
        InfoCard(Modifier.fillMaxWidth()) {
            emptyState(
                icon = "tablica",
                title = Strings.get("Список параметров пуст"),
                text = Strings.get(
                    "Он берётся из снимка дрона: в разделе «Состояние» нажмите " +
                        "«Снять снимок». Это только чтение, в дрон ничего не пишется."
                ),
                actionLabel = Strings.get("Перейти в «Состояние»"),
                onAction = { perejti(MenuSection.SOSTOYANIE) }
            )
        }
        return
    }
    // Held here and passed down as MutableState, so the list and the editor work on the same
    // values.
    val searchText = remember { mutableStateOf("") }
    val onlyFavorites = remember { mutableStateOf(false) }
    // A null selection makes the right card show its hint instead of the editor.
    val selected = remember { mutableStateOf<DronParam?>(null) }

    // Read on each recomposition. It serves both as a key for the filtered list and as the star
    // counter's source.
    val favorites = seans.favorites().names()
    // The filtered list is recomputed when the profile or the language (names and descriptions
    // are searched in it), the set, search text, favorites or the favorites-only flag change.
    val list = remember(
        seans.profile(), LanguageManager.language,
        paramSet, searchText.value, favorites, onlyFavorites.value
    ) { ProfileLabels.filterParams(
        seans.profile(), paramSet.params(), searchText.value, favorites, onlyFavorites.value
    ) }

    // The editor card has weight 1.1 against the list's 1, which makes it about 10% wider.
    Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        InfoCard(Modifier.weight(1f)) {
            ParamsList(
                list, favorites, seans,
                searchText, paramSet, onlyFavorites, selected
            )
        }
        InfoCard(Modifier.weight(1.1f)) {
            SettingsPanel(selected, seans)
        }
    }
}

/**
 * A small label above a bold value on a rounded tile, used for the factory value and the limits.
 */
@Composable
private fun Plitka(modifier: Modifier, label: String, value: String) {
    Column(
        modifier
            .clip(RoundedCornerShape(12.dp))
            .background(Theme.tile())
            .padding(12.dp)
    ) {
        Text(label, color = Theme.textSecondary(), fontSize = 13.sp)
        Text(value, color = Theme.textPrimary(), fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Левый список: выбор параметра, поиск, фильтр «только избранные», избранное.
 * Состояние ввода живёт наверху.
 */
@Composable
private fun ParamsList(
    list: List<DronParam>,
    favorites: Set<String>,
    session: Session,
    searchText: MutableState<String>,
    paramSet: ParamSet,
    onlyFavorites: MutableState<Boolean>,
    selected: MutableState<DronParam?>
) {
    // Each keystroke updates searchText, which is a key of the filtered list in EkranParametry.
    OutlinedTextField(
        value = searchText.value,
        onValueChange = { searchText.value = it },
        modifier = Modifier.fillMaxWidth().testTag("poisk"),
        label = EkranParametryLambdas.searchLabel,
        placeholder = EkranParametryLambdas.searchPlaceholder,
        leadingIcon = { Icon(Icons.Default.Search, null) },
        singleLine = true
    )
    Row(verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // The count is the total number of favorites, not how many of them match the search.
        toggleChip(
            checked = onlyFavorites.value,
            label = Strings.format("★ Избранные %s", favorites.size),
            onClick = { onlyFavorites.value = !onlyFavorites.value },
            modifier = Modifier.testTag("tolko-izbrannye")
        )
        // list.size is the full filtered count, taken before buildParamList cuts the list to 300.
        Text(
            Strings.format("Найдено: %s из %s", list.size, paramSet.params().size) +
                if (list.size > 300) Strings.get(", показаны первые 300") else "",
            color = Theme.textSecondary()
        )
    }

    if (list.isEmpty()) {
        // No favorites at all gets its own hint. Every other empty result is treated as "nothing
        // found".
        if (onlyFavorites.value && favorites.isEmpty()) {
            // Избранные ещё не добавлены: объясняем, как это сделать.
            emptyState(
                icon = "poisk",
                title = Strings.get("Избранных пока нет"),
                text = Strings.get(
                    "Выберите параметр и нажмите звёздочку — он будет здесь и " +
                        "сверху списка."
                )
            )
        } else {
            // Also shown when favorites exist but none of them match the search text.
            emptyState(
                icon = "poisk",
                title = Strings.get("Ничего не найдено"),
                text = Strings.get(
                    "Ищется по имени параметра и по русскому описанию: " +
                        "«высота», «спуск», «батарея», «max_height»."
                )
            )
        }
    }

    // Composed even when the list is empty; it then simply has no items.
    LazyColumn {
        buildParamList(list, session, selected, favorites, this)
    }
}

/** Правая карточка: характеристики, текущее значение, правка, история записей. */
@Composable
private fun SettingsPanel(selected: MutableState<DronParam?>, session: Session) {
    val current = selected.value
    if (current == null) {
        emptyState(
            icon = "nastrojki",
            title = Strings.get("Выберите параметр"),
            text = Strings.get(
                "Слева — все параметры из снимка. Здесь появятся описание, завод, " +
                    "пределы, текущее значение, правка и история."
            )
        )
    } else {
        // The editor column scrolls on its own, independently of the list on the left.
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
            modifier = Modifier.verticalScroll(rememberScrollState())
        ) {
            PravkaParametra(session, current)
        }
    }
}

/**
 * A plain function that adds rows to the given LazyListScope. It is not itself composable.
 */
private fun buildParamList(
    list: List<DronParam>,
    session: Session,
    selected: MutableState<DronParam?>,
    favorites: Set<String>,
    scope: LazyListScope
) {
    // Only the first 300 matches are composed. The counter above still shows the full count and
    // appends the "first 300" note, e.g. 450 matches shows "Найдено: 450 из N, показаны первые
    // 300".
    val items = list.take(300)
    // Each row shows the parameter's name and description and is tagged "parametr-<name>".
    val row = ParametrItemContent(items, session, selected, favorites)
    // Keys join table and index, for example 3:17, so a row keeps its identity when the filter
    // shifts positions.
    scope.items(
        count = items.size,
        key = { index -> items[index].let { "${it.table()}:${it.index()}" } }
    ) { index ->
        row.ParametrItem(this, index)
    }
}

/**
 * Правка одного параметра: характеристики, текущее значение, история записей и
 * сам ввод.
 */
@Composable
private fun PravkaParametra(session: Session, param: DronParam) {
    // Keyed on param, so choosing another parameter clears the typed value and any pending
    // confirmation.
    var value by remember(param) { mutableStateOf("") }
    var confirming by remember(param) { mutableStateOf(false) }
    // The theme's error colour marks input problems and the write-block reason.
    val danger = MaterialTheme.colorScheme.error

    // The description depends on the current profile and is looked up by the raw name.
    val details = ProfileLabels.detailsOf(session.profile(), param.name())
    // Read on recomposition, so after toggle changes the store, the star label follows the next
    // time the screen recomposes.
    val favorite = session.favorites().names().contains(param.name())
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top) {
        Column(Modifier.weight(1f)) {
            // Falls back to a generic label when the description has no category.
            Text(details.category() ?: Strings.get("Параметр"), color = Theme.textSecondary(), fontSize = 13.sp)
            details.title()?.let {
                Text(it, color = Theme.textPrimary(), fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
            // The raw name is bold only when there is no title, so it serves as the heading.
            Text(param.name(), color = Theme.textPrimary(), fontFamily = mono,
                fontWeight = if (details.title() == null) FontWeight.Bold else null)
        }
        // Adds the parameter to favorites or removes it, by raw name.
        outlinedButton(
            onClick = { session.favorites().toggle(param.name()) },
            modifier = Modifier.testTag("izbrannoe")
        ) {
            Text(
                if (favorite) Strings.get("★ В избранном") else Strings.get("☆ В избранное"),
                color = if (favorite) Theme.favorite() else Theme.accent()
            )
        }
    }
    details.description()?.let {
        Text(
            it,
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(Theme.tile())
                .padding(12.dp)
                .testTag("opisanie"),
            color = Theme.textPrimary()
        )
        // The Russian-only note appears only together with a description.
        if (details.onlyRussian()) {
            Text(
                Strings.get("Описание этого параметра есть только по-русски"),
                modifier = Modifier.testTag("opisanie-tolko-po-russki"),
                color = Theme.textSecondary(), fontSize = 12.sp
            )
        }
    }
    // Type and size are shown as the raw numbers stored in ParamInfo.
    Text(
        Strings.format(
            "Таблица %s · номер %s · тип %s · размер %s",
            param.table(), param.index(), param.type(), param.size()
        ),
        color = Theme.textSecondary(), fontSize = 13.sp
    )
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Default and limits go through the same formatter as the current value, so they read
        // alike.
        Plitka(Modifier.weight(1f), Strings.get("Завод"), NumberFormatter.format(param.defaultValue()))
        // The limits read as "min … max".
        Plitka(
            Modifier.weight(1f), Strings.get("Пределы"),
            NumberFormatter.format(param.min()) + " … " + NumberFormatter.format(param.max())
        )
    }
    Text(Strings.get("Сейчас"), color = Theme.textSecondary(), fontSize = 13.sp)
    // The value comes from the session's read values. No entry means the parameter has not been
    // read yet.
    val current = session.currentValues()[param.name()]
    Text(
        current?.let { NumberFormatter.format(it) } ?: Strings.get("не прочитано"),
        color = Theme.textPrimary(), fontSize = 36.sp, fontWeight = FontWeight.Bold
    )

    // Reading needs a live connection and an idle session.
    val link = session.connection() != null && !session.isBusy()
    // Reads this one parameter by name. Disabled without a connection or while the session is
    // busy.
    outlinedButton(
        onClick = { session.readParam(param.name()) },
        modifier = Modifier.testTag("prochitat"),
        enabled = link
    ) {
        Text(Strings.get("Прочитать"))
    }
    OutlinedTextField(
        value = value,
        // An edit takes back a confirmation given for the value shown before it.
        onValueChange = { value = it; confirming = false },
        modifier = Modifier.testTag("novoe"),
        label = { Text(Strings.get("Новое значение")) },
        singleLine = true
    )

    // A comma is taken as the decimal point, so "1,5" parses as 1.5. Text that is still not a
    // number gives null.
    val parsed = value.replace(',', '.').toDoubleOrNull()
    // Evaluated on every recomposition, so the message follows each keystroke.
    val problem = problemOf(param, value, parsed)
    if (problem != null) Text(problem, color = danger)
    // The attention warning is judged only for a value that already passed every check.
    if (parsed != null && problem == null &&
        AttentionFilter.needsWarning(param.name(), parsed)) {
        warningBanner(AttentionNotice.message(), "preduprezhdenie-atti")
    }
    // The session's block reason, if any, is shown whatever was typed.
    session.writeBlockReason()?.let {
        Text(
            Strings.format("Запись заблокирована: %s.", it),
            color = danger
        )
    }

    // The dialog needs both the confirming flag and a parsed number. If either is missing, the
    // write button is shown instead.
    if (confirming && parsed != null) {
        // The dialog text shows the formatted value. Both confirm and cancel clear the flag.
        confirmDialog(
            Strings.format(
                "Писать %s = %s? Если его нет в бэкапе, сначала сделается " +
                    "бэкап с ним.",
                param.name(), NumberFormatter.format(parsed)
            ),
            null,
            {
                // Clearing the flag first closes the dialog before the write starts.
                confirming = false
                // Writes the same parsed value that the dialog text displayed.
                session.writeParam(param.name(), parsed)
            },
            { confirming = false }
        )
    } else {
        // Enabled only for a valid number with no problem, when the session allows writing and is
        // not busy.
        val writable = parsed != null && problem == null && session.canWrite()
            && !session.isBusy()
        // The dialog opens only when beginWrite returns true; otherwise nothing changes here.
        filledButton(
            onClick = { if (session.beginWrite()) confirming = true },
            modifier = Modifier.testTag("zapisat-parametr"),
            enabled = writable
        ) {
            Text(Strings.get("Записать"))
        }
    }

    // Shows the session's latest operation result. The call takes no parameter, so the result is
    // not filtered to this parameter.
    session.operationResult()?.let { WriteReport(it) }

    // История ридонли: что с этим параметром делал именно SkyTune.
    IstoriyaParametra(session, param)
}

/** Проверка нового значения [value] (разобранного в [parsed]) параметра [param]. */
internal fun problemOf(param: DronParam, value: String, parsed: Double?): String? {
    // Что именно не так со вводом; пусто — значение можно записывать.
    return when {
        // Checked first: a type the codec has no byte size for cannot be written, whatever was
        // typed.
        ParamTypes.writable(param.type()) == null -> Strings.get("этот тип не пишется")
        // Empty input is not an error; it only keeps the write button disabled. Text such as "abc"
        // gives the not-a-number message.
        parsed == null -> if (value.isBlank()) null else Strings.get("не число")
        // The range is checked before wholeness, so 2.5 that lies outside the limits is reported
        // as out of range.
        !NumberUtils.inRange(param, parsed) -> Strings.get("вне пределов дрона")
        // floor keeps only whole numbers for integer parameters: 2.0 passes, while 2.5 (floor 2)
        // and -2.5 (floor -3) are rejected.
        NumberUtils.isInteger(param) && parsed != floor(parsed) ->
            Strings.get("дробное для целого параметра")
        else -> null
    }
}

/** История записей по параметру из журнала действий. */
@Composable
private fun IstoriyaParametra(session: Session, param: DronParam) {
    // The journal's count, used as its version.
    val version = session.journal().version()
    // The journal version is a key, so new journal entries rebuild the history for this parameter.
    val list = remember(param, version) {
        // forParam receives every journal line along with the parameter name and picks this
        // parameter's entries.
        ParamHistory.forParam(session.journal().entries(), param.name())
    }
    Text(
        Strings.get("История изменений"), modifier = Modifier.padding(top = 8.dp),
        color = Theme.textPrimary(), fontWeight = FontWeight.Bold
    )
    // The hint appears only when the history has no entries at all.
    if (list.isEmpty()) {
        Text(
            Strings.get(
                "SkyTune ещё не писал этот параметр. Записи появятся здесь из " +
                    "журнала действий."
            ),
            color = Theme.textSecondary(), fontSize = 13.sp
        )
    }
    // At most 20 entries are shown, in the order ParamHistory.forParam returns them.
    list.take(20).forEach { entry ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(if (entry.isOk()) Theme.tile() else Theme.tileError())
                .padding(horizontal = 12.dp, vertical = 8.dp)
                .testTag("istoriya")
                .semantics(mergeDescendants = true) {},
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Time and action on the first line, the entry's dron field beneath it.
            Column(Modifier.weight(1f)) {
                Text(
                    entry.time() + " · " + Strings.get(entry.source()),
                    color = Theme.textPrimary(), fontSize = 13.sp
                )
                Text(entry.note(), color = Theme.textSecondary(), fontSize = 12.sp)
            }
            // For a failed entry, the value text uses a fixed colour instead of the theme's
            // primary text colour.
            Text(
                entry.value() + " → " + Strings.get(entry.outcome()),
                color = if (entry.isOk()) Theme.textPrimary() else Color(0xFF8A570C),
                fontWeight = FontWeight.Bold
            )
        }
    }
}

// The shared types under the names and call forms this screen (and its row and state table)
// use; each forwards to the type's own name.
typealias DronParam = ParamInfo
/**
 * ParamSet and ModelRepository are both ParamIndex under other names.
 */
typealias ParamSet = ParamIndex
typealias ModelRepository = ParamIndex
/**
 * Exposes the index's parameter list in call form.
 */
internal fun ParamIndex.params(): List<ParamInfo> = params
internal fun ParamIndex.parameters(): ParamIndex = this
internal fun ParamIndex.find(name: String): ParamInfo? = findParameter(name)
/**
 * name, min and max exist both as properties and as functions, so either call form compiles.
 */
internal val ParamInfo.name: String get() = fullName
internal fun ParamInfo.name(): String = fullName
internal fun ParamInfo.key(): String = fullName
internal fun ParamInfo.table(): Int = table
internal fun ParamInfo.index(): Int = index
internal fun ParamInfo.type(): Int = type
internal fun ParamInfo.size(): Int = size
internal fun ParamInfo.defaultValue(): Double = factoryValue
/**
 * expected and defaultValue both return the factory value.
 */
internal fun ParamInfo.expected(): Double = factoryValue
internal val ParamInfo.min: Double get() = minValue
internal val ParamInfo.max: Double get() = maxValue
internal fun ParamInfo.min(): Double = minValue
internal fun ParamInfo.max(): Double = maxValue
/**
 * Connects the description's fields to the accessors the editor calls: category, title,
 * description and the Russian-only flag.
 */
internal fun ParameterDescription.category(): String? = razdel
internal fun ParameterDescription.title(): String? = nazvanie
internal fun ParameterDescription.description(): String? = podrobno
internal fun ParameterDescription.onlyRussian(): Boolean = tolkoPoRusski
internal fun FavoritesStore.names(): Set<String> = favorites
internal fun FavoritesStore.toggle(name: String) = toggleFavorite(name)
/**
 * The journal's count doubles as its version, the key that rebuilds a parameter's history.
 */
internal fun ActionLog.version(): Int = count
internal fun ActionLog.entries(): List<String> = getLines()
/**
 * These accessors decide which field of a history record appears where in the history row.
 */
internal fun ZapisIstorii.time(): String = vremya
internal fun ZapisIstorii.note(): String = dron
internal fun ZapisIstorii.source(): String = dejstvie
internal fun ZapisIstorii.value(): String = bylo
internal fun ZapisIstorii.outcome(): String = stalo
internal fun ZapisIstorii.isOk(): Boolean = uspeh
/**
 * Forwards to Strings.get, spreading the arguments again.
 */
internal fun Strings.localize(text: String, vararg args: Any?): String = get(text, *args)
/**
 * Gives the same result as ProfileLabels.detailsOf.
 */
internal fun findParamInfo(data: CatalogData, name: String): ParameterDescription = ParamTranslations.describeParameter(data, name)

/**
 * Forwards to ParamTranslations. name and label return the same profile name.
 */
internal object ProfileLabels {
    fun filterParams(data: CatalogData, params: List<ParamInfo>, query: String, favorites: Set<String>, favOnly: Boolean) =
        ParamTranslations.filterParams(data, params, query, favorites, favOnly)
    fun detailsOf(data: CatalogData, name: String): ParameterDescription = ParamTranslations.describeParameter(data, name)
    fun name(data: CatalogData, profile: Profile): String = ParamTranslations.profileName(data, profile)
    fun label(data: CatalogData, profile: Profile): String = ParamTranslations.profileName(data, profile)
    fun subtitle(data: CatalogData, profile: Profile): String = ParamTranslations.profileDescription(data, profile)
}

internal object ParamTypes {
    /**
     * A type counts as writable when the codec knows its byte size; null means it cannot be
     * written.
     */
    fun writable(type: Int): Int? = ValueCodec.byteSize(type)
}

internal object NumberUtils {
    /**
     * Forwards the range and whole-number checks to the shared helpers.
     */
    fun inRange(param: ParamInfo, value: Double): Boolean = isWithinRange(param, value)
    fun isInteger(param: ParamInfo): Boolean = isRegular(param)
}

internal object ParamHistory {
    /**
     * Parses the journal lines into history records for the named parameter.
     */
    fun forParam(lines: List<String>, name: String): List<ZapisIstorii> = parseEntries(lines, name)
}

internal object AttentionNotice {
    /**
     * Returns the shared text of the attention warning.
     */
    fun message(): String = attiWarning()
}
