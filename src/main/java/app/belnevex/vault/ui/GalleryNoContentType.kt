package app.belnevex.vault.ui

/** Default `contentType` for grid items: every item gets `null`. */
internal val GalleryNoContentType: (Any?) -> Any? = { null }
