package ru.valnodex.dron.okno

import java.io.File

import ru.valnodex.dron.Release
import ru.valnodex.dron.UpdateFile

sealed interface UpdateState {
    data object Idle : UpdateState
    data object NotConfigured : UpdateState
    data object Checking : UpdateState
    /**
     * asset may be null, so an Available state can carry a release with no asset.
     */
    data class Available(val update: Release, val asset: UpdateFile?) : UpdateState
    data class Downloading(val update: Release, val downloaded: Long, val total: Long) : UpdateState
    data class Downloaded(val update: Release, val file: File) : UpdateState
    /**
     * update defaults to null, so an error need not name a release.
     */
    data class Error(val reason: String, val update: Release? = null) : UpdateState
    data object UpToDate : UpdateState
}
