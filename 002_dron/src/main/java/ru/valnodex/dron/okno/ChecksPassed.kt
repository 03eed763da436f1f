package ru.valnodex.dron.okno

/** Все ли пункты проверки отмечены «Да». */
internal fun allAnsweredYes(list: List<CheckStep>): Boolean = list.all { it.outcome == Answer.DA }
