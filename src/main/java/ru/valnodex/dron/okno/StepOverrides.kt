package ru.valnodex.dron.okno

import ru.valnodex.dron.Threshold
import ru.valnodex.dron.Profile

/** Подставляет числа из [overrides] вместо параметров профиля с теми же ключами. */
fun applyOverrides(profile: Profile, overrides: Map<String, Double>): Profile =
    profile.copy(settings = profile.settings.map { (key, setting) ->
        key to when (val value = overrides[key]) {
            // Keys missing from overrides keep their setting; override keys absent from the
            // profile are ignored.
            null -> setting
            else -> Threshold.Numeric(value)
        }
    })
