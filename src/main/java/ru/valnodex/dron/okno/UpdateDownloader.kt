/*
 * Downloads an update installer described by an UpdateFile into a directory and returns the
 * finished file. Before connecting, it checks the link scheme and the manifest size. The body is
 * streamed into a partial file while a SHA-256 digest and a byte count are updated, and the loop
 * stops early on cancellation or once the count exceeds the promised size. Only when the count
 * equals the size and the lowercase hex digest equals the manifest hash is the partial file
 * renamed to the target. Every failure surfaces as an AppException with a translated message, and
 * the partial file is deleted on every exit.
 */
package ru.valnodex.dron.okno

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.security.MessageDigest

import ru.valnodex.dron.UpdateFile

/**
 * When tolkoHttps is true only https links pass; when false, http is accepted as well.
 */
class UpdateDownloader(
    private val tolkoHttps: Boolean = true
) {
    fun download(
        asset: UpdateFile,
        targetName: String,
        directory: File,
        onProgress: (Long) -> Unit,
        isCancelled: () -> Boolean
    ): File {
        // A malformed link becomes null and is rejected below with the same message as a wrong
        // scheme.
        val url = runCatching { URI.create(asset.url) }.getOrNull()

        val acceptedScheme = if (tolkoHttps) {
            url?.scheme == "https"
        } else {
            url != null && (url.scheme == "https" || url.scheme == "http")
        }

        if (url == null || !acceptedScheme) {
            throw AppException(
                Localizer.translate("ссылка на установщик не https: скачивать не будем")
            )
        }

        // The size must be positive and at most 629,145,600 bytes, which is 600 × 1024 × 1024, so
        // a zero or negative manifest size is rejected.
        if (asset.size !in 1L..629_145_600L) {
            throw AppException(
                Localizer.translate("размер установщика в манифесте неправдоподобный")
            )
        }

        // mkdirs reports failure by returning false, not by throwing.
        if (!directory.mkdirs() && !directory.isDirectory) {
            throw AppException(
                Localizer.translate("не удалось создать папку для обновления")
            )
        }

        val target = File(directory, targetName)
        // The download goes to a partial file first and is renamed only after the checks pass
        val partFile = File(directory, "$targetName.chast")

        // Removes a leftover partial file from an earlier attempt so the new download starts
        // empty.
        partFile.delete()

        // The hash is fed as the bytes stream in, so the saved file never has to be read back.
        val digest = MessageDigest.getInstance("SHA-256")
        var receivedBytes = 0L

        try {
            val connection = try {
                url.toURL().openConnection() as HttpURLConnection
            } catch (exception: IOException) {
                throw AppException(
                    UpdateUtils.describeNetworkError(exception)
                )
            }

            // Timeouts and the method are set before responseCode is read, because reading it
            // sends the request.
            connection.useAndDisconnect {
                connectTimeout = 15000
                readTimeout = 30000
                requestMethod = "GET"

                val responseCode = try {
                    this.responseCode
                } catch (exception: IOException) {
                    throw AppException(
                        UpdateUtils.describeNetworkError(exception)
                    )
                }

                if (responseCode != HttpURLConnection.HTTP_OK) {
                    throw AppException(
                        Localizer.format(
                            "сайт обновлений ответил %d",
                            responseCode
                        )
                    )
                }

                val reportedLength = contentLengthLong

                // An unknown length, reported as -1, is allowed; only a positive length that
                // differs from the manifest stops the download before any body bytes are read.
                if (
                    reportedLength > 0L &&
                    reportedLength != asset.size
                ) {
                    throw AppException(
                        Localizer.translate("размер файла на сайте не совпадает с обещанным: скачивать не будем")
                    )
                }

                val input = try {
                    inputStream
                } catch (exception: IOException) {
                    throw AppException(
                        UpdateUtils.describeNetworkError(exception)
                    )
                }

                input.use { source ->
                    val output = try {
                        FileOutputStream(partFile)
                    } catch (exception: IOException) {
                        throw AppException(
                            Localizer.translate("не удалось сохранить файл: нет места или нет прав на папку")
                        )
                    }

                    output.use { sink ->
                        val buffer = ByteArray(65536)

                        while (true) {
                            // Cancellation is checked once per buffer, so a stalled read delays it
                            // until data arrives or the 30-second read timeout fires.
                            if (isCancelled()) {
                                throw AppException(
                                    Localizer.translate("скачивание отменено")
                                )
                            }

                            val bytesRead = try {
                                source.read(buffer)
                            } catch (exception: IOException) {
                                throw AppException(
                                    UpdateUtils.describeNetworkError(exception)
                                )
                            }

                            if (bytesRead < 0) {
                                break
                            }

                            receivedBytes += bytesRead

                            // This check runs before hashing and writing, so the bytes that push
                            // the count past the promised size are never saved.
                            if (receivedBytes > asset.size) {
                                throw AppException(
                                    Localizer.translate("файл на сайте больше обещанного: скачивать не будем")
                                )
                            }

                            digest.update(buffer, 0, bytesRead)

                            try {
                                sink.write(buffer, 0, bytesRead)
                            } catch (exception: IOException) {
                                throw AppException(
                                    Localizer.translate("не удалось сохранить файл: нет места или нет прав на папку")
                                )
                            }

                            // The callback receives the running total, not the size of this chunk.
                            onProgress(receivedBytes)
                        }
                    }
                }
            }

            // A body that ends early, for example 1,000 of 2,000 bytes, leaves the loop normally
            // and is rejected here.
            if (receivedBytes != asset.size) {
                throw AppException(
                    Localizer.format(
                        "файл скачан не полностью (%d из %d байт): повторите",
                        receivedBytes,
                        asset.size
                    )
                )
            }

            // Each byte becomes two lowercase hex digits, so the match below needs asset.sha256 to
            // be lowercase hex as well.
            val actualHash = digest.digest().joinToString("") { byte ->
                "%02x".format(byte)
            }

            if (actualHash != asset.sha256) {
                throw AppException(
                    Localizer.translate("контрольная сумма не совпала: файл повреждён или подменён, запускать его нельзя")
                )
            }

            // Removes any existing target first, since File.renameTo may fail when the destination
            // already exists.
            target.delete()

            if (!partFile.renameTo(target)) {
                throw AppException(
                    Localizer.translate("не удалось сохранить файл: нет места или нет прав на папку")
                )
            }

            return target
        } finally {
            // After a successful rename the partial file is gone, so this delete only takes effect
            // after a failure or cancellation.
            partFile.delete()
        }
    }

    /**
     * Runs the block with the connection as receiver and disconnects whether the block returns or
     * throws.
     */
    private fun HttpURLConnection.useAndDisconnect(
        block: HttpURLConnection.() -> Unit
    ) {
        try {
            block()
        } finally {
            disconnect()
        }
    }
}
