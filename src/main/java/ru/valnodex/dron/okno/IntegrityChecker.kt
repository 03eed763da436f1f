/*
 * Checks a jpackage-launched app at runtime and gathers problem codes into an IntegrityResult:
 * debugger JVM arguments, a missing or empty launcher file, a missing code source, and a jar hash
 * differing from app/integrity.sha256 beside the launcher. Outside jpackage it reports ok with no
 * checks.
 */
package ru.valnodex.dron.okno

import java.io.File
import java.lang.management.ManagementFactory
import java.security.MessageDigest
import ru.valnodex.dron.security.IntegrityResult
import ru.valnodex.dron.security.hasDebuggerArgs
import ru.valnodex.dron.security.hashesMatch

object IntegrityChecker {
    fun check(): IntegrityResult {
        val appPath = System.getProperty("jpackage.app-path")
        // Without the property the app is not running from a jpackage launcher, so every check is
        // skipped.
        if (appPath.isNullOrBlank()) return IntegrityResult(true)
        val problems = mutableListOf<String>()
        // Any failure reading the arguments is treated as an empty list, so the debugger check
        // then passes.
        val inputArgs = runCatching {
            ManagementFactory.getRuntimeMXBean().inputArguments
        }.getOrDefault(emptyList())
        if (hasDebuggerArgs(inputArgs)) {
            problems += "jvm_debugger_attached"
        }
        val appExe = File(appPath)
        if (!appExe.isFile || appExe.length() <= 0L) {
            problems += "missing_app_executable"
        }
        val codeSourceFile = runCatching {
            IntegrityChecker::class.java.protectionDomain
                ?.codeSource
                ?.location
                ?.toURI()
                ?.let(::File)
        }.getOrNull()
        if (codeSourceFile == null || !codeSourceFile.exists()) {
            problems += "missing_code_source"
        } else {
            // The path is resolved relative to the launcher's directory.
            val expectedHashFile = File(appExe.parentFile, "app/integrity.sha256")
            // An absent hash file skips the comparison without adding a problem.
            if (expectedHashFile.isFile) {
                val expectedHash = runCatching { expectedHashFile.readText().trim() }.getOrNull()
                val actualHash = computeSha256(codeSourceFile)
                if (!hashesMatch(actualHash, expectedHash)) {
                    problems += "jar_hash_mismatch"
                }
            }
        }
        return IntegrityResult(
            ok = problems.isEmpty(),
            problems = problems,
        )
    }

    private fun computeSha256(file: File): String? {
        return runCatching {
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buffer = ByteArray(8 * 1024)
                var read = input.read(buffer)
                while (read > 0) {
                    digest.update(buffer, 0, read)
                    read = input.read(buffer)
                }
            }
            // Each byte becomes two lowercase hex digits, giving a 64-character string for
            // SHA-256.
            digest.digest().joinToString(separator = "") { byte -> "%02x".format(byte) }
        }.getOrNull()
    }
}
