package ru.valnodex.dron

/** Подходит ли профиль дрону: подходит, вне пределов, не подходит. */
enum class FitResult { PODHODIT, VNE_PREDELOV, NE_PODHODIT }
