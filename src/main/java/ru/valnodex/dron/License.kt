/*
 * Holds one confirmed device license as five text fields, with its own readable string form.
 */
package ru.valnodex.dron

/**
 * Подтверждённая лицензия устройства.
 */
data class License(
    val licenseId: String,
    val kid: String,
    val serijnikHash: String,
    val model: String,
    val vydana: String,
) {
    /**
     * The output labels licenseId as idLicenzii instead of by its property name.
     */
    override fun toString(): String =
        "Licenziya(idLicenzii=$licenseId, kid=$kid, serijnikHash=$serijnikHash, " +
            "model=$model, vydana=$vydana)"
}
