/*
 * Renders one row of a lazy profile list. For the profile at the given index it gathers its label,
 * status, whether it is the current one and whether the user owns it, then passes these to
 * showProfileCard in the item scope. A click runs ProfileSelectHandler, which stores the profile's
 * key in selectedKey and clears importing.
 */
package ru.valnodex.dron.okno

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ru.valnodex.dron.Profile

/** itemContent для item-блока профилей. */
class ProfileItemContent(
    private val items: List<Profile>,
    private val session: Session,
    private val profile: Profile,
    private val selectedKey: androidx.compose.runtime.MutableState<String>,
    private val importing: androidx.compose.runtime.MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val p = items[i]
        val profileLabel = ProfileLabels.label(session.labelContext(), p)
        val profileCheck = session.statusOf(p)
        val isCurrentProfile = p == profile
        val isOwnProfile = session.profileRepository.isUserProfile(p)
        // Keyed on p, so the handler is kept across recompositions and rebuilt only when a
        // different profile lands at this index.
        val onProfileClick: () -> Unit = remember(p) { ProfileSelectHandler(p, selectedKey, importing) }
        with(scope) {
            showProfileCard(
                profile = p,
                profileLabel = profileLabel,
                profileCheck = profileCheck,
                isCurrentProfile = isCurrentProfile,
                isOwnProfile = isOwnProfile,
                onProfileClick = onProfileClick,
            )
        }
    }
}
