package app.belnevex.vault.gallery

/** Which media a list shows. */
enum class GalleryFilter {
    ALL, VIDEO, PHOTO;

    fun matches(isVideo: Boolean): Boolean = when (this) {
        ALL -> true
        VIDEO -> isVideo
        PHOTO -> !isVideo
    }
}
