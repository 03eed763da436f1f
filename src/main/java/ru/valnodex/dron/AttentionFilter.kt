/*
 * Decides which writes need an ATTI warning: a parameter whose name contains "atti" in any letter
 * case gets a non-zero value, checked on plan steps that will be written or on a name-to-value
 * map.
 */
package ru.valnodex.dron

/**
 * Отбор записей, после которых нужно предупреждение об ATTI: параметр режима ATTI
 * (в имени есть «atti») получает ненулевое значение.
 */
object AttentionFilter {
    /**
     * Both conditions must hold, so writing 0.0 never warns; -0.0 also counts as zero, because
     * -0.0 != 0.0 is false.
     */
    fun needsWarning(name: String, value: Double): Boolean =
        name.lowercase().contains("atti") && value != 0.0

    /** Шаги плана, которые пишутся и требуют предупреждения. */
    fun of(changes: List<Step>): List<Step> =
        changes.filter { it.changed && needsWarning(it.param.fullName, it.after) }

    /** Значения к записи (полное имя → значение), которые требуют предупреждения. */
    fun filter(values: Map<String, Double>): Map<String, Double> =
        values.filter { (name, value) -> needsWarning(name, value) }
}
