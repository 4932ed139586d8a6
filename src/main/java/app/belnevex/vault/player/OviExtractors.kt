/*
 * Returns Media3's default extractors, and when none of them is the AVI extractor, loads that
 * class by reflection and puts it first so AVI files are probed before the other formats.
 */
package app.belnevex.vault.player

import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorsFactory

internal object OviExtractors {
    fun factory(): ExtractorsFactory = object : ExtractorsFactory {
        override fun createExtractors(): Array<Extractor> {
            val list = DefaultExtractorsFactory().createExtractors().toMutableList()
            val hasAvi = list.any { it.javaClass.name == AVI_CLASS }
            if (!hasAvi) {
                createAvi()?.let { list.add(0, it) }
            }
            return list.toTypedArray()
        }
    }

    /**
     * Any Throwable, such as the class being absent, gives null, and the factory then keeps the
     * default list alone.
     */
    private fun createAvi(): Extractor? = try {
        Class.forName(AVI_CLASS).getDeclaredConstructor().newInstance() as Extractor
    } catch (_: Throwable) {
        null
    }

    private const val AVI_CLASS = "androidx.media3.extractor.avi.AviExtractor"
}
