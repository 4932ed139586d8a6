package app.belnevex.vault.library

import app.belnevex.vault.db.VideoEntity
import java.util.Locale

/** File-name rules shared by import, export, the library and the TV side: photo or video, photo MIME types. */
object MediaFiles {
    internal val PHOTO_MIME = mapOf(
        "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "png" to "image/png", "webp" to "image/webp",
        "gif" to "image/gif", "bmp" to "image/bmp", "heic" to "image/heic", "heif" to "image/heif",
    )

    fun isPhoto(fileName: String): Boolean = photoMime(fileName.substringAfterLast('.', "")) != null

    /** The MIME type of a photo extension; null for anything that is not a photo. */
    fun photoMime(ext: String): String? = PHOTO_MIME[ext.lowercase(Locale.ROOT)]

    /** The power-of-two inSampleSize that brings the longer edge down to maxEdge or below. */
    fun sampleSize(w: Int, h: Int, maxEdge: Int): Int {
        val edge = maxOf(w, h)
        var sample = 1
        while (maxEdge > 0 && edge / sample > maxEdge) sample *= 2
        return sample
    }
}

// The three forms the callers use share one JVM signature, hence the JVM names.
/** A library entry is a photo when its original file name has a photo extension. */
@get:JvmName("isPhotoEntry")
val VideoEntity.isPhoto: Boolean get() = MediaFiles.isPhoto(originalName)

@JvmName("isPhotoCall")
fun VideoEntity.isPhoto(): Boolean = isPhoto

fun isPhoto(v: VideoEntity): Boolean = v.isPhoto
