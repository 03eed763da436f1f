package ru.valnodex.dron.okno

/** Все ли пункты проверки отмечены «Да». */
internal fun allChecksPassed(list: List<CheckResult>): Boolean = list.all { it.state == CheckState.OK }
