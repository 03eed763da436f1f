package ru.valnodex.dron.okno

import ru.valnodex.dron.isClose

object ProfileMapper {
    fun buildItems(controller: Session): List<Candidate> {
        return controller.values.mapNotNull { (key, number) ->
            val description = ParamTranslations.describeParameter(controller.catalog, key)
            // Read-only parameters are recognised by text in their Russian name and left out.
            if (description.nazvanieRu?.contains("только чтение") == true) return@mapNotNull null
            // The factory value comes from the drone's own table when a snapshot was read, else
            // from the recognised model.
            val meta = (controller.snapshotParams ?: controller.modelParams)?.findParameter(key)
            Candidate(
                key = key,
                displayName = description.nazvanie,
                currentValue = number,
                isAltered = meta?.factoryValue?.let { !isClose(it, number) } ?: false,
            )
        }
    }
}
