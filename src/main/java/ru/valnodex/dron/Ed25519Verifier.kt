package ru.valnodex.dron

import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

// ASN.1-префикс SubjectPublicKeyInfo для Ed25519 (без самого 32-байтного ключа).
private val PUBLIC_KEY_PREFIX = byteArrayOf(
    0x30, 0x2A, 0x30, 0x05, 0x06, 0x03, 0x2B, 0x65, 0x70, 0x03, 0x21, 0x00,
)

/**
 * Проверка подписи Ed25519 средствами стандартного JCE (через X509EncodedKeySpec
 * с префиксом SubjectPublicKeyInfo для сырого 32-байтного публичного ключа).
 */
fun verifySignature(publicKey: ByteArray, message: ByteArray, signature: ByteArray): Boolean {
    // Wrong lengths return false before any JCE call, so the prefix always yields a 44-byte
    // SubjectPublicKeyInfo (12 + 32).
    if (publicKey.size != 32 || signature.size != 64) return false
    // getInstance throws if no installed provider offers Ed25519; parseResponse catches that.
    val keyFactory = KeyFactory.getInstance("Ed25519")
    val pub = keyFactory.generatePublic(X509EncodedKeySpec(PUBLIC_KEY_PREFIX + publicKey))
    val sig = Signature.getInstance("Ed25519")
    sig.initVerify(pub)
    sig.update(message)
    return sig.verify(signature)
}

/** Та же проверка под именем файла: так её зовёт разбор манифеста обновлений. */
object Ed25519Verifier {
    fun verifySignature(publicKey: ByteArray, message: ByteArray, signature: ByteArray): Boolean =
        ru.valnodex.dron.verifySignature(publicKey, message, signature)
}
