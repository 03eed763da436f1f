/*
 * Describes a serial port by name, description and USB vendor and product ids, with value equality
 * over all four fields and a display label for the vendor.
 */
package ru.valnodex.dron.okno

class PortInfo(
    val name: String,
    val description: String,
    val vendorId: Int,
    val productId: Int,
) {
    /**
     * Supported devices get a localized label; otherwise vendor id 0x2ca3 alone gives a fixed
     * label, and any other id gives an empty string.
     */
    val vendorName: String get() = if (isSupportedDevice(vendorId, productId)) Strings.get("дрон DJI")
    else if (vendorId==0x2ca3) "DJI" else ""

    override fun toString(): String =
        "Port(imya=$name, opisanie=$description, vid=$vendorId, pid=$productId)"

    /**
     * Uses the same four fields as equals, combined with the usual factor of 31.
     */
    override fun hashCode(): Int {
        var result = name.hashCode()
        result = 31 * result + description.hashCode()
        result = 31 * result + vendorId.hashCode()
        result = 31 * result + productId.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PortInfo) return false
        if (name != other.name) return false
        if (description != other.description) return false
        if (vendorId != other.vendorId) return false
        if (productId != other.productId) return false
        return true
    }
}
