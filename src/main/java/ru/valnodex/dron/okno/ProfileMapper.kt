package ru.valnodex.dron.okno

import ru.valnodex.dron.DoubleUtils
import ru.valnodex.dron.ParamInfo

object ProfileMapper {
    fun buildItems(controller: Session): List<Candidate> {
        return controller.values.mapNotNull { (key, value) ->
            val number = value.toDouble()
            val description = ParamTranslations.describeParameter(controller.store, key)
            // Read-only parameters are recognised by text in their Russian name and left out.
            if (description.nazvanieRu?.contains("только чтение") == true) return@mapNotNull null
            // The factory value comes from the drone's own table when a snapshot was read, else
            // from the recognised model.
            val meta = (controller.snapshotParams ?: controller.modelParams)?.findParameter(key)
            Candidate(
                key = key,
                displayName = description.nazvanie,
                currentValue = number,
                isAltered = meta?.originalValue?.let { !DoubleUtils.isClose(it, number) } ?: false,
            )
        }
    }
}

// Каталог сеанса и заводское значение параметра — под именами, которыми их зовёт свой профиль.
private val Session.store: CatalogData get() = catalog
private val ParamInfo.originalValue: Double get() = factoryValue
