package app.belnevex.vault.gallery

import app.belnevex.vault.library.MediaFiles

/** Photo or video for a gallery file, from its MIME type, else from its name. */
object GalleryMediaType {
    class Type(val video: Boolean, val mime: String)

    fun resolve(mime: String?, name: String): Type = when {
        mime?.startsWith("video/") == true -> Type(true, mime)
        mime?.startsWith("image/") == true -> Type(false, mime)
        else -> MediaFiles.photoMime(name.substringAfterLast('.', ""))?.let { Type(false, it) }
            ?: Type(true, "video/mp4")
    }
}
