package ru.valnodex.dron

/**
 * Реестр публичных ключей издателя лицензий: `kid` → 32 байта сырого
 * Ed25519-публичного ключа.
 */
class KeyRegistry(private val klyuchi: Map<String, ByteArray>) {

    /** Публичный ключ по kid или null, если такого kid в реестре нет. */
    fun getKey(kid: String): ByteArray? = klyuchi[kid]

    companion object {
        /**
         * Built on first access; a malformed hex entry in publicKeys makes that first access
         * throw.
         */
        val instance: KeyRegistry by lazy {
            val keys = publicKeys.mapValues { (_, hex) -> hexToBytes(hex)!! }
            KeyRegistry(keys)
        }
    }
}
