/*
 * Keeps user profiles as YAML files in the "svoi-profili" folder of a Storage, loading them by
 * parsing every ".yml" file found there. Creating, renaming and importing all build a Profile,
 * then write it through saveProfile; saves and deletes bump the Compose-observable revision.
 * Lookups by file name reload and reparse the whole folder each time. New file names come from
 * slugify plus a uniqueness check against the current folder listing.
 */
package ru.valnodex.dron.okno

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import ru.valnodex.dron.Storage
import ru.valnodex.dron.Profile
import ru.valnodex.dron.ProfileYaml
import ru.valnodex.dron.Threshold
import ru.valnodex.dron.VerificationStatus

class ProfileStore(
    private val store: Storage = PrefsStore(),
) {
    // Incremented after every save or delete.
    var revision by mutableIntStateOf(0)
        private set

    fun loadProfiles(): List<Profile> {
        // A file that cannot be read or whose parse throws is dropped, so a corrupt profile simply
        // vanishes from the list.
        return store.listFiles("svoi-profili")
            .filter { it.endsWith(".yml") }
            .mapNotNull { file ->
                store.readFile("svoi-profili/$file")?.let { text ->
                    runCatching { ProfileYaml.parseProfile(file, text) }.getOrNull()
                }
            }
    }

    /**
     * Matches the prefix that makeUniqueFileName gives every created or imported profile.
     */
    fun isUserProfile(p: Profile): Boolean = p.fileName.startsWith("svoj-")

    fun createProfile(name: String, description: String, params: List<Pair<String, Double>>): Profile {
        // Validation runs before anything is written, so a rejected call leaves storage and
        // revision untouched.
        if (name.isBlank()) throw IllegalArgumentException(Localizer.translate("у профиля должно быть название"))
        if (params.isEmpty()) throw IllegalArgumentException(Localizer.translate("отметь хотя бы один параметр"))
        val fileName = makeUniqueFileName(name)
        // Every chosen parameter becomes a Numeric threshold, and a new profile always starts
        // unverified.
        val profile = Profile(
            fileName = fileName,
            name = name.trim(),
            description = description.trim(),
            check = VerificationStatus.NE_PROVEREN,
            settings = params.map { it.first to Threshold.Numeric(it.second) },
            optional = emptySet(),
            noScale = emptySet(),
        )
        saveProfile(profile)
        return profile
    }

    fun updateProfile(fileName: String, name: String, description: String): Profile {
        if (name.isBlank()) throw IllegalArgumentException(Localizer.translate("у профиля должно быть название"))
        // The file name must match a stored one, ".yml" included; a profile whose file fails to
        // parse counts as missing here.
        val profile = findProfile(fileName)
            ?: throw IllegalStateException(Localizer.format("профиль %s не найден", fileName))
        // Only name and description change; settings and verification status are kept as loaded.
        val updated = profile.copy(name = name.trim(), description = description.trim())
        saveProfile(updated)
        return updated
    }

    fun deleteProfile(fileName: String) {
        store.deleteFile("svoi-profili/$fileName")
        // The revision bumps even when no such file existed.
        revision++
    }

    fun exportProfile(fileName: String): String? {
        // Returns null when no loaded profile has this file name.
        val profile = findProfile(fileName) ?: return null
        return ProfileYaml.serialize(profile)
    }

    fun importProfile(text: String): Profile {
        val profile = try {
            ProfileYaml.parseProfile("import.yml", text)
        } catch (e: Throwable) {
            throw IllegalStateException(Localizer.format("это не файл профиля SkyTune: %s", e.message))
        }
        val name = if (profile.name.isBlank()) Localizer.translate("Профиль из файла") else profile.name
        // A fresh file name means an import never overwrites an existing profile; an imported
        // profile counts as not verified.
        val imported = profile.copy(
            fileName = makeUniqueFileName(name),
            name = name,
            check = VerificationStatus.NE_PROVEREN,
        )
        saveProfile(imported)
        return imported
    }

    private fun findProfile(fileName: String): Profile? {
        return loadProfiles().firstOrNull { it.fileName == fileName }
    }

    private fun saveProfile(profile: Profile) {
        store.writeFile("svoi-profili/${profile.fileName}", ProfileYaml.serialize(profile))
        revision++
    }

    private fun makeUniqueFileName(name: String): String {
        // Example: "Мой профиль 1" slugifies to "moj-profil-1", giving "svoj-moj-profil-1.yml"; a
        // name with no usable characters falls back to "profil".
        val base = Slugifier.slugify(name).ifBlank { "profil" }
        val candidate = "svoj-" + base.take(40)
        val existing = store.listFiles("svoi-profili").toSet()
        if (candidate + ".yml" !in existing) return "$candidate.yml"
        // If the first name is taken, suffixes "-2", "-3" and so on are tried; the loop ends
        // because the listing is finite.
        var i = 2
        while (true) {
            val next = "$candidate-$i.yml"
            if (next !in existing) return next
            i++
        }
    }

    companion object Slugifier {
        private val table = mapOf(
            'а' to "a", 'б' to "b", 'в' to "v", 'г' to "g", 'д' to "d", 'е' to "e", 'ё' to "e",
            'ж' to "zh", 'з' to "z", 'и' to "i", 'й' to "j", 'к' to "k", 'л' to "l", 'м' to "m",
            'н' to "n", 'о' to "o", 'п' to "p", 'р' to "r", 'с' to "s", 'т' to "t", 'у' to "u",
            'ф' to "f", 'х' to "h", 'ц' to "c", 'ч' to "ch", 'ш' to "sh", 'щ' to "shch",
            'ъ' to "", 'ы' to "y", 'ь' to "", 'э' to "e", 'ю' to "yu", 'я' to "ya",
        )

        // Transliterates Cyrillic letters, keeps a-z and 0-9 and turns anything else into single hyphens.
        fun slugify(s: String): String {
            val sb = StringBuilder()
            // Lowercasing first lets uppercase letters hit the table and the a-z range.
            for (c in s.lowercase()) {
                sb.append(
                    table[c]
                        ?: if (c in 'a'..'z' || c in '0'..'9') c.toString() else "-",
                )
            }
            // Example: "Ъ!" becomes "-" (ъ maps to nothing, ! to a hyphen), then trims to an empty
            // string.
            return sb.toString().replace(Regex("-+"), "-").trim('-')
        }
    }
}
