package ru.valnodex.dron.okno

/** Шаг мастера ([ShagMastera]) под именем, которым его зовут сборка шагов и окно мастера. */
typealias MasterStep = ShagMastera

/**
 * Шаг в той форме, в какой его собирает [buildSteps] (по именам аргументов): приветствие
 * ([privet]) показывает выбор языка, необязательный шаг ([optional], кабель) — проверку подключения.
 */
fun MasterStep(
    id: String,
    title: String,
    imageName: String,
    instruction: List<String>,
    privet: Boolean = false,
    optional: Boolean = false,
): MasterStep = ShagMastera(id, title, instruction, imageName, proverka = optional, vyborYazyka = privet)

// Поля шага так, как их читает окно мастера.
val MasterStep.title: String get() = zagolovok
val MasterStep.lines: List<String> get() = tekst
val MasterStep.icon: String get() = znachok
val MasterStep.showConnection: Boolean get() = proverka
val MasterStep.showLanguage: Boolean get() = vyborYazyka
