/*
 * Holds the public keys that verify update manifests, keyed by key id as hex text, and hands them
 * out as one lazily built KeyRegistry. KeyStore and KeyRing give other code the same registry
 * under other names.
 */
package ru.valnodex.dron

/**
 * Реестр публичных ключей подписи манифестов обновлений (`kid` → hex сырого Ed25519-ключа).
 * Отдельно от ключей лицензий: ключ лицензий манифест не подписывает.
 */
object UpdateKeys {
    private val updateKeys: Map<String, String> = mapOf(
        "o1" to "f7075d6e5838756d13703f117448f08660f3a7ca52bf029ff4e765659c95f08f",
    )

    private val registry: KeyRegistry by lazy {
        // Built on first use and shared afterwards; !! throws on that first access if any entry
        // converts to null.
        KeyRegistry(updateKeys.mapValues { (_, hex) -> hexToBytes(hex)!! })
    }

    fun keys(): Map<String, String> = updateKeys

    /** Ключи для [UpdateManifestParser.parseUpdate]. */
    fun provider(): KeyRegistry = registry
}

/** Ключи проверки манифестов под именем, которым их берёт проверка обновлений окна. */
typealias KeyStore = KeyRegistry

/** Набор ключей обновлений для проверки манифестов: [UpdateKeys], не ключи лицензий. */
object KeyRing {
    /**
     * Returns the same registry instance on every call.
     */
    fun load(): KeyStore = UpdateKeys.provider()
}
