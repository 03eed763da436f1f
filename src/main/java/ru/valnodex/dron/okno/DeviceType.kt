package ru.valnodex.dron.okno

/** Тип устройства. */
enum class DeviceType { KOMPYUTER, TELEFON }
