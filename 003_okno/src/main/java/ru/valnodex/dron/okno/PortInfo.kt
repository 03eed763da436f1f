package ru.valnodex.dron.okno

class PortInfo(
    val imya: String,
    val opisanie: String,
    val vid: Int,
    val pid: Int,
) {
    /**
     * Any other device with vendor id 0x2ca3 gets "DJI" regardless of pid. Everything else gets an
     * empty string.
     */
    fun getVendorName() = if (isSupportedDevice(vid, pid)) tr("дрон DJI")
    else if (vid==0x2ca3) "DJI" else ""

    override fun toString(): String =
        "Port(imya=$imya, opisanie=$opisanie, vid=$vid, pid=$pid)"

    /**
     * Uses all four fields, matching equals.
     */
    override fun hashCode(): Int {
        var result = imya.hashCode()
        result = 31 * result + opisanie.hashCode()
        result = 31 * result + vid.hashCode()
        result = 31 * result + pid.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PortInfo) return false
        if (imya != other.imya) return false
        if (opisanie != other.opisanie) return false
        if (vid != other.vid) return false
        if (pid != other.pid) return false
        return true
    }
}
