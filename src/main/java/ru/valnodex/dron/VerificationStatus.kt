package ru.valnodex.dron

/**
 * Written to YAML as proveren or ne_proveren.
 */
enum class VerificationStatus { PROVEREN, NE_PROVEREN }
