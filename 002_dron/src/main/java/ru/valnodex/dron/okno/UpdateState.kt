package ru.valnodex.dron.okno

import java.io.File

import ru.valnodex.dron.Release
import ru.valnodex.dron.ReleaseAsset

sealed interface UpdateState {
    data object Nichego : UpdateState
    data object NeNastroeno : UpdateState
    data object Proveryayu : UpdateState
    /**
     * fajl may be null, so a Dostupno state can carry a release with no asset.
     */
    data class Dostupno(val obnovlenie: Release, val fajl: ReleaseAsset?) : UpdateState
    data class Skachivayu(val obnovlenie: Release, val skachano: Long, val vsego: Long) : UpdateState
    data class Skachano(val obnovlenie: Release, val fajl: File) : UpdateState
    /**
     * obnovlenie defaults to null, so an error need not name a release.
     */
    data class Oshibka(val tekst: String, val obnovlenie: Release? = null) : UpdateState
    data object Svezhaya : UpdateState
}
