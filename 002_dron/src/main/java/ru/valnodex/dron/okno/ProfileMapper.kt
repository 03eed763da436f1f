package ru.valnodex.dron.okno

import ru.valnodex.dron.DoubleUtils

object ProfileMapper {
    fun buildItems(controller: DroneController): List<Candidate> {
        return controller.values.mapNotNull { (key, value) ->
            val number = value.toDouble()
            val description = ParamTranslations.describeParameter(controller.store, key)
            // Read-only parameters are recognised by text in their Russian name and left out.
            if (description.nameRu?.contains("только чтение") == true) return@mapNotNull null
            val meta = controller.licenseKey?.find(key)
            Candidate(
                key = key,
                displayName = description.name,
                defaultValue = number,
                isAltered = meta?.originalValue?.let { !DoubleUtils.isClose(it, number) } ?: false,
            )
        }
    }
}
