/*
 * Builds a Session whose repository, licences, journal, profiles and favourites all sit over one
 * Storage, by default a SettingsStore in a fresh temp folder. It also polls a session until its
 * background work has ended.
 */
package ru.valnodex.dron.okno

import kotlin.io.path.createTempDirectory
import ru.valnodex.dron.DataRepository
import ru.valnodex.dron.LicenseManager
import ru.valnodex.dron.Storage

/** A session over [store] built the way main builds it. */
internal fun newSession(
    store: Storage = SettingsStore(createTempDirectory("seans").toFile()),
    catalog: CatalogData = CatalogData.loadDefault(),
): Session = Session(
    catalog = catalog,
    repository = DataRepository(store),
    licenses = LicenseManager(store),
    demoSink = ChunkBuffer(),
    journal = ActionLog(store),
    profileRepository = ProfileStore(store),
    favorites = FavoritesStore(store),
)

/** Waits until the session's drone or network operation has ended. */
internal fun Session.awaitIdle(timeoutMs: Long = 30_000) {
    val end = System.currentTimeMillis() + timeoutMs
    // Polls every 10 ms; once the deadline passes, check throws IllegalStateException, so a stuck
    // operation fails the test instead of hanging it.
    while (isBusy) {
        check(System.currentTimeMillis() < end) { "операция не закончилась" }
        Thread.sleep(10)
    }
}
