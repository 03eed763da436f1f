package ru.valnodex.dron.okno

import ru.valnodex.dron.Snapshot
import ru.valnodex.dron.isClose

/** Различия между двумя снимками. */
fun diff(first: Snapshot, second: Snapshot): List<Difference> {
    val list = mutableListOf<Difference>()
    // что изменилось или исчезло в second
    for ((name, v1) in first.values) {
        val v2 = second.values[name]
        // A missing name gives a null second value; values passing isClose are not reported.
        if (v2 == null || !isClose(v2, v1)) list.add(Difference(name, v1, v2))
    }
    // что появилось в second и отсутствует в first
    for ((name, v2) in second.values) {
        // Only names absent from first are added here, so each name appears once; new names come
        // last.
        if (name !in first.values) list.add(Difference(name, null, v2))
    }
    return list
}

/** Снимки одной и той же версии. */
fun sameVersion(first: Snapshot, second: Snapshot): Boolean = first.version == second.version
