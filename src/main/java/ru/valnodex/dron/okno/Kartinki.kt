package ru.valnodex.dron.okno

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap

import javax.imageio.ImageIO

// Загрузка и кэш картинок из classpath (каталог /kartinki/).
// Фото дронов лежат в kartinki/drony/; имя файла по названию дрона даёт ModelDetector.
internal object Kartinki {
    /**
     * Keyed by relative name; for example "uzor" loads /kartinki/uzor.png.
     */
    private val kesh = HashMap<String, ImageBitmap?>()

    // Картинка «uzor»; null — если ресурса нет.
    val uzor: ImageBitmap? by lazy { zagruzit("uzor") }

    // Картинка из resources/kartinki/<имя>.png; кэширует результат (в т.ч. отсутствие).
    fun zagruzit(put: String): ImageBitmap? =
        kesh.getOrPut(put) {
            // A missing resource returns null from the lambda instead of throwing.
            val potok = Kartinki::class.java.getResourceAsStream("/kartinki/$put.png") ?: return@getOrPut null
            // use closes the stream even if decoding throws.
            potok.use { ImageIO.read(it).toComposeImageBitmap() }
        }

    // Фото по имени дрона (null, если для модели нет имени файла или фото).
    fun dron(nazvanie: String?): ImageBitmap? = ModelDetector.detectModel(nazvanie)?.let { zagruzit("drony/$it") }

    // Имя файла-фото для JSON-профиля (через ModelDetector).
    fun dlyaProfilya(fajl: String): String = ModelDetector.settingsCategory(fajl)
}
