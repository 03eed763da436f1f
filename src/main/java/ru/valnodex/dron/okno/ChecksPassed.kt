package ru.valnodex.dron.okno

/** Все ли пункты проверки отмечены «Да». */
internal fun allAnsweredYes(list: List<CheckResult>): Boolean = list.all { it.state == CheckState.OK }
