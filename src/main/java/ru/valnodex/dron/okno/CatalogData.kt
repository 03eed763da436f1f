/*
 * Builds a catalog snapshot by reading a manifest of relative paths and parsing the model,
 * key-code, profile and YAML map files through one caller-supplied reader. The manifest decides
 * which model and profile files are read and whether the optional description and English maps are
 * parsed, while katalog.yml and modeli/kody.tsv are read regardless. loadDefault supplies a reader
 * over bundled resources.
 */
package ru.valnodex.dron.okno

import ru.valnodex.dron.RemoteKey
import ru.valnodex.dron.Model
import ru.valnodex.dron.Profile
import ru.valnodex.dron.ProfileYaml
import ru.valnodex.dron.parseModel
import ru.valnodex.dron.parseRemoteKeys

/**
 * Полный набор данных каталога: модели, коды, профили. Загружается
 * через функцию чтения файла по относительному пути из spisok.txt.
 */
class CatalogData(
    val models: List<Model>,
    val codes: List<RemoteKey>,
    val profiles: List<Profile>,
    val catalog: Map<String, String>,
    val descriptions: Map<String, String>,
    // Локализация: пусто там, где файла en/ нет.
    val catalogEn: Map<String, String>,
    val descriptionsEn: Map<String, String>,
    val profilesEn: Map<String, String>,
) {
    /**
     * Matching ignores case, so "abc" finds a key whose kod is "ABC"; with duplicates, the
     * earliest in codes wins.
     */
    fun findCode(code: String): RemoteKey? = codes.firstOrNull { it.kod.equals(code, ignoreCase = true) }

    companion object {
        /** Данные из ресурсов приложения. */
        fun loadDefault(): CatalogData = load(::readResource)

        /**
         * Загрузка через функцию чтения файла по относительному пути.
         */
        fun load(readFile: (String) -> String): CatalogData {
            val spisok = readFile("spisok.txt").lines().filter { it.isNotBlank() }

            // kody.tsv is excluded here because it holds key codes, which are parsed separately
            // below, not a model.
            val modelFiles = spisok.filter { it.startsWith("modeli/") && it != "modeli/kody.tsv" }
            val models = modelFiles.map { parseModel(readFile(it)) }
            val codes = parseRemoteKeys(readFile("modeli/kody.tsv"))

            val profiles = spisok
                .filter { it.startsWith("profili/") }
                .map { ProfileYaml.parseProfile(it.removePrefix("profili/"), readFile(it)) }

            val catalogFile = "katalog.yml"
            // katalog.yml is read even if the manifest omits it, so a reader failure for it aborts
            // the whole load.
            val catalog = ProfileYaml.parseMap(readFile(catalogFile))
            val descriptions = if ("opisaniya.yml" in spisok) {
                ProfileYaml.parseMap(readFile("opisaniya.yml"))
            } else {
                emptyMap()
            }
            // en/ необязателен: если его нет, словари остаются пустыми.
            val catalogEn = if ("en/katalog.yml" in spisok) ProfileYaml.parseMap(readFile("en/katalog.yml")) else emptyMap()
            val descriptionsEn = if ("en/opisaniya.yml" in spisok) ProfileYaml.parseMap(readFile("en/opisaniya.yml")) else emptyMap()
            val profilesEn = if ("en/profili.yml" in spisok) ProfileYaml.parseMap(readFile("en/profili.yml")) else emptyMap()

            return CatalogData(
                models, codes, profiles, catalog, descriptions,
                catalogEn, descriptionsEn, profilesEn,
            )
        }

        private fun readResource(relativePath: String): String {
            val stream = CatalogData::class.java.getResourceAsStream("/dannye/$relativePath")
                ?: error("нет встроенного файла $relativePath")
            // use closes the stream even if reading throws, and the bytes are decoded as UTF-8.
            return stream.use { it.readBytes().decodeToString() }
        }
    }
}
