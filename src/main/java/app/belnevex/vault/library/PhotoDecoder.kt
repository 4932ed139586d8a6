package app.belnevex.vault.library

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import java.io.BufferedInputStream
import java.io.InputStream

/**
 * Декод фото с guard'ом от OOM. Сначала читаем dimensions через
 * inJustDecodeBounds, считаем inSampleSize и декодим уже уменьшенную
 * копию, чтобы огромное изображение не выбило память.
 */
object PhotoDecoder {
    data class Info(val width: Int, val height: Int)

    /** Размеры цельного изображения без декода. */
    fun info(open: () -> InputStream): Info? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        /**
         * With inJustDecodeBounds the call returns null and only fills outWidth/outHeight;
         * non-image data leaves them non-positive.
         */
        open().buffered().use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        return Info(bounds.outWidth, bounds.outHeight)
    }

    /**
     * Декод фото с автоматическим samplом до maxEdge и EXIF-поворотом.
     * Возвращает null если файл не парсится as image.
     */
    fun decode(maxEdge: Int = 2048, open: () -> InputStream): Bitmap? {
        // open is called up to three times and must give a fresh stream from the start each time.
        val info = info(open) ?: return null
        val sample = MediaFiles.sampleSize(info.width, info.height, maxEdge)
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        val raw = open().buffered().use { BitmapFactory.decodeStream(it, null, opts) }
            ?: return null
        // Читаем EXIF из свежего потока — поток после декода уже прочитан,
        // а без EXIF-поворота фото может отрисоваться боком.
        val orientation = runCatching {
            open().buffered().use {
                ExifInterface(it).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL,
                )
            }
        }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
        // Any EXIF read failure counts as normal orientation, so the unrotated bitmap is still
        // returned.
        if (orientation == ExifInterface.ORIENTATION_NORMAL) return raw
        val matrix = Matrix().apply {
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> postRotate(90f)
                ExifInterface.ORIENTATION_ROTATE_180 -> postRotate(180f)
                ExifInterface.ORIENTATION_ROTATE_270 -> postRotate(270f)
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> postScale(-1f, 1f)
                ExifInterface.ORIENTATION_FLIP_VERTICAL -> postScale(1f, -1f)
                ExifInterface.ORIENTATION_TRANSPOSE -> {
                    // Transpose and transverse combine a rotation with a horizontal mirror,
                    // applied in this order.
                    postRotate(90f); postScale(-1f, 1f)
                }
                ExifInterface.ORIENTATION_TRANSVERSE -> {
                    postRotate(270f); postScale(-1f, 1f)
                }
            }
        }
        val rotated = Bitmap.createBitmap(raw, 0, 0, raw.width, raw.height, matrix, true)
        // When the matrix leaves the image unchanged, createBitmap can return raw itself;
        // recycling it then would break the returned bitmap.
        if (rotated != raw) raw.recycle()
        return rotated
    }
}
