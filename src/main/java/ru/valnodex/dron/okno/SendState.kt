package ru.valnodex.dron.okno

/** Состояние отправки. */
enum class SendState { Nichego, Otpravlyayu, Otpravleno, Oshibka }
