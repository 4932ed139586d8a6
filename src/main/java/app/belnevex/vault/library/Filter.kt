package app.belnevex.vault.library

import app.belnevex.vault.gallery.GalleryFilter

/** The active gallery filter. */
data class Filter(
    val favoritesOnly: Boolean = false,
    val collectionId: Long? = null,
    val media: GalleryFilter = GalleryFilter.ALL
)
