/*
 * Immutable value for one gallery entry, with equality over all seven fields.
 */
package app.belnevex.vault.ui

internal data class GalleryItem(val id: String, val video: Boolean, val name: String,
                          val date: Long, val dur: Long, val size: Long, val folder: String)
