package ru.valnodex.dron

/**
 * Динамика заряда/разряда батареи.
 *
 * @param napryazhenieMv напряжение в мВ
 * @param tokMa ток в мА
 * @param polnayaEmkostMah полная ёмкость, мАч
 * @param ostavshayasyaEmkostMah остаток ёмкости, мАч
 * @param temperaturaC температура, °C
 * @param kolichestvoBanok число банок
 * @param zaryadProcent заряд, %
 */
data class DinamikaBatarei(
    val napryazhenieMv: Int,
    val tokMa: Int,
    val polnayaEmkostMah: Int,
    val ostavshayasyaEmkostMah: Int,
    val temperaturaC: Double,
    val kolichestvoBanok: Int,
    val zaryadProcent: Int
)
