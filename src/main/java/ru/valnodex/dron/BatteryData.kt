package ru.valnodex.dron

/** Блок 1 батареи: паспортные данные. */
data class BatteryStatic(
    val designCapacityMah: Int,
    val cycleCount: Int,
    val designVoltageMv: Int,
    val cellCount: Int,          // оценка по напряжению
    val manufactureDateIso: String?,
)

/**
 * Данные батареи, собранные из блоков 1–4; null — блок не пришёл.
 * [cellVoltagesMv] — слова блока 3 (напряжения банок), [extraText] — текст блока 4 (штрихкод).
 */
data class BatteryData(
    val voltageMv: Int?,
    val currentMa: Int?,
    val fullChargeCapacityMah: Int?,
    val remainingCapacityMah: Int?,
    val temperatureCelsius: Double?,
    val cellCount: Int?,
    val remainingChargeCapacityPercent: Int?,
    val designCapacityMah: Int?,
    val designVoltageMv: Int?,
    val cycleCount: Int?,
    val productionDateIso: String?,
    val cellVoltagesMv: List<Int>,
    val extraText: String?,
)
